/*
 * Runs a worker thread that drains a bounded queue of packet-in records and passes each record to
 * the plugin stored in it. queueIn fills the queue from other threads, and toDie stops the loop;
 * any records still queued are then cleared.
 */
package com.galvetix.net.openflow.handler;

import com.galvetix.net.openflow.OfpPacketInData;
import com.galvetix.thread.ThreadCommon;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * AfOpenFlowUtility
 *   OpenFlowMessage Queue Thread Class
 *
 */
public class OpenFlowHandlerPluginLauncher extends ThreadCommon {

	public static final int DEFAULT_SIZE_QUEUE = 64;

	private LinkedBlockingQueue<OfpPacketInData> queue = null;
	
	public OpenFlowHandlerPluginLauncher() {
		this(DEFAULT_SIZE_QUEUE, 10);
	}

	public OpenFlowHandlerPluginLauncher(int size, int priority) {
		this.queue = new LinkedBlockingQueue<OfpPacketInData>(size);
		this.setPriority(priority);
	}
	
	/**
	 * Interrupting after super.toDie() wakes a thread blocked in take(), so the loop can recheck
	 * isRunning().
	 */
	public void toDie() {
		super.toDie();
		try {
			this.interrupt();
		} catch (Exception e) {}
	}
	
	public void run() {
		while (this.isRunning()) {
			// Any exception is swallowed, including one thrown by a plugin, so a single bad record
			// does not end the thread.
			try {
				OfpPacketInData podata = this.queue.take();
				podata.plugin.eventPacketReceive(podata);
			} catch (Exception e) {
			}
		}
		this.queue.clear();
	}

	public void queueIn(OfpPacketInData podata) {
		// offer does not block. When the queue already holds size records, the new one is dropped
		// and the false result is ignored.
		this.queue.offer(podata);
	}
	
	public int getSize() {
		return this.queue.size();
	}
}
