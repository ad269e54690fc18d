/*
 * Runs subclasses through a shared ThreadPool of 20 to MAX_POOL threads; isAlive is true only
 * while sPhase equals RUNNING.
 */
package com.galvetix.lite;

public abstract class LiteThread implements Runnable {
	
	
	// thread pool
	public static int MAX_POOL = 60;
	private static ThreadPool pool = new ThreadPool(20,MAX_POOL);

	public short sPhase = IDLE;

	public static short IDLE = 0;
	public static short RUNNING = 1;
	public static short END = 2;
	
	public void start() {
		pool.startThread(this);
	}

	public boolean isAlive() {
		return sPhase == RUNNING;
	}	
}
