package com.galvetix.common;

import com.galvetix.thread.ThreadCommon;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * ログ書き込み用スレッド
 */
public class LogWriter extends ThreadCommon {
    
    /**
     * デフォルトのLogWriterのキューのサイズ
     */
    public static final int DEFAULT_SIZE_QUEUE = 2000;
    
    
    /**
     * ロギングクラスの情報を書き溜めておくキュー
     */
    private LinkedBlockingQueue queue = null; 
    
    /**
     * LogWriterのシングルトン
     */
    static LogWriter logWriter = null;
    
    /**
     * LogWriterのシングルトンを取得
     * @return LogWriter
     */
    public synchronized static LogWriter getLogWriter() {    
        return LogWriter.getLogWriter(DEFAULT_SIZE_QUEUE);
    }
    
    /**
     * LogWriterのシングルトンを取得
     * @param size キューの容量
     * @return LogWriter
     */
    public synchronized static LogWriter getLogWriter(int size) {    
        // The size argument only matters on the first call. Later calls return the existing writer
        // whatever size they pass.
        if(logWriter == null) {
            logWriter = new LogWriter(size);
            logWriter.start();
        }
        return LogWriter.logWriter;
    }
    
    /**
     * コンストラクタ
     * @param size   キューの容量
     */
    public LogWriter(int size) {
        super();
        
        // 書き込みキューの初期化
        this.queue = new LinkedBlockingQueue(size);
    }
    
    
    /**
     * スレッドの終了
     */
    @Override
    public void toDie() {
        // The interrupt below wakes the thread if it is blocked in queue.take(), so the loop
        // condition is checked again.
        super.toDie();
        
        // スレッドの停止要求
        try { this.interrupt(); } catch(Exception e) {}
    }
    
    /**
     * ログを書き込み（即時は書き込み処理しない）
     * 
     * @param   log     ログファイル操作のクラス
     * @param   msg     出力のデータ
     * @param   level   ログレベル
     * @param   mask    ログマスク
     */
    public void doPrint(Logging log, String msg, LogLevel level, int mask) {
        // A null level always queues the record. Otherwise it is queued only when the level's file
        // bits overlap mask. The console bits are not consulted here.
        if(level == null || ((level.file & mask) != 0)) {
            // offer() never blocks. When the queue already holds its capacity (2000 by default),
            // the record is dropped.
            queue.offer(new LogWriterQueueRecord(log, msg));
        }
    }
    
    /**
     * ログを書き込み（即時は書き込み処理しない）
     * 
     * @param   log     ログファイル操作のクラス
     * @param   msg     出力のデータ
     */
    public void doPrint(Logging log, String msg) {
        queue.offer(new LogWriterQueueRecord(log, msg));
    }
    
    /**
     * 改行付きログ書き込み（即時は書き込み処理しない）
     * @param   log     ログファイル操作のクラス
     * @param   msg     出力のデータ
     * @param   level   ログレベル
     * @param   mask    ログマスク
     */
    public void doPrintln(Logging log, String msg, LogLevel level, int mask) {
        if(level == null || ((level.file & mask) != 0)) {
            queue.offer(new LogWriterQueueRecord(log, msg + "\r\n"));
        }
    }
    
    /**
     * 改行付きログ書き込み（即時は書き込み処理しない）
     * @param   log     ログファイル操作のクラス
     * @param   msg     出力のデータ
     */
    public void doPrintln(Logging log, String msg) {
        queue.offer(new LogWriterQueueRecord(log, msg + "\r\n"));
    }

    
    /**
     * ログ書きのスレッド用メイン処理
     */
    @Override
    public void run() {
        
        // スレッドループ
        while(isRunning()) {
        
            // キューからデータの取り出し 
            LogWriterQueueRecord rec = null;
            try { 
                // take() blocks until a record arrives. All file writes happen on this one thread,
                // in queue order. Exceptions from a write or from an interrupt are ignored, and
                // the loop goes on while isRunning() holds.
                rec = (LogWriterQueueRecord) queue.take();
                
                // ログ書き込み
                rec.log.filewrite(rec.message);
            } catch (Exception e) { }
        }
  
    }

}
