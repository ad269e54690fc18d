/*
 * Reads error responses from a connection handler's input stream on its own thread and logs the
 * status and notification id of each one. Each loop polls the handler's flagActiveSocket under the
 * handler's lock. It then reads into a six-byte buffer, collecting partial reads until a full
 * response arrives. On end of stream or a non-timeout read error, it clears flagActiveSocket and
 * interrupts the handler thread.
 */
package com.galvetix.notification.plugins.service.apn;

import com.galvetix.common.Logging;
import com.galvetix.str.StrDate;
import com.galvetix.thread.ThreadCommon;

import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * <p>Title: ApnResponseMonitor</p>
 * <p>Description: APN data monitor</p>
 */
public class ApnResponseMonitor extends ThreadCommon
{
	/**
	 * variable
	 */
	private ApnConnectionHandler handler = null;
	private Logging log = null;

	/**
	 * response monitor thread constructor
	 * @param handler
	 * @param log
	 * @throws Exception
	 */
	public ApnResponseMonitor(ApnConnectionHandler handler, Logging log)
		throws Exception
	{
		/**
		 * variable copy
		 */
		this.handler = handler;
		this.log     = log;

		/**
		 * log out
		 */
		if (log != null)
		{
			log.filewriteln(
				"pn: apn: idApp=" + handler.ar.idApp +
				": connection." + handler.tid +
				": monitor." + this.tid + ": start"
			);
		}
	}

	/*
	 * kill thread
	 */
	public void toDie()
	{
		super.toDie();
		// The interrupt wakes the loop from the one-second sleep so it can see the stop request.
		try { this.interrupt(); } catch (Throwable t) {}
	}

	/**
	 * run method
	 */
	public void run()
	{
		// pos survives loop iterations, so a response split across reads is assembled in place.
		int read = 0;
		int pos  = 0;
		byte buf[] = new byte[ApnFrame.SIZE_ERROR_RESPONSE];

		/**
		 * receive loop
		 */
		while (this.isRunning())
		{
			try
			{
				/**
				 * ready check
				 */
				boolean flagReady = false;
				// flagActiveSocket is shared with the handler thread, so it is read under the
				// handler's monitor.
				synchronized (handler) { if (handler.flagActiveSocket) flagReady = true; }
				if (flagReady == false) {
					Thread.sleep(1000);
					continue;
				}

				/**
				 * receive data
				 */
				read = handler.inp.read(buf, pos, ApnFrame.SIZE_ERROR_RESPONSE-pos);

				/**
				 * running check
				 */
				if (isRunning() == false) continue;

				/**
				 * read > 0
				 */
				if (read > 0)
				{
					/**
					 * add data position
					 */
					pos += read;
					// Example: reads of 4 and then 2 bytes bring pos to 6, and the response is
					// decoded.
					if (pos == ApnFrame.SIZE_ERROR_RESPONSE)
					{
						pos = 0;

						/**
						 * frame data check
						 */
						int command = (int) buf[0];
						// Responses with any other command byte are dropped and the buffer is
						// reused.
						if (command == ApnFrame.COMMAND_ERROR_RESPONSE)
						{
							/**
							 * get frame data
							 */
							long id = (long) ((buf[2] << 24) | ((buf[3] & 0xff) << 16) | ((buf[4] & 0xff) << 8) | (buf[5] & 0xff));
							// The status is masked to 0..255; for example, ERROR_UNKNOWN logs as
							// 255, not -1.
							int status = buf[1] & 0xff; // status code is UNSIGNED 1bytes
							if (log != null)
							{
								log.filewriteln(
									"pn: apn: error-response: idMsg=" + id +
									" status-code=" + status +
									" at " + StrDate.dateSimple()
								);
							}
						}
					}
					continue;
				}

				/**
				 * it is disconnect
				 */
				if (read < 0)
				{
					// A negative read means end of stream.
					if (log != null) {
						log.filewriteln(
							"pn: apn: connection." + handler.tid +
							": APN gateway closed the connection" +
							" at " + StrDate.dateSimple()
						);
					}
					synchronized(handler) { handler.flagActiveSocket = false; }
					// Interrupting the handler lets it notice the inactive socket.
					try { handler.interrupt(); } catch (Throwable t2) {}
				}
			}

			/**
			 * exception check
			 */
			catch(SocketTimeoutException e)
			{
				// A read timeout only loops back; pos is kept, so a partial response continues.
				continue;
			}
			catch(Exception e)
			{
				/**
				 * check it is time out or not
				 */
				if (e instanceof SocketException)
				{
					String message = e.getMessage();
					// A socket exception with this exact message is treated like a timeout.
					if (message != null && message.equals("Connection timed out")) {
						continue;
					}
				}

				/**
				 * running check
				 */
				if (this.isRunning() == false)
				{
				}
				else
				{
					// Errors are logged and the socket marked inactive only while running; during
					// shutdown they are ignored.
					if (log != null)
					{
						log.filewriteln(
							"pn: apn: connection." + handler.tid +
							": read: exception=" + e.toString() +
							" at " + StrDate.dateSimple()
						);
					}
					synchronized(handler) { handler.flagActiveSocket = false; }
					try { handler.interrupt(); } catch (Throwable t) {}
				}
			}
		}
	}
}

/* end of file */
