package com.galvetix.net.block.plugins;

import com.galvetix.net.block.BlockDatabaseQueueRecord;
import com.galvetix.thread.ThreadCommon;

import java.util.concurrent.LinkedBlockingQueue;

/***
 *   It is a manager class for a NotificationPlugin implementation.
 */
public class NotificationPluginManager extends ThreadCommon 
										implements NotificationPluginManagerInterface {

	public static final int DEFAULT_SIZE_QUEUE = 128;		/** 128 entries */

	private NotificationPlugin plugin = null;
	/***
	 *   The constructor
	 *   
	 *   @param plugin 				NotificationPlugin instance
	 *   @param sizeQueue 			The queue size
	 */
	public NotificationPluginManager(NotificationPlugin plugin, int sizeQueue)
														throws Exception {
		this.plugin = plugin;
		this.setName(this.getPluginName());
		queue = new LinkedBlockingQueue<BlockDatabaseQueueRecord>(sizeQueue);
	}
	public String getPluginName() {
		return plugin.getClass().getName();
	}
	private void close() {
		try {
			plugin.close();
		} catch (Throwable er) {
		}
	}
	public void toDie() {
		super.toDie();
		try {
			// Wakes run() out of queue.take() so the loop can re-check isRunning and reach
			// close().
			this.interrupt();
		} catch (Throwable ignore) {
		}
	}
	/***  
	 *   This is queue
	 */
	private LinkedBlockingQueue queue = null;

	/***
	 *   It dispatches a NOTIFY request to this notification plugin.
	 */
	public void doNotify(BlockDatabaseQueueRecord record) {
		// offer never blocks: when sizeQueue records are already waiting, this one is dropped.
		queue.offer(record);
	}
	/***
	 *   It is the main method
	 */
	public void run() {
		while (isRunning()) {
			try {
				BlockDatabaseQueueRecord rec = 
					(BlockDatabaseQueueRecord) queue.take();
				// Plugin errors are swallowed so one failed notification does not end the thread.
				plugin.notify(rec.action, rec.type, rec.data, rec.reason);
			} catch (Throwable error) {
			}
		}
		close();
	}
}
