/*
 * Writes log text to one file per local calendar day under path/yyyy/MM, named file.yyyyMMdd.log
 * (with a counter in rename mode), or to standard output when no file name was given. init
 * computes the current day and opens the file. Every write goes through the synchronized
 * filewrite, which reopens the file when the day changes and applies the overflow action once the
 * byte count passes the size limit. The print and println families send text to the file, the
 * console or both according to LogLevel bit masks, while the static helpers format exceptions and
 * stack traces.
 */
package com.galvetix.common;

import com.galvetix.net.AddrPort;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrDateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.TimeZone;

/**
 * Loggingクラス
 */
public class Logging {

    /**
     * ログファイル上限のリミット無し
     */ 
    static final public long SIZE_LIMIT_FILE = Integer.MIN_VALUE;
    
    /**
     * ログファイル追加開き
     */ 
    static final public byte ACT_OP_APPEND = 0;
    
    /**
     * ログファイル上書き開き
     */ 
    static final public byte ACT_OP_OVERWRITE = 1;
    
    /**
     * リネーム開き（連番付きの新規ファイルで開く） 
     */ 
    static final public byte ACT_OP_RENAME = 2;
    
    /**
     * オーバーフロー時に何もしない 
     */ 
    static final public byte ACT_OF_NONE = 0;
    
    /**
     * オーバーフロー時に該当ファイルを削除 
     */ 
    static final public byte ACT_OF_DELETE = 1;
    
    /**
     * オーバーフロー時に該当ファイルをリネーム 
     */ 
    static final public byte ACT_OF_RENAME = 2;
    
    /**
     * オーバーフロー時にこれ以上書かない 
     */ 
    static final public byte ACT_OF_NOMORE = 3;
    
    
    /**
     * 現在のログファイル（オーバーフロー時の削除用） 
     */ 
    File logFile = null;
    
    /**
     * 開いているログファイル(実際書くファイル)
     */ 
    FileOutputStream fosLog = null;
    
    /**
     * ログ出力先のベースパス 
     */ 
    String pathName = null; 
    
    /**
     * ログファイル名（日付・拡張子なし） 
     */ 
    String fileName = null;
    
    /**
     * 日付最後更新タイム（日が変わる時のタイミングのチェックに使用） 
     */ 
    long timeLastLogging = 0L;
    
    /**
     * 現在開き中のログファイル名 
     */ 
    String currentFileName = null;

    /**
     * リネームするときの連番 
     */ 
    int cntRename = 1;
    
    /**
     * logFileを開いた時に既存のファイルが存在する時どういうふうに動作するか
     * ACT_OP_APPEND, ACT_OP_OVERWRITE, ACT_OP_RENAME
     */ 
    byte actOpen = ACT_OP_OVERWRITE;
    
    /**
     * ファイルサイズオーバーフロー時の動作 
     */ 
    byte actOverflow = ACT_OF_NOMORE; 
    
    /**
     * Logging fileのサイズ上限
     */ 
    long sizeLimitFile = Logging.SIZE_LIMIT_FILE;
    
    /**
     * Loggingファイルサイズ現在量 
     */ 
    long sizeLogging = 0L;

    
    /**
     * 自分の場所でTimeZone 
     */ 
    TimeZone tzHere = TimeZone.getDefault();
    
    /** 
     * TimeZoneオブジェクトのGMT 
     */ 
    TimeZone tzGMT = StrDateFormat.tzGMT;
    
    /**
     * 自分の場所とGMTとの差 
     */ 
    int timeOffset = tzHere.getRawOffset();
    
    /**
     * サマータイムにおける自分の場所とGMTとの差 
     */ 
    int timeOffsetDST = tzHere.getDSTSavings() + timeOffset;

    /**
     * 新しくファイルを開けたときにログファイルの1行目に記録 
     */ 
    boolean flagHeader = false;
    
    /**
     * デフォルトコンストラクタ 
     */ 
    public Logging() {
        
        // ログファイル名指定しない 
        this.logFile = null;

        // 開いているファイルは無し
        this.fosLog = null;
        
    }
    
