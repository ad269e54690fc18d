package com.galvetix.pager.handler;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;
import com.galvetix.common.buffer.BufferIndex;
import com.galvetix.common.buffer.BufferReaderEventHandler;
import com.galvetix.common.buffer.BufferResult;
import com.galvetix.common.buffer.ByteBufferReader;
import com.galvetix.common.buffer.TimeoutInputStream;
import com.galvetix.pager.PagerException;
import com.galvetix.pager.PagerResult;
import com.galvetix.pager.protocols.tap.TapCommon;
import com.galvetix.pager.protocols.tap.TapMessage;
import com.galvetix.pager.protocols.tap.TapTask;
import com.galvetix.str.AsciiCodeUtil;

import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * TAP (Telocator Alphanumeric Protocol) engine: the handler thread connects to the paging terminal
 * through the subclass (connectImple), logs on (ESC PG1 password CR, answered by ACK and the
 * go-ahead ESC [p), then sends each queued message as a block (STX id CR text CR ETX checksum CR)
 * and reads the reply: ACK accepted, NAK resend, RS rejected, ESC EOT disconnected. Logoff sends
 * EOT CR.
 *
 * Settings: pager.tap.password, pager.tap.response.timeout (ms), pager.tap.retry,
 * pager.tap.reconnect.interval (ms), pager.tap.monitor.recvbuffer.
 */
public abstract class TapHandlerBase extends PagerHandlerBase implements BufferReaderEventHandler
{
	static final byte STX = 0x02, ETX = 0x03, EOT = 0x04, ACK = 0x06, NAK = 0x15, RS = 0x1e, ESC = 0x1b, CR = 0x0d;

	public static final int TAP_PHASE_DISCONNECTED = 0;
	public static final int TAP_PHASE_CONNECTED = 1;
	public static final int TAP_PHASE_LOGON = 2;
	public static final int TAP_PHASE_READY = 3;
	public static final int TAP_PHASE_SENDING = 4;
	public static final int TAP_PHASE_LOGOFF = 5;
	public static final int TAP_PHASE_CLOSED = 15;

	protected Logging log = null;
	protected String prefixlog = "TAP-Handler: ";
	protected boolean flagLogDebug = false;
	protected boolean flagMonitorRecvBuffer = false;

	protected OutputStream outp = null;
	protected TimeoutInputStream inp = null;
	protected ByteBufferReader reader = null;
	protected volatile boolean bClosedStream = true;

	protected volatile int phase = TAP_PHASE_DISCONNECTED;
	protected LinkedBlockingQueue<TapTask> queueTask = new LinkedBlockingQueue<TapTask>();
	protected long cntSent = 0;
	protected long cntFailed = 0;

	String password = "";
	long timeoutResponse = 10 * 1000;
	int cntRetry = 3;
	long intervalReconnect = 5 * 1000;

	abstract void init (String dest, String option, Envrnmt env) throws Exception;
	abstract void connectImple () throws Exception;
	abstract void disconnectImple () throws Exception;
	abstract String getConnectInfo ();
	public abstract boolean isClosed ();

	@Override
	public void init (final String dest, final String option, final Envrnmt env, Logging logSystem, boolean flagDebug) throws Exception
	{
		log = logSystem;
		flagLogDebug = flagDebug && log != null;
		password = env.getStr("pager.tap.password", password);
		timeoutResponse = env.getLong("pager.tap.response.timeout", timeoutResponse);
		cntRetry = env.getInt("pager.tap.retry", cntRetry);
		intervalReconnect = env.getLong("pager.tap.reconnect.interval", intervalReconnect);
		flagMonitorRecvBuffer = env.getFlag("pager.tap.monitor.recvbuffer", flagMonitorRecvBuffer);
		init(dest, option, env);
	}

	public String getTapPhasePhrase ()
	{
		switch (phase) {
		case TAP_PHASE_DISCONNECTED:	return "Disconnected";
		case TAP_PHASE_CONNECTED:		return "Connected";
		case TAP_PHASE_LOGON:			return "Logging-on";
		case TAP_PHASE_READY:			return "Ready";
		case TAP_PHASE_SENDING:			return "Sending";
		case TAP_PHASE_LOGOFF:			return "Logging-off";
		case TAP_PHASE_CLOSED:			return "Closed";
		default:						return "Unknown(" + phase + ")";
		}
	}

	void logln (String s)
	{
		if (log != null) log.filewriteln(prefixlog + s);
	}

	//////// sending (callers' side)

	@Override
	public PagerResult doSendMessage (String pagerId, String msg, long timeoutInMsec) throws Exception
	{
		return doSendMessage(pagerId, TapCommon.toByte(msg), timeoutInMsec);
	}

	@Override
	public PagerResult doSendMessage (String pagerId, byte[] msg, long timeoutInMsec) throws Exception
	{
		if (phase == TAP_PHASE_CLOSED) {
			throw new PagerException("TAP handler is closed");
		}
		TapMessage task = new TapMessage(TapCommon.makeMessageBlock(pagerId, msg));
		task.result.timeQueued = System.currentTimeMillis();
		synchronized (task) {
			queueTask.offer(task);
			long end = System.currentTimeMillis() + timeoutInMsec;
			while (task.result.code < 0) {
				long t = end - System.currentTimeMillis();
				if (t <= 0) break;
				task.wait(t);
			}
			if (task.result.code < 0) {
				// the thread drops it when it comes to it
				task.result.code = PagerResult.RESULT_INTERNAL_CONNECTION_TIMEOUT;
				task.result.resultphrase = "Timeout";
			}
		}
		return task.result;
	}

	/** Writes raw bytes to the terminal (management "sendraw"). */
	public synchronized void doSendTapData (byte[] data) throws Exception
	{
		if (bClosedStream || outp == null) {
			throw new PagerException("Not connected");
		}
		outp.write(data);
		outp.flush();
		if (flagLogDebug) logln("sent: " + AsciiCodeUtil.toString(data));
	}

	/** Drops what the terminal sent and nobody read; returns the number of bytes dropped. */
	public int clearStermBuffer () throws Exception
	{
		return (inp != null ? inp.clear() : 0);
	}

	/** What the terminal sent and nobody read, or null. */
	public byte[] dumpStermBuffer ()
	{
		return (inp != null ? inp.dump() : null);
	}

	//////// connection

	public synchronized void connect () throws Exception
	{
		connectImple();
		phase = TAP_PHASE_CONNECTED;
		logln("connected: " + getConnectInfo());
	}

	public synchronized void disconnect (String reason)
	{
		try {
			disconnectImple();
		} catch (Exception ign) {
		}
		if (phase != TAP_PHASE_CLOSED) phase = TAP_PHASE_DISCONNECTED;
		logln("disconnected: " + reason);
	}

	public void reconnect (long waitMsec) throws Exception
	{
		disconnect("reconnect");
		Thread.sleep(waitMsec);
		connect();
		tapLogon(true);
	}

	/** The next CR-terminated record from the terminal, or throws on timeout / end of stream. */
	byte[] readRecord (long timeout) throws Exception
	{
		BufferResult r = reader.readUntil(CR, timeout);
		if (r == null) {
			throw new PagerException("Connection closed by the terminal");
		}
		byte[] b = new byte[r.idxEnd - r.idxBegin];
		System.arraycopy(r.buf, r.idxBegin, b, 0, b.length);
		if (flagLogDebug) logln("recv: " + AsciiCodeUtil.toString(b));
		return b;
	}

	static int indexOf (byte[] b, byte c)
	{
		for (int i = 0; i < b.length; i++) if (b[i] == c) return i;
		return -1;
	}

	static boolean isEscEot (byte[] b)
	{
		int i = indexOf(b, ESC);
		return i >= 0 && i + 1 < b.length && b[i + 1] == EOT;
	}

	/** Logs on (ESC PG1 password CR); force logs on again when already logged on. */
	public synchronized void tapLogon (boolean force) throws Exception
	{
		if (phase == TAP_PHASE_READY && !force) return;
		if (bClosedStream) connect();
		phase = TAP_PHASE_LOGON;
		byte[] logon = ("\u001bPG1" + password + "\r").getBytes();
		boolean accepted = false;
		for (int i = 0; i <= cntRetry && !accepted; i++) {
			doSendTapData(logon);
			for (;;) {
				byte[] rec = readRecord(timeoutResponse);
				if (isEscEot(rec)) {
					disconnect("logon refused");
					throw new PagerException("TAP: logon refused");
				}
				if (indexOf(rec, NAK) >= 0) break;	// try again
				if (indexOf(rec, ACK) >= 0) { accepted = true; break; }
			}
		}
		if (!accepted) {
			disconnect("logon failed");
			throw new PagerException("TAP: logon failed");
		}
		// wait for the message go-ahead ESC [p
		for (;;) {
			byte[] rec = readRecord(timeoutResponse);
			int i = indexOf(rec, ESC);
			if (i >= 0 && i + 2 < rec.length && rec[i + 1] == '[' && rec[i + 2] == 'p') break;
			if (isEscEot(rec)) {
				disconnect("logon refused");
				throw new PagerException("TAP: logon refused");
			}
		}
		phase = TAP_PHASE_READY;
		logln("logged on");
	}

	/** Logs off (EOT CR) and disconnects; force also when not logged on. */
	public synchronized void tapLogoff (boolean force) throws Exception
	{
		if (phase != TAP_PHASE_READY && !force) return;
		if (!bClosedStream) {
			phase = TAP_PHASE_LOGOFF;
			try {
				doSendTapData(new byte[] {EOT, CR});
				for (int i = 0; i < 4; i++) {
					if (isEscEot(readRecord(timeoutResponse))) break;
				}
			} catch (Exception e) {
				logln("logoff: " + e.toString());
			}
		}
		disconnect("logoff");
	}

	/** Sends one block and reads the reply; returns the result code. */
	synchronized short sendBlock (TapMessage task) throws Exception
	{
		phase = TAP_PHASE_SENDING;
		try {
			for (int i = 0; i <= cntRetry; i++) {
				if (i > 0) task.result.cntRetry = i;
				task.result.timeSentMsg = System.currentTimeMillis();
				doSendTapData(task.data);
				for (;;) {
					byte[] rec = readRecord(timeoutResponse);
					task.result.timeRecvRes = System.currentTimeMillis();
					if (isEscEot(rec)) {
						disconnect("disconnected by the terminal");
						task.result.resultphrase = "Disconnected by the terminal";
						return PagerResult.RESULT_INTERNAL_CONNECTION_ERROR;
					}
					if (indexOf(rec, ACK) >= 0) {
						task.result.resultphrase = "Accepted";
						return PagerResult.RESULT_SUCCEEDED;
					}
					if (indexOf(rec, RS) >= 0) {
						task.result.resultphrase = "Rejected";
						return PagerResult.RESULT_TEMP_NOT_DELIVER;
					}
					if (indexOf(rec, NAK) >= 0) break;	// resend
					// other lines (e.g. "211 Page(s) Sent") are information only
				}
			}
			task.result.resultphrase = "Checksum error";
			return PagerResult.RESULT_CHECKSUM_ERROR;
		} finally {
			if (phase == TAP_PHASE_SENDING) phase = TAP_PHASE_READY;
		}
	}

	//////// thread

	@Override
	public void runImple ()
	{
		while (isRunning()) {
			TapTask t = null;
			try {
				t = queueTask.poll(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			if (!(t instanceof TapMessage)) continue;
			TapMessage task = (TapMessage) t;
			short code;
			try {
				if (phase == TAP_PHASE_READY && isClosed()) disconnect("connection closed");
				if (phase != TAP_PHASE_READY || isClosed()) {
					tapLogon(false);
				}
				// a caller that timed out was told so: drop its message
				synchronized (task) {
					if (task.result.code >= 0) continue;
				}
				code = sendBlock(task);
			} catch (Exception e) {
				logln("send: " + e.toString());
				task.result.resultphrase = e.getMessage();
				code = (phase == TAP_PHASE_READY ? PagerResult.RESULT_TIMEOUT : PagerResult.RESULT_INTERNAL_CONNECTION_ERROR);
				disconnect("error");
			}
			synchronized (this) {
				if (code == PagerResult.RESULT_SUCCEEDED) cntSent++; else cntFailed++;
			}
			synchronized (task) {
				if (task.result.code < 0) task.result.code = code;
				task.notifyAll();
			}
		}
	}

	@Override
	public void close ()
	{
		try {
			tapLogoff(false);
		} catch (Exception ign) {
		}
		disconnect("close");
		phase = TAP_PHASE_CLOSED;
		toDie();
		interrupt();
	}

	//////// BufferReaderEventHandler (pager.tap.monitor.recvbuffer)

	@Override
	public void eventReceived (BufferIndex bi)
	{
		if (flagLogDebug) logln("recv-buffer: " + AsciiCodeUtil.toString(bi.buf, bi.idxRead, bi.idxWrite - bi.idxRead));
	}

	@Override
	public void eventException (Exception e)
	{
		logln("recv-buffer: " + e.toString());
	}
}
