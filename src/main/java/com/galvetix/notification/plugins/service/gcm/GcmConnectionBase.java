package com.galvetix.notification.plugins.service.gcm;

import com.galvetix.common.Logging;
import com.galvetix.notification.PushNotificationManager;
import com.galvetix.notification.PushNotificationQueueRecord;
import com.galvetix.str.StrDate;
import com.galvetix.thread.ThreadCommon;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * <p>Title: GcmConnectionBase</p>
 * <p>Description: abstract model of connection</p>
 */
public abstract class GcmConnectionBase extends ThreadCommon
{
	/**
	 * variable
	 */
	protected PushNotificationManager mgr = null;
	public GcmConnectionBase connNext = null;
	protected GcmApplicationRecord ar = null;
	private LinkedBlockingQueue queue = null;
	protected long cntMessage = 0;
	protected int cntReopen = 0;
	protected boolean flagActiveConnection = false;
	protected Logging log = null;
	protected String szLogPrefix = null;

	/**
	 * body methods
	 */
	protected abstract void sendNotification(PushNotificationQueueRecord queueRecord) throws Exception;
	protected abstract void openConnection() throws Exception;
	protected abstract void closeConnection();

	/**
	 * connection write thread constructor
	 * @param ar
	 * @param mgr
	 * @param log
	 * @throws Exception
	 */
	public GcmConnectionBase(
		GcmApplicationRecord ar,
		PushNotificationManager mgr,
		Logging log
	)
		throws Exception
	{
		/**
		 * variable copy
		 */
		this.ar = ar;
		this.mgr = mgr;
		this.log = log;

		/**
		 * variable initialize
		 */
		queue = new LinkedBlockingQueue(ar.sizeQueue);
	}

	/**
	 * connection close
	 */
	protected void close()
	{
		closeConnection();
	}

	/**
	 * kill thread
	 */
    public void toDie()
	{
		// Pending records are dropped. The interrupt wakes a thread blocked in queue.take().
		queue.clear();
		super.toDie();
		try { this.interrupt(); } catch (Throwable t) {}
	}

	/**
	 * get active state
	 * @return
	 */
	public synchronized boolean isActive()
	{
		return flagActiveConnection;
	}

	/**
	 * get counts
	 * @return
	 */
	public synchronized long getMessageCounts()
	{
		return cntMessage;
	}

	/**
	 * get reopen counts
	 * @return
	 */
	public synchronized int getReOpenCounts()
	{
		return cntReopen;
	}

	/**
	 * get queue size
	 * @return
	 */
	public int getQueueSize()
	{
		return queue.size();
	}

	/**
	 * add notification data to internal queue
	 * @param queueRecord
	 */
	public void queueNotification(PushNotificationQueueRecord queueRecord)
	{
		// offer() returns false on a full queue. The record is then lost without notice.
		queue.offer(queueRecord);
	}

	/**
	 * retry to open connection
	 * @throws Exception
	 */
	protected void reOpenConnection()
		throws Exception
	{
		closeConnection();

		Exception errOccur = null;
		// Closes first, then tries up to retryIfFail + 1 opens, stopping early once the thread is
		// told to die.
		for (int retry=0; retry<=ar.retryIfFail && this.isRunning(); retry++)
		{
			errOccur = null;

			try {
				openConnection();
			} catch (Exception e) {
				errOccur = e;
				if (log != null) {
					log.filewriteln(
						szLogPrefix + ": re-open: exception=" + e.toString() +
						" at " + StrDate.dateSimple() + "\r\n"
					);
				}
				// Waits lenRetryAfterFail * 2^(retry+1): with 5000 ms that is 10 s, then 20 s, 40
				// s, up to the factor 64 from retry 5 on. The wait also follows the last failed
				// attempt.
				try { Thread.sleep(ar.lenRetryAfterFail * (2 << Math.min(retry, 5))); } catch (Exception e2) {}
				continue;
			}
			break;
		}

		/**
		 * if 'kill thread' is requested
		 */
		if (this.isRunning() == false) return;
		/**
		 * else, if error is occured
		 */
		else if (errOccur != null)
		{
			// Reached only while still running. The last open failure goes to run(), which ends
			// the thread.
			throw errOccur;
		}

		/**
		 * updating instance variable
		 */
		synchronized(this) { cntReopen++; flagActiveConnection = true; }
		if (log != null) {
			log.filewriteln(
				szLogPrefix + ": re-open at " + StrDate.dateSimple() + "\r\n"
			);
		}
	}

	/**
	 * run method
	 */
	public void run()
	{
		/**
		 * send loop
		 */
		while (this.isRunning())
		{
			// take() blocks until a record arrives. After toDie(), the interrupt exception is
			// caught below and the loop ends because isRunning() is false.
			try
			{
				/**
				 * wait the next request
				 */
				PushNotificationQueueRecord queueRecord = (PushNotificationQueueRecord) queue.take();

				/**
				 * running check before sending data
				 */
				if (this.isRunning() == false) continue;

				/**
				 * do job
				 */
				sendNotification(queueRecord);
			}
			catch (Throwable t)
			{
				/**
				 * running check after exception
				 */
				if (this.isRunning() == false) continue;

				/**
				 * connection check
				 */
				boolean flagActive = false;
				// While the connection is still active, a failure counts against that one record,
				// which is not queued again. A reopen happens only once the flag is cleared.
				synchronized(this) { flagActive = flagActiveConnection; }
				if (flagActive) continue;

				/**
				 * reopen
				 */
				try {
					reOpenConnection();
				} catch (Exception e) {
					// All reopen attempts failed, so the thread stops and its queue is cleared.
					toDie();
					break;
				}
			}
		}

		/**
		 * close connection
		 */
		close();
	}

	/**
	 * update device ID
	 * @param queueRecord
	 * @param newId
	 */
	public void updateDeviceID(PushNotificationQueueRecord queueRecord, String newId)
	{
		if (log != null) {
			log.filewriteln(
				szLogPrefix +
				": idMsg=" + queueRecord.idMessage +
				": update-record: id-old=" + queueRecord.recordDevice.idDevice +
				"  id-new=" + newId
			);
		}

		/**
		 * call phone list
		 */
		if (mgr != null)
		{
			/**
			 * update or remove and put PushNotificationQueueRecord
			 * (service type 2: GCM)
			 */
			if (mgr.getDeviceRecord((byte) 2, newId) != null)
			{
				// If the new id already has a record, the old record is removed instead of
				// renamed, so the two records are not kept side by side.
				mgr.removeDeviceRecord((byte) 2, queueRecord.recordDevice.idDevice);
				if (mgr.logEvent != null)
				{
					mgr.doWriteEventLog(
						queueRecord.recordDevice,
						"Removed the record: User re-installed the app",
						queueRecord
					);
				}
				if (log != null)
				{
					log.filewriteln(
						szLogPrefix +
						": idMsg=" + queueRecord.idMessage +
						": remove-record: User re-installed the app"
					);
				}
			}
			else
			{
				// A false result is only logged as Failed; it is not retried.
				boolean status = mgr.updateDeviceID(
					(byte) 2,
					queueRecord.recordDevice.idDevice,
					newId
				);
				if (mgr.logEvent != null)
				{
					mgr.doWriteEventLog(
						queueRecord.recordDevice,
						"Updated the device ID: " + (status?"Succeeded":"Failed"),
						queueRecord
					);
				}
				if (log != null)
				{
					log.filewriteln(
						szLogPrefix +
						": idMsg=" + queueRecord.idMessage +
						": update-record: " + (status?"Succeeded":"Failed")
					);
				}
			}
		}
	}
}

/* end of file */