    /**
     * コンストラクタ
     * @param path ベースパス
     * @param file ファイル名
     * @throws Exception
     */ 
    public Logging(String path, String file) throws Exception {
        
        // The actOpen passed here is the field, which already holds ACT_OP_OVERWRITE when this
        // body runs, so this constructor truncates an existing file for today.
        this.init(path, file, actOpen, null);
    }
    
    /**
     * コンストラクタ 
     * @param   path            ベースパス
     * @param   file            ファイル名
     * @param   actOpen         開く時の動作
     * @throws  Exception 
     */
    public Logging(String path, String file, boolean actOpen) throws Exception {
        
        // 開き動作が追加モード 
        if(actOpen == true) {
            // true selects append mode and false selects overwrite; rename mode is reachable only
            // through the byte constructor or init.
            this.init(path, file, ACT_OP_APPEND, null);
            
        // 開き動作が上書きモード 
        } else {
            this.init(path, file, ACT_OP_OVERWRITE, null);
        }
    }
    
    /**
     * コンストラクタ 
     * @param   path            ベースパス
     * @param   file            ファイル名
     * @param   actOpen         開く時の動作
     * @throws  Exception 
     */
    public Logging(String path, String file, byte actOpen) throws Exception {
        
        this.init(path, file, actOpen, null);
    }


    /**
     * 初期化
     * @param path ベースパス
     * @param file ファイル名
     * @param actOpen 開く時の動作
     * @param connector 環境オブジェクト
     * @throws Exception
     */ 
    synchronized public void init(String path, String file, byte actOpen, Envrnmt connector) throws Exception {
        
        // Stored before openLogFile because the open mode decides both the file name and whether
        // the stream truncates.
        this.actOpen = actOpen;

        // 今日の日付（ローカル時刻の0時）を算出
        long curtime = System.currentTimeMillis(); 
        // The local offset is added before rounding down to a multiple of StrDate.ONE_DAY, so the
        // value marks the local day on the GMT scale, and openLogFile formats it with tzGMT to get
        // the local date; the DST branch uses the larger offset while daylight time is in effect.
        if(tzHere.inDaylightTime(new Date(curtime)) == true) {
            timeLastLogging = ((curtime + timeOffsetDST) / StrDate.ONE_DAY) * StrDate.ONE_DAY;
            
        } else {
            timeLastLogging = ((curtime + timeOffset) / StrDate.ONE_DAY) * StrDate.ONE_DAY;
        }
        
        // ログパスの変換
        pathName = path.replace('\\', '/').trim();
        // Backslashes become slashes and a trailing slash is added, so C:\logs turns into
        // C:/logs/; an empty path stays empty and puts the dated folders relative to the working
        // directory.
        if((pathName.length() > 0) && (pathName.endsWith("/") == false)) {
            pathName += '/';
        }
        
        // ログファイル名の設定
        this.fileName = file;

        // ログファイルの開く
        this.openLogFile();
    }
    
    
    /**
     * ログファイルの開き 
     * @throws Exception 
     */
    private void openLogFile() throws Exception { 
        
        // 既に開いている場合 
        if(this.fosLog != null) {
            
            // 今開きファイルを閉じる 
            this.closeLogFile();
        }
        
        // ログファイルディレクトリ（yyyy/MM）のチェック 
        StringBuilder logdir = new StringBuilder(pathName.length() + fileName.length() + 25);
        // Wrapping the base path in single quotes makes the date formatter copy it literally, so
        // only yyyy and MM are replaced, producing the base path followed by year/month folders.
        logdir.append('\'').append(pathName).append("'yyyy'/'MM");
        String dirname = StrDate.formated(logdir.toString(), timeLastLogging, tzGMT);
        File ddir = new File(dirname);
        // mkdirs creates the year and month folders together; its result is ignored, so a
        // directory that cannot be created shows up later as the FileOutputStream failure.
        if(ddir.isDirectory() == false) {
            ddir.mkdirs();
        }
        
        // 実際開きログファイル名定義
        logdir.setLength(0);
        logdir.append(dirname).append('/').append(fileName).append('.');
        String fname = StrDate.formated("yyyyMMdd", timeLastLogging, tzGMT);
        logdir.append(fname);
        
        // リネーム動作 
        if(actOpen == ACT_OP_RENAME) { 
            // Rename mode inserts cntRename before the suffix, giving names like
            // file.yyyyMMdd.1.log; seekRenamedFile depends on this layout.
            logdir.append('.').append(cntRename);
        }
        logdir.append(".log");

        // 完全なファイル名の設定
        this.currentFileName = logdir.toString();
                            
        // リネーム動作 
        if(actOpen == ACT_OP_RENAME) { 

            // 既存ファイルと重複しない連番を探す
            this.seekRenamedFile();
        }
        
        // 追加開きの場合(append)
        boolean append = true;
        // Only overwrite mode truncates; append and rename both open with append=true, and in
        // rename mode the chosen name normally does not exist yet.
        if(actOpen == ACT_OP_OVERWRITE) {
            append = false;
        }
        
        // log fileを開け
        this.logFile = new File(currentFileName);
        // If opening throws, the exception reaches the caller and fosLog stays null because
        // closeLogFile already cleared it, so filewrite drops text until a later reopen succeeds.
        fosLog = new FileOutputStream(currentFileName, append);
        
        // 書き込みサイズをリセット
        sizeLogging = 0L;
        
        // 一行目に追加情報を書き込み 
        if(this.flagHeader == true) {
            
            // The header goes through filewrite, so its bytes count toward sizeLogging and the
            // overflow limit, and with fileName set it never reaches the console.
            StringBuilder loginfo = new StringBuilder();
            
            // log fileを開け一行目にちょっとした追加情報書き込み
            loginfo.append("Log-File=");
            loginfo.append(currentFileName);
            String pname = ProductInfo.getProductName();
            if((pname != null) && (pname.length() > 0)) {
                loginfo.append(" Product=").append(pname);
                loginfo.append(" Version=").append(ProductInfo.getVersion());
                loginfo.append('/').append(ProductInfo.getRevision());
            }
            loginfo.append(" TimeStamp=").append(StrDate.dateSimple());
            loginfo.append("\r\n\r\n");
            
            this.filewrite(loginfo.toString());
        }
    }
    
