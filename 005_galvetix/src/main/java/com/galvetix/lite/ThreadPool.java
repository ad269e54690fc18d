/*
 * Keeps a stack of started worker threads so that each LiteThread task runs on an idle worker
 * instead of on a new thread. startThread pops the most recently returned worker under the pool
 * lock, or creates and starts a new one when the stack is empty, then hands over the task through
 * runWorker. Each worker waits on its own monitor until a task arrives, runs it, and pushes itself
 * back onto the stack. The static count, guarded by the class lock, holds how many tasks are
 * running at once.
 */
package com.galvetix.lite;

/**
 * 起動済みThreadを再利用するためのクラス
 *
 *
 */
public class ThreadPool {
	private final AryLst lst;
	/**
	 * コンストラクタ
	 */
	public ThreadPool(int size) {
		lst = new AryLst(size+4);
		for( int i = 0; i < size; ++i ) {
			lst.add(new PooledThread());
		}
	}
	/**
	 * 指定のLiteThreadを実行する
	 */
	public void startThread(LiteThread ln) {
		getPooledThread().runWorker(ln);
	}

	/**
	 * プールから取得する（取得できない時、nullが返る）
	 * @return プールされているPooledThread
	 */
	private synchronized PooledThread popPooledThread() {
		if(lst.size==0) return null;
		// Takes from the end, so the most recently returned worker is reused first.
		return (PooledThread)lst.remove(lst.size-1);
	}

	/**
	 * プールからThreadを得る（取得できない時、新規に作成）
	 * @return プールされているPooledThread
	 */
	private PooledThread getPooledThread() {
		final PooledThread pooledTh = popPooledThread();
		// An empty pool never blocks the caller; a new worker is made, and it joins the pool after
		// its first task.
		return pooledTh==null?new PooledThread():pooledTh;
	}

	/**
	 *  プールし直す
	 * @param pooledTh プールし直したいPooledThread
	 */
	private synchronized void pushPooledThread(final PooledThread pooledTh) {
		lst.add(pooledTh);
	}

	public static int count=0;

	/**
	 * Runnableを実行するクラス
	 *
	 */
	class PooledThread extends Thread{
		private LiteThread rn;
		public  boolean bFinish = false;

		/**
		 * コンストラクタ
		 */
		public PooledThread() {
			// The thread starts at once and waits in run until runWorker sets a task.
			start();
		}

		/**
		 * runnable起動
		 * @param runnable LiteThread
		 */
		public synchronized void runWorker(LiteThread runnable) {
			this.rn = runnable;
			// The worker's loop rechecks rn, so a notify that arrives before the worker reaches
			// wait is not lost.
			notify();
		}

		/**
		 * Thread.run
		 */
		public void run() {
			try {
				for(;;) {
					// 実行すべきRunnableがセットされるまで待つ
					synchronized(this) {
						while(rn==null && !bFinish) wait();
						if( bFinish ) return;
					}
					synchronized(ThreadPool.class) { count++; }
					try {
						// このスレッド上でRunnableを実行
						rn.sPhase = LiteThread.RUNNING;
						rn.run();
						rn.sPhase = LiteThread.END;
					} finally {
						synchronized(ThreadPool.class) { count--; }
					}
					// rn must be cleared before the push; otherwise a task handed over right after
					// the push could be wiped out.
					rn = null;
					pushPooledThread(this);
				}
			} catch(InterruptedException ex) {
				Dump.out.error("", ex);
			} catch(Throwable th) {
				Dump.out.error("", th);
			} finally{
				// After an exception the task is still marked END, and this worker ends without
				// returning to the pool.
				if( rn!= null ) {
					rn.sPhase = LiteThread.END;
					rn = null;
				}
			}
		}
	}
}
