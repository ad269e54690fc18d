/*
 * Keeps one persistent gateway connection for an application and sends queued notifications over
 * it from its own thread. queueNotification only offers records to a bounded queue. run takes them
 * one at a time, and sendNotification drops stale ones, builds the frame with ApnFrame and writes
 * it. A send error clears flagActiveSocket, and run then reconnects through reOpenSocket with
 * growing delays. If every attempt fails, run shuts the handler down.
 */
package com.galvetix.notification.plugins.service.apn;

import com.galvetix.common.Logging;
import com.galvetix.net.transport.tls.TlsCommon;
import com.galvetix.notification.PushNotificationManager;
import com.galvetix.notification.PushNotificationQueueRecord;
import com.galvetix.str.StrDate;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLException;

public class ApnConnectionHandler extends ApnConnectionBase
{
	public	ApnConnectionHandler   connNext = null;

	private ApnResponseMonitor  monitorResponse = null;
	private LinkedBlockingQueue queue = null;

	/**
	 * Counts the messages written by this handler. ar.cntMessage is incremented alongside it under
	 * a lock on ar.
	 */
	private long cntMessage = 0;
	private int  cntReopen   = 0;

	/**
	 * Written under the instance lock except in the constructor and close. While it is false, run
	 * tries to reconnect after the next failure.
	 */
	boolean  flagActiveSocket = false ;

	InputStream  inp = null ;
	private OutputStream outp = null;

	private Logging  log = null;

	//---------------------------------------------------------------- Connect

	/**
	 * Constructor
	 */

	public ApnConnectionHandler (ApnApplicationRecord ar, PushNotificationManager mgr, Logging log ) throws Exception
	{
		this.ar    = ar;
		this.mgr = mgr;
		this.log   = log;

		// The socket opens before the response monitor starts and before the queue exists, so a
		// connect failure throws out of the constructor before either is created.
		openSocket () ;

		flagActiveSocket = true;

		monitorResponse = new ApnResponseMonitor (this, log);
		monitorResponse.setPriority(getPriority()) ;
		monitorResponse.start() ;

		queue = new LinkedBlockingQueue(ar.sizeQueue);

		// The TLS counter goes up once here and down once in close; reopening leaves it unchanged.
		if (ar.transport == 0)  TlsCommon.doIncrementCounter();

		if (log != null)
		{
			StringBuilder  sb = new StringBuilder();
			sb.append ("pn: apn: connection.").append (tid);
			sb.append (": idApp=").append (ar.idApp);
			sb.append (": open: Local=").append (szAddrPortLocal);
			sb.append (" Remote=").append (szAddrPortRemote);

			if (ar.transport == 0)
			{
				sb.append (" (TLS)");
			}
			else if (ar.transport == 1)
			{
				sb.append (" (TCP)");
			}
			else
			{
				sb.append (" (Unknown)");
			}

			sb.append (" at ").append (StrDate.dateSimple());

			log.filewriteln(sb.toString());
		}
	}

	public  void  toDie()
	{
		// Clearing first drops pending records so nothing more is sent. The base toDie then
		// interrupts this thread out of queue.take().
		queue.clear();

		monitorResponse.toDie() ;

		super.toDie() ;
	}

	//---------------------------------------------------------------- Close

	/**
	 * Abnormal Close
	 */

	private void  close ()
	{
		// Called only at the end of run. Unlike closeSocket, it also clears the active flag and
		// balances the TLS counter.
		flagActiveSocket = false;

		if (ar.transport == 0)  TlsCommon.doDecrementCounter();

		closeSocket();
	}

	/**
	 * I/O Close
	 */

	private void  closeSocket ()
	{
		if (log != null)
		{
			StringBuilder  sb = new StringBuilder();
			sb.append ("pn: apn: connection.").append (tid);
			sb.append (": close: Local=").append (szAddrPortLocal);
			sb.append (" Remote=").append (szAddrPortRemote);
			sb.append (" Total=").append (cntMessage);

			if (ar.transport == 0)
			{
				sb.append (" (TLS)");
			}
			else if (ar.transport == 1)
			{
				sb.append (" (TCP)");
			}
			else
			{
				sb.append (" (Unknown)");
			}

			sb.append (" at ").append (StrDate.dateSimple());

			log.filewriteln(sb.toString());
		}

		if (outp != null)
		{
			try
			{
				outp.close ();  outp = null;
			}
			catch (Exception e)
			{ }
		}

		if (inp != null)
		{
			try
			{
				inp.close ();  inp = null;
			}
			catch (Exception e)
			{ }
		}

		if (socket != null)
		{
			try
			{
				socket.close ();
			}
			catch (Exception e)
			{ }
		}
	}