    /**
     * 今開きログファイルを閉じる 
     * @throws IOException  
     */
    private void closeLogFile() throws IOException { 
        
        // 今開きログファイルを閉じてサイズ0に
        if(this.fosLog != null) {
            
            // ログファイル閉める
            this.fosLog.close();            
            // Clearing the reference is what makes filewrite skip writing while no file is open,
            // as after ACT_OF_NOMORE.
            this.fosLog = null;
            
            // 書き込みサイズをリセット
            sizeLogging = 0L;
        }
    }
    
    /**
     * Loggingをシャットダウン
     * @throws IOException
     */
    synchronized public void close() throws IOException { 
        
        this.closeLogFile();
    }

    /**
     * 現在のファイル名が既に存在する場合、存在しない連番のファイル名を探す 
     */
    private void seekRenamedFile() {
        
        // ファイルが存在しなければそのまま使う
        File forigin = new File(this.currentFileName);
        if(forigin.exists() == false) {
            
            return;
        }

        // 連番の手前までのファイル名 
        String fileheader = null;
        // Searching backward from five characters before the end skips the .log suffix and lands
        // on the dot before the counter, so dir/app.yyyyMMdd.1.log yields the prefix
        // dir/app.yyyyMMdd. with its trailing dot.
        int idx = this.currentFileName.lastIndexOf('.', this.currentFileName.length() - 5);
        fileheader = this.currentFileName.substring(0, idx + 1);
        
        int len = fileheader.length();
        StringBuilder workloop = new StringBuilder(len + 6);
        workloop.append(fileheader);
        String fname = null;
        
        while(true) {
            // cntRename is a field, so numbering continues from the last number used until
            // filewrite resets it to 1 on a day change; with .1 and .2 already present the loop
            // settles on .3.
            cntRename++; // 連番を進めて再び検査
            
            workloop.setLength(len);
            workloop.append(cntRename).append(".log");
            fname = workloop.toString();
            
            // 同じリネームファイルが存在しない
            if(new File(fname).exists() == false) {
                // The loop ends only at a free name and has no upper bound.
                break;
            }   
        }
        
        // カレントのファイル名を書き替え
        this.currentFileName = fname;
    }
    
