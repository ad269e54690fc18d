/*
 * Records when cached data was refreshed and when its source file was last modified; updateInfo
 * stamps timeUpdate on each call and reads the modification time from fname, which must be set
 * beforehand.
 */
package com.galvetix.common;

import java.io.File;
import java.util.Date;

/**
 * ファイルから読み込んだ時のキャッシュ管理
 */
public class FileResource {
    
    /**
     * ファイル名
     */
    public String fname = null; 
    
    /**
     * 情報データをアップデートした日時
     */
    public Date timeUpdate = null;

    /**
     * 元データのファイルを更新した日時
     */
    public Date timeFileModified = null;
        
    /**
     * 更新日時を記録し、ファイルが存在すればその最終更新日時を記録します。
     */
    public void updateInfo() {
        // タイムスタンプ更新
        timeUpdate = new Date();
        // 情報ファイルの更新時刻を記録         
        if (fname != null) {
            try {
                File f = new File(fname);
                // Directories, missing files and any exception from File all fall through to clear
                // timeFileModified.
                if (f.isFile() == true) {
                    timeFileModified = new Date(f.lastModified());
                    return;
                }
            }
            catch(Exception e) { }
        }    
        // ファイルが無い場合は更新日時をクリア
        timeFileModified = null;
    }
  
}
