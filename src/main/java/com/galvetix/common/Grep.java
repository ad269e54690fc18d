/*
 * Searches the output of a command line by line for a regular expression and returns the Matcher
 * of the first matching line. grep sends a path with a leading '!' to grepCommand and any other
 * path to grepFile, which returns null. Every failure inside grepCommand, including a bad pattern
 * or a command that cannot start, yields null rather than an exception.
 */
package com.galvetix.common;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 簡単なgrep機能
 */
public class Grep {
    
    /**
     * ファイルまたはコマンドの標準出力を正規表現で検索
     * pathが"!"で始まっている場合はコマンドと判断して実行し、
     * そうでない場合はファイル名として処理します
     * @param path ファイルまたは"!"始まりのコマンド
     * @param regex 正規表現
     * @return java.util.regex.Matcherのインスタンス
     * @throws Exception
     */ 
    public static Matcher grep(String path, String regex) throws Exception {
        // Trimming happens first, so "  !ls" still runs a command; an empty or blank path makes
        // charAt(0) throw StringIndexOutOfBoundsException.
        path = path.trim();
        if(path.charAt(0) == '!') {
            return grepCommand(path.substring(1), regex);
            
        } else {
            return grepFile(path, regex);
            
        }
    }
    
    /**
     * ファイルを開いてgrepします
     * @param fname ファイル名
     * @param regex 正規表現
     * @return java.util.regex.Matcherのインスタンス
     * @throws Exception
     */ 
    public static Matcher grepFile(String fname, String regex) throws Exception {
        Matcher ret = null;
        
        // 未対応のため常にnull
        
        return ret;
    }
    
    /**
     * 指定したコマンドを実行して、標準出力内容を検査します
     * @param command 実行するコマンド
     * @param regex 正規表現
     * @return java.util.regex.Matcherのインスタンス
     * @throws Exception
     */ 
    public static Matcher grepCommand(String command, String regex) throws Exception {
        Matcher ret = null;
        Process proc = null;
        try {
            // 正規表現コンパイル
            Pattern p = Pattern.compile(regex);
            
            // コマンドの標準出力取得
            proc = Runtime.getRuntime().exec(command);
            InputStream ins = proc.getInputStream();
            InputStreamReader insr = new InputStreamReader(ins);
            BufferedReader reader = new BufferedReader(insr);
            String tmpString = null;
            while((tmpString = reader.readLine()) != null) {
                Matcher m = p.matcher(tmpString);
                if(m.find() == true) {
                    // The returned Matcher has already been advanced by find, so group() gives the
                    // first hit in that line.
                    ret = m;
                    break;
                }
            }
            
            // 終了処理
            reader.close();
            insr.close();
            ins.close();
            
        } catch(Exception e) {
        } finally {
            // Reading stops at the first match, and destroy runs on success and failure alike,
            // ending the process even if it is still producing output.
            if(proc != null) {
                proc.destroy();
            }
        }
        
        return ret;
   }

}
