/*
 * Runs subclasses on threads from one static ThreadPool shared by all instances; start hands the
 * object to that pool, and sPhase tracks IDLE, RUNNING or END.
 */
package com.galvetix.lite;

public abstract class LiteThread implements Runnable {

    private static ThreadPool pool = new ThreadPool(4, 40);

    private ThreadPool.PooledThread pt = null;

    public short sPhase = IDLE;

    public static short IDLE = 0;

    public static short RUNNING = 1;

    public static short END = 2;

    public static void setPoolMax(int n) {
        pool.setMax(n);
    }

    public void start() {
        pool.startThread(this);
    }

    public boolean isAlive() {
        return sPhase == RUNNING;
    }

    public void setPooledThreaFromThreadPool(ThreadPool.PooledThread pt) {
        this.pt = pt;
    }

    /**
     * Null until the pool has called setPooledThreaFromThreadPool.
     */
    public Thread getThread() {
        return pt;
    }

}
