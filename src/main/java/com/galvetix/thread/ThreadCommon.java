/*
 * A Thread base class that tracks a lifecycle phase and a per-instance sequential id. Subclasses
 * put their work in runImple(), which run() calls unless the thread was canceled. start() only
 * works from READY. toOnDeathbed() and toDie() move the phase forward, and cancel() winds down a
 * thread that never started.
 */
package com.galvetix.thread;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Common methods of all thread-able classes
 */
public class ThreadCommon extends Thread {
	/**
	 * The phases are ordered numerically, and the ">=" guards below rely on that order.
	 */
	public static final int PHASE_READY = 0;
	public static final int PHASE_RUNNING = 1;
	public static final int PHASE_ON_DEATHBED = 2;
	public static final int PHASE_TO_DIE = 3;

	/**
	 * Shared counter, increased under the class lock in the constructor, so the first instance
	 * gets tid 1.
	 */
	static long tidLatest = 0;
	public long tid = 0;

	int phase = PHASE_READY;
	boolean bCanceled = false;

	/**
	 * Constructor for Thread Common
	 */
	public ThreadCommon() {
		super();
		synchronized (ThreadCommon.class) {
			tidLatest++;
			this.tid = tidLatest;
		}
	}

	/**
	 * The phase is set before super.start(), so run() already sees RUNNING. A repeat call returns
	 * quietly rather than throwing.
	 */
	public void start() {
		if (phase >= PHASE_RUNNING) return;
		if (bCanceled) return;
		phase = PHASE_RUNNING;

		super.start();
	}

	public void toOnDeathbed() {
		if (phase >= PHASE_ON_DEATHBED) return;
		// cancel() only acts on a thread that never started. A running thread just has its phase
		// marked and is not interrupted.
		cancel();

		// On a READY thread, cancel() has already set TO_DIE, and this guard keeps it from
		// dropping back to ON_DEATHBED.
		if (phase < PHASE_ON_DEATHBED) phase = PHASE_ON_DEATHBED;
	}

	public void toDie() {
		if (phase >= PHASE_TO_DIE) return;
		cancel();

		phase = PHASE_TO_DIE;
	}

	public int getPhase() {
		return phase;
	}

	public boolean isReady() {
		return phase == PHASE_READY;
	}
	
	public boolean isRunning() {
		return phase == PHASE_RUNNING;
	}
	
	public boolean isOnDeathbed() {
		return phase == PHASE_ON_DEATHBED;
	}
	
	public boolean isToDie() {
		return phase == PHASE_TO_DIE;
	}
	
	public boolean isExistence() {
		return phase == PHASE_RUNNING 
				|| phase == PHASE_ON_DEATHBED;
	}
	
	public boolean isDeathbedOrDie() {
		return phase == PHASE_ON_DEATHBED 
				|| phase == PHASE_TO_DIE;
	}
	
	public String getThreadName() {
		return "";
	}

	/**
	 * Marks the thread canceled and TO_DIE, then starts it so that run() returns at once. Any
	 * Throwable from that start is swallowed.
	 */
	public void cancel() {
		if (phase >= PHASE_RUNNING) return;
		if (bCanceled) return;

		bCanceled = true;
		phase = PHASE_TO_DIE;
		// start it so that run() sees bCanceled and returns at once
		try {
			super.start();
		} catch (Throwable t) { // safe
		}
	}

	public boolean isCanceled() {
		return bCanceled;
	}

	public void run() {
		if (bCanceled) return;
		runImple();
	}

	public void runImple() {

	}

	static private boolean bDebugConsole = false;
	public static void _DEBUG(boolean bDebug) {
		bDebugConsole = bDebug;
	}
	/**
	 * A leading newline is printed as a blank line first. The "hh" pattern gives a 12-hour time
	 * with no AM/PM marker.
	 */
	public static void _DEBUG(String msg) {
		if (bDebugConsole==false) return;
		if (msg == null) return;

		if (!msg.isEmpty() && msg.charAt(0) == '\n') {
			System.out.println();
			msg = msg.substring(1);
		}
		DateFormat formatter = new SimpleDateFormat("hh:mm:ss");
		StringBuilder str = new StringBuilder();
		str.append(formatter.format(new Date(System.currentTimeMillis())));
		str.append(": ");
		str.append(msg);
  		System.out.println(str.toString());
	}

	/**
	 * For example, a running daemon thread gives "Running(Alive-Daemon)".
	 */
	public String getThreadStat() {
		StringBuilder sb = new StringBuilder();
		if (phase == PHASE_READY) {
			sb.append("Ready(");
		} else if (phase == PHASE_RUNNING) {
			sb.append("Running(");
		} else if (phase == PHASE_ON_DEATHBED) {
			sb.append("OnDeathbed(");
		} else if (phase == PHASE_TO_DIE) {
			sb.append("Died(");
		}
		if (this.isAlive()) {
			sb.append("Alive");
		} else {
			sb.append("DEAD");
		}
		if (this.isDaemon()) {
			sb.append("-Daemon");
		}
		if (this.isInterrupted()) {
			sb.append("-Interrupted");
		}
		sb.append(')');

		return sb.toString();
	}

	/**
	 * An arbitrary Thread has no phase, so only its alive, daemon and interrupted flags are
	 * reported.
	 */
	public static String getThreadStat(Thread th) {
		StringBuilder sb = new StringBuilder();
		if (th.isAlive()) {
			sb.append("Alive");
		} else {
			sb.append("DEAD");
		}
		if (th.isDaemon()) {
			sb.append("-Daemon");
		}
		if (th.isInterrupted()) {
			sb.append("-Interrupted");
		}
		sb.append(')');
		return sb.toString();
	}
}
