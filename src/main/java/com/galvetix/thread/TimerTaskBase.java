package com.galvetix.thread;

import java.util.TimerTask;

/**
 * Base of subclasses for timer tasks
 */
abstract public class TimerTaskBase extends TimerTask {

	/*********************************************************
                     C L A S S     M e m b e r s
	**********************************************************/
	/** Finish time */
	public long timeFinish = 0;
	
}
