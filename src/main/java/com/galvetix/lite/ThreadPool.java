/*
 * Runs LiteThread tasks on reusable worker threads kept as a last-in, first-out stack. startThread
 * takes an idle worker or creates one and hands it the task through runWorker; the worker marks
 * the task RUNNING, then END, counts itself in the static count while running, and pushes itself
 * back. A worker returning to a pool that already holds nMax idle threads is told to finish
 * instead.
 */
package com.galvetix.lite;

/**
 * スレッドの並列処理を行うためのスレッド用プール。<br>
 * 
 * startThread を呼ぶとプール内にスレッドが存在するかどうか判断して、
 * 存在する場合はそのスレッドを使い、存在しない場合はスレッドを生成して使う。<br>
 * 
 * 処理が終わったスレッドは自分でプールに戻る。
 * プールが nMax 個に達している場合は終了する。
 */
public class ThreadPool {
	
	private final AryLst threads; // PooledThread[]
	private final int nMax;

	public static int count = 0;	// 現在タスクを実行中のスレッド数
	
	public ThreadPool(int nInit, int nMax){
		this.threads = new AryLst(nInit + 4);
		this.nMax = nMax;
		for(int i = 0; i< nInit;i++){
			threads.add(new PooledThread(this));
		}
	}
	
	/**
	 * このスレッドを並列処理させる。startメソッドの代わりにこのメソッドを使う。
	 */
	public void startThread(LiteThread th){
		getPooledThread().runWorker(th);
	}

	/**
	 * プールからスレッドを取り出す。<br>
	 * プール内にあるスレッドがなければnullを返す。
	 */
	private synchronized PooledThread popPooledThread(){
		// An empty stack gives null, which getPooledThread answers with a new worker.
		if(threads.size == 0){
			return null;
		}else{
			return (PooledThread)threads.remove(threads.size-1);
		}
	}
	
	/**
	 * プールから取り出してもらったスレッドをプールに戻す。
	 */
	private synchronized void pushPooledThread(PooledThread th){
		// nMax limits only idle workers kept; running ones are not counted.
		if(threads.size() < nMax){
			threads.add(th);
		}else{
			th.bFinish = true;
			th.runWorker(null); // 待っているのを目覚めさせる。bFinish = true なので死ぬだけ。
		}
	}
	
	/**
	 * プールからスレッドを取得する。<br>
	 * プール内にスレッドが存在しない場合は新しく生成する。
	 */
	private PooledThread getPooledThread(){
			PooledThread poolParent;
			poolParent = popPooledThread();
			if( poolParent == null){
				return new PooledThread(this);
			}
			else{
				return poolParent;
			}
	}
	
	static class PooledThread extends Thread {
		
		private LiteThread task;
		public boolean bFinish;
		private final ThreadPool pool;
		
		public PooledThread(ThreadPool pool) {
			this.pool = pool;
			bFinish = false;
			// Starting before any task is given is sound: run checks task before it waits, so a
			// task set before the first wait is not missed.
			this.start();
		}
		
		public synchronized void runWorker(LiteThread runable) {
			this.task = runable;
			notify();
		}
		
		public void run() {
			try {
				while (true) {
					synchronized (this) {
						// タスクが来るか, finish するまで wait する
						while (task == null && !bFinish) {
							wait();
						}
						if(bFinish){
							return;
						}
					}

					synchronized (ThreadPool.class) {
						count++;
					}

					task.sPhase = LiteThread.RUNNING;
					task.run();	// 例外が飛んだ場合は finally で END にする
					task.sPhase = LiteThread.END;
					synchronized (ThreadPool.class) {
						count--;
					}
					
					// PooledThread を初期化してプールに戻す
					task = null;
					pool.pushPooledThread(this);
				}
			} catch (Throwable th) {
				Dump.out.error("", th);
			} finally {
				if( task != null){
					task.sPhase = LiteThread.END;
					synchronized (ThreadPool.class) {
						count--;
					}
					task = null;
				}
			}
		}
	}
}