	/**
	 * Open Socket
	 */

	private void openSocket () throws Exception
	{
		  super.openSocket(ar.portRemote);

		  inp = socket.getInputStream();
		  outp = socket.getOutputStream();
	}

	/**
	 * Re-Open Socket
	 */

	private void  reOpenSocket () throws Exception
	{
		  closeSocket() ;

		  Exception eException = null;

		  // Makes retryIfFail + 1 attempts in all: with 15, i runs from 0 to 15.
		  int i = 0, cntTime = (ar.retryIfFail);

		  while ((i <= cntTime) && isRunning())
		  {
			eException = null;

			try {
				 openSocket();

				 break;
			}
			catch (Exception e)
			{
				eException = e;

				if (log != null)
				{
					StringBuilder  sb = new StringBuilder();
					sb.append ("pn: apn: connection.").append (tid);
					sb.append (": idApp=").append (ar.idApp);
					sb.append (": re-open: exception=").append (e.toString());
					sb.append (" at ").append (StrDate.dateSimple());
					sb.append ("\r\n");

					log.filewriteln(sb.toString());
				}

				// The wait doubles per attempt up to 64 times lenRetryAfterFail. The thread also sleeps
				// after the final failed attempt. An interrupted sleep is ignored, and the loop then
				// rechecks isRunning().
				try { sleep (ar.lenRetryAfterFail * (2 << Math.min (i, 5)));  } catch (Exception ew) { };

				i++;
			}
		  }

		  // A stop request ends the retries without throwing and without marking the socket
		  // active.
		  if (isRunning() == false)  return;

		  // Only the last failure is rethrown; run responds to it by shutting the handler down.
		  if (eException != null)  throw eException;

		  synchronized (this)
		  {
			cntReopen++;

			flagActiveSocket = true;
		  }

		  if (log != null)
		  {
			StringBuilder  sb = new StringBuilder();
			sb.append ("pn: apn: connection.").append (tid);
			sb.append (": idApp=").append (ar.idApp);
			sb.append (": re-open: Local=").append (szAddrPortLocal);
			sb.append (" Remote=").append (szAddrPortRemote);

			if (ar.transport == 0)
			{
				sb.append (" (TLS)");
			}
			else if (ar.transport == 1)
			{
				sb.append (" (TCP)");
			}
			else
			{
				sb.append (" (Unknown)");
			}

			sb.append (" at ").append (StrDate.dateSimple());
			sb.append ("\r\n");

			log.filewriteln(sb.toString());
		  }
	}

	//---------------------------------------------------------------- dols

	/**
	 * isActive
	 */

	public synchronized boolean isActive ()
	{
		return  (flagActiveSocket);
	}

	/**
	 * get Message-Counts (cntMessage)
	 */

	public synchronized long getMessageCounts ()
	{
		return  (cntMessage);
	}

	/**
	 * get Re-Open-Counts (cntReopen)
	 */

	public synchronized int getReOpenCounts ()
	{
		return  (cntReopen);
	}

	/**
	 * get Queue-Size (queue.size)
	 */

	public int getQueueSize ()
	{
		return  (queue.size());
	}

	/**
	 * queueNotification
	 */

	public void queueNotification (PushNotificationQueueRecord r)
	{
		// offer never blocks. Once the queue holds sizeQueue records (128 by default), the record
		// is not added.
		queue.offer(r);
	}

	/**
	 * sendNotification
	 */