    /**
     * 最大ファイルサイズの設定
     * @param size サイズ（Bytes） 
     */
    public void setSizeLimit(long size) { this.sizeLimitFile = size; }
    
    /**
     * 最大ファイルサイズの取得
     * @return long size サイズ（Bytes） 
     */
    public long getSizeLimit() { return this.sizeLimitFile; }
    
    /**
     * オーバーフロー時の動作設定 
     * @param   act    act 動作数
     */
    public void setActOverflow(byte act) { 
        
        // Takes effect on the next write; ACT_OF_NONE, or any value not above it, turns the
        // overflow check off entirely.
        this.actOverflow = act; 
    }
    
    /**
     * オーバーフロー時の動作取得
     * @return  actOverflow 動作数
     */
    public byte getActOverflow() { return this.actOverflow; }
    
    /**
     * 現在のファイル名を取得
     * @return ログファイルのフルパス名
     */
    public String getCurrentFileName() { return this.currentFileName; }
    
    /**
     * OutputStreamを取得
     * @return  OutputStream  直接書けOutputStreamクラス 
     */
    public OutputStream getOutStream() { return this.fosLog; }
    
    /**
     * [CR][LF]付きのログ 
     * @param   msg     出力メッセージ 
     */
    public void filewriteln(StringBuilder msg) 
      { this.filewrite(msg.append("\r\n").toString()); }
    
    /**
     * [CR][LF]付きのログ 
     * @param   msg     出力メッセージ
     */
    public void filewriteln(String msg) { 
        
        if(msg == null) { this.filewrite("\r\n"); }
        else { this.filewrite(msg + "\r\n"); }
    }
    
    /**
     * 書きログ（改行なし） 
     * @param   msg     出力メッセージ
     */
    public void filewrite(StringBuilder msg) { this.filewrite(msg.toString()); }
    
    /**
     * 書きログ（改行なし） 
     * @param   msg     出力メッセージ
     */
    synchronized public void filewrite(String msg) { 
        
        // ファイル自体が無い場合、標準output
        if(this.fileName == null) {
            
            // The default constructor leaves fileName null, which makes this instance a console
            // logger; print and println test the same field so that text is not shown twice.
            System.out.print(msg);
            return;
        }

        // 今日の日付（ローカル時刻の0時）を算出
        long curtime = System.currentTimeMillis(); 
        long newTime;
        if(tzHere.inDaylightTime(new Date(curtime)) == true) {
            newTime = ((curtime + timeOffsetDST) / StrDate.ONE_DAY) * StrDate.ONE_DAY;
        } else {
            newTime = ((curtime + timeOffset) / StrDate.ONE_DAY) * StrDate.ONE_DAY;
        }
        
        // On a change of local day the counter restarts at 1 and the file for the new day is
        // opened; failures are swallowed, leaving fosLog null so text is dropped until a later day
        // change reopens successfully.
        if(this.timeLastLogging != newTime) { // 日付変わった事
            
            // ログファイルを切り替え
            this.timeLastLogging = newTime;
            this.cntRename = 1;
            try {
                this.closeLogFile();
                this.openLogFile();
                
            } catch(Exception e) { }
        }

        // log fileが開いている
        if(this.fosLog != null) {
            
            // The limit is checked before writing, so a file can pass it by one message: with a
            // limit of 1000 and 990 bytes written, a 50-byte message is still written (1040) and
            // the next write triggers the overflow action. The default limit is negative, which
            // the sizeLimitFile > 0 test treats as unlimited.
            try {
            
                // サイズが限界を超えた場合
                if((sizeLogging > this.sizeLimitFile)
                  && (this.actOverflow > ACT_OF_NONE)
                  && (this.sizeLimitFile > 0)) {
                    
                    this.timeLastLogging = newTime;
                    
                    // 今開き中のログファイルを閉じる
                    this.closeLogFile();
                            
                    // Delete removes the closed file and reopens the same name empty; rename
                    // switches this instance to rename mode until init sets another mode, so
                    // openLogFile finds the next free counter; nomore returns with fosLog null,
                    // dropping all text until the next day change reopens a file.
                    if(this.actOverflow == ACT_OF_DELETE) {
                        // ログファイル自体を削除（開き直す前に）
                        this.logFile.delete();
                        
                    } else if(this.actOverflow == ACT_OF_RENAME) {
                        // 次回は連番付きで開く
                        this.actOpen = ACT_OP_RENAME;
                        
                    } else if(this.actOverflow == ACT_OF_NOMORE) {
                        // これ以上ファイルに書かないため開かずreturn
                        return;
                        
                    }

                    // ログファイルを開け
                    this.openLogFile();
                } 
                
                // byte計算 
                byte[] bmsg = msg.getBytes("UTF-8");
                
                // ファイルに書き込み
                this.fosLog.write(bmsg);
                
                // 書き込みサイズ加算
                sizeLogging += bmsg.length;
                
            } catch(Exception e) { }
        }
        
    }
    
