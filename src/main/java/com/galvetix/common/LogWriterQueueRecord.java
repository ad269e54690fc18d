package com.galvetix.common;

/**
 * ログレコード情報を入れるキューのレコード
 */
public class LogWriterQueueRecord {

    /**
     * ログファイルの書き操作
     */ 
    public Logging log = null;
    
    /**
     *  ログファイルに書き込み本文
     */
    public String message = null;
    
    /**
     * コンストラクタ
     * @param l ログファイルの書き操作
     * @param msg ログファイル書きの本文
     */
    public LogWriterQueueRecord(Logging l, String msg) {
        // This pairs the target Logging with the text. run() hands message to log.filewrite().
        log = l;
        message = msg;
    }
    
   
}
