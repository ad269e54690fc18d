/*
 * Connects once to an application's APN feedback service and reads fixed-size records naming
 * device tokens. When a device record has not been updated since the reported time, it is removed
 * from the manager. The static flagRunning is set by ApnFeedbackTimerTask.startFeedbackMonitor
 * under the class lock and cleared in close, so only one monitor runs at a time across all
 * instances. The thread stops on end of stream, on a read error, or after lenFeedbackTimeout ms
 * without data.
 */
package com.galvetix.notification.plugins.service.apn;

import com.galvetix.common.Logging;
import com.galvetix.notification.PushNotificationDeviceRecord;
import com.galvetix.notification.PushNotificationManager;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrUtil;

import java.io.InputStream;
import java.net.SocketTimeoutException;

public class ApnFeedbackMonitor extends ApnConnectionBase
{
	/**
	 * Read and written only under the ApnFeedbackMonitor class lock.
	 */
	protected static boolean  flagRunning = false;

	private InputStream  inp = null ;

	private Logging  log = null;

	//---------------------------------------------------------------- Connect

	/**
	 * Constructor
	 */

	public ApnFeedbackMonitor (ApnApplicationRecord ar, PushNotificationManager mgr, Logging log) throws Exception
	{
		this.ar = ar;
		this.mgr = mgr;
		this.log = log;

		openSocket () ;

		if (log != null)
		{
			StringBuilder  sb = new StringBuilder();
			sb.append ("pn: apn: idApp=").append (ar.idApp);
			sb.append (": feedback.").append (tid);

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
				sb.append(" (Unknown)");
			}

			log.filewriteln(sb.toString());
		}
	}

	//---------------------------------------------------------------- Close

	/**
	 * Open Socket
	 */

	private void  openSocket () throws Exception
	{
		  // The feedback port is the gateway port plus one: 2195 gives 2196, the value of
		  // PORT_FEEDBACK.
		  super.openSocket(ar.portRemote + 1);

		  inp = socket.getInputStream();
	}

	/**
	 * Abnormal Close
	 */

	private void  close ()
	{
		// Clearing the flag lets the next timer run start a new monitor.
		synchronized (ApnFeedbackMonitor.class)
		{
			flagRunning = false ;
		}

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
			sb.append ("pn: apn: feedback.").append (tid);
			sb.append (": close: Local=").append (szAddrPortLocal);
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
			
			log.filewriteln(sb.toString());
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

	//---------------------------------------------------------------- runnable
	/**
	* run
	*/

	public void  run ()
	{
		final int LEN_BUFFER = ApnFrame.SIZE_FEEDBACK_TUPLE * 10;			//  room for 10 feedback records of 38 bytes

		byte[] buffer = new byte [LEN_BUFFER];

		long h1;

		int  iTokenLen = 0;
		// idx is the next unparsed byte and lenRead is the number of bytes held. A partial tuple
		// at the end stays in the buffer until the next read completes it.
		int  idx = 0, lenBuf = 0, lenRead = 0 ;

		long dTimestamp;

		String  szDeviceToken;

		byte[] token;

		long freq = ar.lenFeedbackTimeout;  // Inactivity Timeout

		// Each read blocks for at most SO_TIMEOUT (lenSoTimeout, 30000 by default). The deadline
		// moves forward on every read that returns data, so with the defaults the monitor exits
		// after about 60 s of silence, which is two or three timeouts.
		long timeEnd = freq + System.currentTimeMillis();

lbPolling:
		while (isRunning())
		{
			try {
				lenBuf = inp.read (buffer, lenRead, LEN_BUFFER - lenRead);

				if (isRunning() == false)  break lbPolling;

				if (lenBuf > 0)
				{
					timeEnd = freq + System.currentTimeMillis();

					lenRead += lenBuf;

lbBuf:
					while ((lenRead - idx) >= ApnFrame.SIZE_FEEDBACK_TUPLE)
					{
						// A four-byte big-endian count of seconds; multiplying by 1000 gives
						// milliseconds, so bytes 00 00 00 0A yield 10000.
						h1 = buffer[idx++] << 24
						   | (buffer[idx++] & 0xff) << 16
						   | (buffer[idx++] & 0xff) << 8
						   | (buffer[idx++] & 0xff);

						dTimestamp = (h1 * 1000);

						// A two-byte big-endian token length.
						h1 = buffer[idx++] << 8
						   | (buffer[idx++] & 0xff);

						iTokenLen  = (int)h1;

						if (iTokenLen != ApnFrame.SIZE_DEVICE_TOKEN)
						{
							if (log != null)
							{
								StringBuilder  sb = new StringBuilder();
								sb.append ("pn: apn: feedback.").append (tid);
								sb.append (": error: Invalid Device Token Size: ").append (iTokenLen);
								log.filewriteln(sb.toString());
							}
							//  skip the 32 token bytes of this record and keep parsing
							idx += ApnFrame.SIZE_DEVICE_TOKEN;
							continue lbBuf;
						}

						token = new byte [iTokenLen];

						System.arraycopy (buffer, idx, token, 0, iTokenLen);
						idx += iTokenLen;

						szDeviceToken = StrUtil.bytes2String(token);

						if (log != null)
						{
							StringBuilder  sb = new StringBuilder();
							sb.append ("\r\n").append ("pn: apn: feedback.").append (tid);
							sb.append (": Remove: DeviceToken = ").append (szDeviceToken);
							sb.append ("  TimeStamp=").append (StrDate.dateSimple(dTimestamp));
							log.filewriteln(sb.toString());
						}

						if (mgr != null)
						{
							PushNotificationDeviceRecord  r = null;

							r = mgr.getDeviceRecord ((byte) 1 , szDeviceToken);		//  1: APN device

							if (r != null)
							{
								if (log != null)
								{
									StringBuilder  sb = new StringBuilder();
									sb.append ("pn: apn: feedback.").append (tid);
									sb.append (": Remove: DeviceToken = ").append (szDeviceToken);
									sb.append ("  UpdateTime=").append (StrDate.dateSimple(r.timeUpdate));
									log.filewriteln(sb.toString());
								}

								if (mgr.logEvent != null)
								{
									StringBuilder sb = new StringBuilder();
									sb.append ("APN Feedback: UpdateTime=").append (StrDate.dateSimple(r.timeUpdate));

									mgr.doWriteEventLog (r, sb.toString(), null);
								}

								// A device whose record was updated after the reported time is
								// kept.
								if (r.timeUpdate < dTimestamp)
								{
									mgr.removeDeviceRecord ((byte) 1 , szDeviceToken);

									if (mgr.logEvent != null)
									{
										mgr.doWriteEventLog (r, "Removed the record", null);
									}
								}
							}
						}
					}

					// Tuples are consumed whole and the buffer holds exactly ten of them, so when
					// it fills, idx equals lenRead and both rewind to reuse the buffer from the
					// start.
					if (lenRead == LEN_BUFFER)
					{
						idx = 0;
						lenRead = 0;
					}
				}
				else if (lenBuf < 0)
				{
					if (log != null)
					{
						StringBuilder  sb = new StringBuilder();
						sb.append ("pn: apn: feedback.").append (tid);
						sb.append (": APN gateway closed the feedback connection");
						log.filewriteln(sb.toString());
					}
					break lbPolling;
				}
			}
			catch (SocketTimeoutException e)
			{
				// A timeout ends the loop only once the inactivity deadline has passed.
				if (System.currentTimeMillis() > timeEnd)  break lbPolling;
			}
			catch (Exception e)
			{
				// When the thread is stopping, continue goes to the loop test, which then exits.
				if (isRunning() == false)  continue lbPolling;

				if (log != null)
				{
					StringBuilder  sb = new StringBuilder();
					sb.append ("pn: apn: feedback.").append (tid);
					sb.append (": read: exception=").append (e.toString());
					log.filewriteln(sb.toString());
				}

				break lbPolling;
			}
		}

		// close runs however the loop ended, so the static flag is always cleared.
		close();
	}
}