    /**
     * 例外インスタンスのログ書き込み（改行なし） 
     * @param   e       Throwableクラスインスタンス
     */
    public void filewrite(Throwable e) { 
        
        this.filewrite(getExceptionMessage(e)); 
    }
    
    /**
     * 例外インスタンスもろともログ書き込み 
     * @param   e       Throwableクラスインスタンス 
     */
    public void filewriteln(Throwable e) { 
        
        // If formatting fails and getExceptionMessage returns null, this writes only a line break.
        this.filewriteln(getExceptionMessage(e)); 
    }

    /**
     * 例外インスタンスもろともログ書き込み 
     * @param   msg     出力メッセージ
     * @param   e       Throwableクラスインスタンス
     */
    public void filewriteln(String msg, Throwable e) { 
        
        this.filewriteln(msg + getExceptionMessage(e)); 
    }
    
    /**
     * 空文字列を出力 
     */
    public void print() { print(""); }

    /**
     * 例外インスタンスもろともログ書き込み（改行なし）
     * @param   e       Throwableクラスインスタンス
     */
    public void print(Throwable e) { print(getExceptionMessage(e)); }

    /**
     * ログを書き込み（改行なし）
     * @param   msg     出力メッセージ
     */
    public void print(String msg) { 
        if(msg == null) {
            msg = "";
        }
        
        // The console copy is printed only when a file is configured, because filewrite itself
        // prints to standard output when fileName is null; either way the text appears once on the
        // console.
        if(this.fileName != null) { System.out.print(msg); }
        this.filewrite(msg);
    }
    
    /**
     * 空文字列を出力 
     */
    public void print(LogLevel level, int mask) { print("", level, mask); }
    
    /**
     * 例外インスタンスもろともログ書き込み（改行なし） 
     * @param   e       Throwableクラスインスタンス
     */
    public void print(Throwable e, LogLevel level, int mask) { 
        
        print(getExceptionMessage(e), level, mask); 
    }

    /**
     * ログ書き込み（改行なし）
     * @param   e       Throwableクラスインスタンス
     */ 
    public void print(String msg, Throwable e, LogLevel level, int mask) { 

        this.print(msg + getExceptionMessage(e), level, mask);
    }
    
    /**
     * ログを書き込み（改行なし） 
     * @param   msg     出力メッセージ
     */
    public void print(String msg, LogLevel level, int mask) {
        
        // nullチェック
        if(msg == null) {
            msg = "";
        }
        
        // ログレベルで出力先判定
        if(level == null) {
            if(this.fileName != null) { System.out.print(msg); }
            this.filewrite(msg);
            
        } else {
            // With a level, each destination is chosen by bits: level.file & mask nonzero sends to
            // the file and level.console & mask nonzero to the console, so with mask 4 a level
            // whose file bits are 6 and console bits 1 logs only to the file; a null level behaves
            // like the unfiltered print.
            if((level.file & mask) != 0) { this.filewrite(msg); }
            if((level.console & mask) != 0) { System.out.print(msg); }
        }
    }
    
    /**
     * 空行を出力 
     */
    public void println() { println(""); }
    
    /**
     * 例外インスタンスもろともログ書き込み（改行あり）
     * @param   e       Throwableクラスインスタンス 
     */
    public void println(Throwable e) { println(getExceptionMessage(e)); }