	private void  sendNotification (PushNotificationQueueRecord r)	throws Exception
	{
		// Age of the record in ms since it was queued. r.expires is in seconds, so with expires 30
		// a record aged 31000 ms fails the first check.
		long lenRemain = System.currentTimeMillis() - r.timeStamp;

		if ((r.expires > 0) && ((r.expires * 1000) < lenRemain))
		{
			if (log != null)
			{
				StringBuilder  sb = new StringBuilder();
				sb.append ("pn: apn: connection.").append (tid);
				sb.append (": idMsg=").append (r.idMessage);
				sb.append (": error: expired-1");
				sb.append (" at ").append (StrDate.dateSimple());
				log.filewriteln(sb.toString());
			}

			if (mgr != null)
			{
				if (mgr.logEvent != null)  mgr.doWriteEventLog (r.recordDevice, "Sending Failed: Expired", r);
			}
			return;
		}

		// This limit applies to every record: with the default 3000, a record that has waited 3500
		// ms is dropped even without an expiry. Dropped records return normally, are not counted,
		// and leave the socket active.
		if ((ar.lenAllowedRemainInQueue > 0) && (ar.lenAllowedRemainInQueue < lenRemain))
		{
			if (log != null)
			{
				StringBuilder  sb = new StringBuilder();
				sb.append ("pn: apn: connection.").append (tid);
				sb.append (": idMsg=").append (r.idMessage);
				sb.append (": error: expired-2");
				sb.append (" at ").append (StrDate.dateSimple());
				log.filewriteln(sb.toString());
			}

			if (mgr != null)
			{
				if (mgr.logEvent != null)  mgr.doWriteEventLog (r.recordDevice, "Sending Failed: Expired", r);
			}
			return;
		}

		byte[] bData = null;

		try {
			// A compose failure only skips this record. Returning instead of throwing keeps run
			// from treating the connection as broken.
			bData = ApnFrame.compose(ar, r);
		}
		catch (Exception e)
		{
			if (log != null)
			{
				StringBuilder  sb = new StringBuilder();
				sb.append ("pn: apn: connection.").append (tid);
				sb.append (": idMsg=").append (r.idMessage);
				sb.append (": error: compose: exception=").append (e.toString());
				sb.append (" at ").append (StrDate.dateSimple());
				log.filewriteln(sb.toString());
			}

			if (mgr != null)
			{
				if (mgr.logEvent != null)  mgr.doWriteEventLog (r.recordDevice, "Sending Failed: Compose Error: " + e.toString(), r);
			}

			return;
		}

		try {

			if (bData != null)
			{
				outp.write(bData);

				outp.flush();

				if (log != null)
				{
					StringBuilder  sb = new StringBuilder();
					sb.append ("pn: apn: connection.").append (tid);
					sb.append (": idMsg=").append (r.idMessage);
					sb.append (": sent");
					sb.append (" at ").append (StrDate.dateSimple());

					if (ar.flagLogDumpMessage)
					{
						sb.append ("\r\n================================================================================\r\n");
						sb.append (new String(bData));
						sb.append ("\r\n================================================================================\r\n");
					}

					log.filewriteln(sb.toString());
				}

				if (mgr != null)
				{
					if (mgr.logEvent != null)  mgr.doWriteEventLog (r.recordDevice, "Sent Message : mid=" + r.idMessage, r);
				}
			}
		}
		catch (Exception e)
		{
			// Only socket and TLS errors requeue the record, at most three times: a cntRetry of 0,
			// 1 or 2 is requeued, but 3 is not. The requeued record keeps its timeStamp, so the
			// age checks still apply on the retry.
			if ((e instanceof SocketException) || (e instanceof SSLException))
			{
				if (r.cntRetry < 3)
				{
					  r.cntRetry++;

			  		  queue.offer(r);
				}
			}

			synchronized (this)
			{
				flagActiveSocket = false;
			}

			// Socket and TLS errors are not logged here; the closeSocket call during reopening
			// logs the close instead.
			if (   (log != null)
				&& !(e instanceof SocketException)
				&& !(e instanceof SSLException)
				)
			{
				StringBuilder  sb = new StringBuilder();
				sb.append ("pn: apn: connection.").append (tid);
				sb.append (": idMsg=").append (r.idMessage);
				sb.append (": error: send: exception=").append (e.toString());
				sb.append (" at ").append (StrDate.dateSimple());
				log.filewriteln(sb.toString());
			}

			if (mgr != null)
			{
				if (mgr.logEvent != null)  mgr.doWriteEventLog (r.recordDevice, "Sending Failed: Sending Error: " + e.toString(), r);
			}

			// Rethrowing lets run see the failure and start a reconnect.
			throw e;
		}

		// Counters move only after a successful write and flush.
		synchronized (ar)
		{
			ar.cntMessage += 1;
		}

		synchronized (this)
		{
			cntMessage += 1;
		}
	}
	//---------------------------------------------------------------- runnable
   /**
	* run
	*/

	public  void  run ()
	{
		PushNotificationQueueRecord r = null;

		while (isRunning())
		{
			try {
				// Blocks until a record arrives or toDie interrupts the thread.
				r = (PushNotificationQueueRecord)queue.take();

				if (isRunning())
				{
				 sendNotification (r);
				}
			}
			catch (Throwable e)
			{
				if (isRunning() == false)  break;

				boolean flagActive = (false);

				synchronized (this)
				{
					flagActive = this.flagActiveSocket;
				}

				//  socket still active: keep polling the queue
				if (flagActive == false)
				{
					try {
						// On success the loop continues with the next record, including any record
						// that was just requeued.
						reOpenSocket();

						continue;
					}
					catch (Exception ew)
					{
						// Reconnecting gave up, so this stops the response monitor and this
						// thread; close below still runs after the break.
						toDie();

						break;
					}
				}
			}
		}

		close();
	}
}