    /**
     * println(String)の短縮形
     * @param   msg     出力メッセージ
     */
    public void p(String msg) { println(msg); }
    
    /**
     * ログを書き込み（改行コードあり） 
     * @param   msg     出力メッセージ 
     */
    public void println(String msg) {
        
        if(msg == null) {
            msg = "";
        }
        
        // The console gets println's platform line break, while the file always gets CRLF.
        if(this.fileName != null) { System.out.println(msg); }
        this.filewrite(msg + "\r\n");
    }
    
    /**
     * 空行を出力 
     */
    public void println(LogLevel level, int mask) { println("", level, mask); }
    
    /**
     * 例外インスタンスもろともログ書き込み（改行あり）
     * @param   e       Throwableクラスインスタンス 
     */
    public void println(Throwable e, LogLevel level, int mask) { 
        
        println(getExceptionMessage(e), level, mask); 
    }

    /**
     * 例外インスタンスもろともログ書き込み（改行あり）
     * @param   msg     出力メッセージ
     * @param   e       追加情報指定のエクセプション 
     */
    public void println(String msg, Throwable e, LogLevel level, int mask) { 

        this.println(msg + getExceptionMessage(e), level, mask);
    }
    
    /**
     * ログを書き込み（改行コードあり） 
     * @param   msg     出力メッセージ 
     */
    public void println(String msg, LogLevel level, int mask) {
        
        // nullチェック
        if(msg == null) {
            msg = "";
        }
        
        // ログレベルで出力先判定
        if(level == null) {
            if(this.fileName != null) { System.out.println(msg); }
            this.filewrite(msg + "\r\n");
            
        } else {
            if((level.file & mask) != 0) { this.filewrite(msg + "\r\n"); }
            if((level.console & mask) != 0) { System.out.println(msg); }
        }
    }
    
    /**
     * 例外インスタンスのメッセージ取得 
     * @param   e       Throwableクラスインスタンス
     * @return  エクセプションのメッセージ 
     */
    public static String getExceptionMessage(Throwable e) { 
        
        // Any exception while formatting, including one from ObjectStat, makes this return null
        // instead of a string.
        try { 
            StringBuilder sb = new StringBuilder();
            sb.append("Exception: ").append(StrDate.dateSimple());
            sb.append("\n    ").append(ObjectStat.getExceptionMessage(e));
            
            return sb.toString();
            
        } catch(Exception ee) { }
        return null;
    }
    
    /**
     * 例外発生位置の取得
     * @param   e       Throwableクラスインスタンス 
     * @return  エクセプションメッセージ 
     */
    public static String getExceptionLine(Throwable e) {
        
        // Describes only the innermost frame as Class.method (File:line); an empty stack trace
        // makes sktra[0] throw, which is caught and yields null.
        try {
            StackTraceElement[] sktra = e.getStackTrace();
            StringBuilder sb = new StringBuilder();
            sb.append(sktra[0].getClassName()).append('.').append(sktra[0].getMethodName());
            sb.append(" (").append(sktra[0].getFileName());
            sb.append(':').append(sktra[0].getLineNumber()).append(')');
            
            return sb.toString();
            
        } catch(Exception ee) { }
        return null;
    }
    
    /**
     * 例外スタックのメッセージ取得 
     * @param   e       Throwableクラスインスタンス
     * @param   depth   取得するスタックの深さ
     * @return  エクセプション
     */
    public static String getExceptionLine(Throwable e, int depth) {
        
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] sktra = e.getStackTrace();
        
        // depth is clamped to the trace length; zero or a negative depth returns an empty string,
        // and each listed frame ends with a newline.
        if(depth > sktra.length) { depth = sktra.length; }
        
        for(int index = 0; index < depth; index++) {
           
            try {
                sb.append(sktra[index].getClassName()).append('.').append(sktra[index].getMethodName());
                sb.append(" (").append(sktra[index].getFileName());
                sb.append(':').append(sktra[index].getLineNumber());
                sb.append(")\n");
            } catch(Exception ee) { }
            
        }
        
        return sb.toString();
    }
    
    /**
     * 区切り文字列を書き込んでログファイルを開き直し、
     * 新しいファイルにも区切り文字列を書き込む。
     * 
     * @throws Exception 
     */
    synchronized public void newLogfile() throws Exception {
        
        // The separator goes to the old file before closing and to the new file after reopening.
        // Close and open failures are swallowed. Overwrite mode reopens today's file for appending,
        // so the lines already written to it are kept.
        String newlabel = "\n### separated (" + StrDate.dateSimple() + ") ###\n";
        this.filewrite(newlabel);

        try {
            this.closeLogFile();
        } catch(Exception e) { }
        
        // The configured mode is saved and restored so that later reopenings on a day change or
        // overflow still use it.
        byte act = this.actOpen;
        if(act == ACT_OP_OVERWRITE) { this.actOpen = ACT_OP_APPEND; }
        try {
            this.openLogFile();
        } catch(Exception e) { }
        this.actOpen = act;

        this.filewrite(newlabel);
    }
    
    /**
     * 現在の呼び出し経路を文字列化
     * @return 呼び出し経路
     */
    public static String trace() {
        
        Exception e = new Exception();
        // The new Exception's innermost frame is Logging.trace itself, which trace(Throwable)
        // drops through its Logging suffix check.
        return trace(e);
    }
    
    /**
     * 例外の呼び出し経路を外側から順に文字列化 
     * @param   e       Throwableクラスインスタンス
     * @return  呼び出し経路（{クラス名.メソッド名:行番号} > {クラス名.メソッド名:行番号}）
     */
    public static String trace(Throwable e) {
        
        StackTraceElement[] sktra = e.getStackTrace();
        int depth = sktra.length;
        
        // An empty trace gives null; a single frame gives just that frame, because the loop then
        // starts at -1.
        if(depth == 0) { return null; }
        else {
            depth--;
        }
        
        // Frames are printed from the outermost caller inward with package names stripped, so a
        // trace through Main.main and then Worker.run renders as Main.main:12 > Worker.run:40.
        StringBuilder sb = new StringBuilder();
        String str = sktra[depth].getClassName();
        int idx = str.lastIndexOf('.');
        if(idx > 0) { str = str.substring(idx + 1); }
        sb.append(str).append('.').append(sktra[depth].getMethodName());
        sb.append(':').append(sktra[depth].getLineNumber());
        
        depth--;
        for(int index = depth; index >= 0; index--) {
            
            str = sktra[index].getClassName();
            // Only the innermost frame is checked, so Logging frames further out still appear.
            if(index == 0) {
                
                // Logging自身の呼び出しは除外
                if(str.endsWith("Logging") == true) {
                    continue;
                }
            }
            
            idx = str.lastIndexOf('.');
            if(idx > 0) { str = str.substring(idx + 1); }
            sb.append(" > ");
            sb.append(str).append('.').append(sktra[index].getMethodName());
            sb.append(':').append(sktra[index].getLineNumber());
        }
        
        return sb.toString();
    }
    
    
    /** 
     * パケットダンプ（サブクラスで実装） 
     * @param   type    パケット種別
     * @param   ob      オブジェクト
     * @param   addr    アドレスとポート番号
     */ 
    public void packetDump(int type, Object ob, AddrPort addr) { }

    
    /**
     * プラグインのLoggingクラスを読み込む
     * @param   name    Loggingクラス名
     * @return  Loggingクラスのインスタンス
     */
    static public Logging loadLoggingPlugin(String name) {
        // Any failure, such as an unknown class, a class that is not a Logging subclass or one
        // without an accessible no-argument constructor, falls back to a plain Logging that writes
        // to standard output; a loaded plugin is returned without init having been called.
        if(name != null) {
            try {
                return (Logging) Class.forName(name.trim()).newInstance();
                
            } catch(Throwable e) { }
        }
        return new Logging();
    }

    /**
     * ヘッダ書き込みフラグの設定 
     * @param   flag    ログファイルを新しく開いた時にヘッダ書き込み
     */
    public void setHeaderFlag(boolean flag) {
        // The constructors open the first file before this can be called, so the header first
        // appears in a file opened later by a day change, an overflow reopen, newLogfile or
        // another init.
        this.flagHeader = flag;
    }


}
