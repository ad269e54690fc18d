/*
 * Sends push notifications over persistent gateway connections. init reads the numbered
 * pn.apn.app.N properties and, for each application, builds a ring of started ApnConnectionHandler
 * threads linked through connNext, then stores it in tblApplication under its lowercased id.
 * sendNotification checks the token and payload size; getAvailableHandler then picks a handler
 * round-robin or by shortest queue, and the message is queued on it. closeConnections sets the
 * closing flag, tells running handlers to die and breaks every ring. init must run first, because
 * tblApplication stays null until then.
 */
package com.galvetix.notification.plugins.service;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.transport.tls.TlsSocketUtil;
import com.galvetix.notification.PushNotificationManager;
import com.galvetix.notification.PushNotificationQueueRecord;
import com.galvetix.notification.PushNotificationServicePlugin;
import com.galvetix.notification.plugins.service.apn.ApnApplicationRecord;
import com.galvetix.notification.plugins.service.apn.ApnConnectionHandler;
import com.galvetix.notification.plugins.service.apn.ApnFeedbackTimerTask;
import com.galvetix.notification.plugins.service.apn.ApnFrame;
import com.galvetix.secure.KeyStoreUtil;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

//=====================================================================================
public class Apn implements PushNotificationServicePlugin {

	final static String PLUGIN_VERSION = "1";
	/**
	 * Used when an application gives no valid connection.noc value.
	 */
	final static int DEFAULT_NUMBER_CONNECTION = 10;

	private byte idService = 1;
	/**
	 * Keys are the trimmed, lowercased application ids and values are ApnApplicationRecord. Only
	 * openConnections fills it, and only closeConnections empties it.
	 */
	private HashMap tblApplication = null;
	PushNotificationManager mgr = null;

	private Logging log = null;
	/**
	 * true means round-robin over active handlers; false means the active handler with the
	 * shortest queue is picked. pn.apn.algorithm.simple can override it.
	 */
	private boolean flagSimpleAlgorithm = true;

	/**
	 * Set once by closeConnections. The public methods read it under the same monitor, so none of
	 * them touch the table after it has been cleared.
	 */
	private boolean bInClose = false;

//--------------------------------------------------------------------------------------
// initialize
//--------------------------------------------------------------------------------------
public void init(byte idService, Properties prop, PushNotificationManager mgr) throws Exception {

	this.idService = idService;
	this.mgr = mgr;

/* --- logging ---------------------- */
	boolean flagLogStart = StrUtil.detectFlag((String)prop.get("pn.apn.log"), false);
	// Logging is on only when pn.apn.log is true and the shared listener has a log. Otherwise log
	// stays null, and each later write is skipped by its null check.
	if (flagLogStart) {
		this.log = SIPsvListener.listener.log;
		if (this.log!=null) {
			this.log.filewriteln("pn: apn: start: "
		 		+ " version=" + PLUGIN_VERSION
		 		);
		}
	}
/* ---------------------------------- */

/* --- algorithm ---------------------- */
	this.flagSimpleAlgorithm = StrUtil.detectFlag((String)prop.get("pn.apn.algorithm.simple"), this.flagSimpleAlgorithm);
/* ---------------------------------- */

	this.openConnections(prop);
}

//--------------------------------------------------------------------------------------
// serviceID
//--------------------------------------------------------------------------------------
public byte getServiceID() {
	return (this.idService);
}

//--------------------------------------------------------------------------------------
// check
//--------------------------------------------------------------------------------------
public boolean checkApplicationID(String idAppPlugin) {
	// Keys were lowercased and trimmed when stored, so an id in another case or with surrounding
	// spaces gives false.
	return (this.tblApplication.containsKey(idAppPlugin));
}

//--------------------------------------------------------------------------------------
// open connection
//--------------------------------------------------------------------------------------
private void openConnections(Properties prop) throws Exception {

	// Wraps the properties for the keystore path and password lookups made during TLS setup.
	Envrnmt env = new Envrnmt(prop);
	this.tblApplication = new HashMap();

	ApnApplicationRecord app = null;
	ApnConnectionHandler connIndex = null;
	ApnConnectionHandler connCurrent = null;
	StringBuilder sb = null;

	int apncnt = 1;
	String prename = "pn.apn.app.";
	String idApp = null;

	// Reads pn.apn.app.1, .2 and so on, stopping at the first index without an appid; with only
	// app.1 and app.3 set, only app.1 is read.
	while ((idApp = (String)prop.get((prename + apncnt) + ".appid")) != null) {
		app = new ApnApplicationRecord();

		app.idApp = idApp.toLowerCase().trim();
		int noc = DEFAULT_NUMBER_CONNECTION;
		String val = null;
		String pre = prename + apncnt;

		// Each optional setting below keeps the record's default when it is absent or fails to
		// parse, because parse errors are caught and ignored. Here a value of 0 or less becomes 1,
		// and a non-number keeps 10.
		if ((val = (String)prop.get(pre + ".connection.noc")) != null) {
			try { 
				noc = Integer.parseInt(val.trim()); 
				if (noc<=0) { noc = 1; }
			} catch(Exception e){}
		}

		if ((val = (String)prop.get(pre + ".connection.gateway")) != null) {
			val = val.trim();
			// For "host:2195" pos is 4, giving gateway "host" and port 2195. With no colon, or a
			// colon at index 0, the whole value becomes the gateway and the port keeps its
			// default.
			int pos = val.indexOf(':');
			if (pos>0) {
				app.gateway = val.substring(0, pos);
				try { app.portRemote = Integer.parseInt(val.substring(pos+1)); } catch(Exception e){}
			} else {
				app.gateway = val;
			}
		}

		if ((val = (String)prop.get(pre + ".connection.queue")) != null) {
			try { 
				app.sizeQueue = Integer.parseInt(val.trim()); 
				// A queue size of 0 or less falls back to the record's default size.
				if (app.sizeQueue<=0) { app.sizeQueue = ApnApplicationRecord.DEFAULT_SIZE_QUEUE; }
			} catch(Exception e){}
		}

		if ((val = (String)prop.get(pre + ".title")) != null) {
			app.title = val.trim();
		}

		if ((val = (String)prop.get(pre + ".button.lockey")) != null) {
			app.buttonLocKey = val.trim();
		}

		if ((val = (String)prop.get(pre + ".file.sound")) != null) {
			app.fileSound = val.trim();
		}

		if ((val = (String)prop.get(pre + ".file.image")) != null) {
			app.fileImage = val.trim();
		}

		if ((val = (String)prop.get(pre + ".expires")) != null) {
			try { app.lenExpires = Long.parseLong(val.trim()); } catch(Exception e){}
		}

		if ((val = (String)prop.get(pre + ".priority")) != null) {
			try { app.priority = Short.parseShort(val.trim()); } catch(Exception e){}
		}

		// transport: 0 = TLS, 1 = TCP
		if ((val = (String)prop.get(pre + ".socket.transport")) != null) {
			// Only the exact value "1" switches to TCP; any other value leaves the transport
			// unchanged.
			if (val.trim().equals("1")) {
				app.transport = 1;
			}
		}

		if ((val = (String)prop.get(pre + ".socket.connect.timeout")) != null) {
			try { app.timeoutConnect = Integer.parseInt(val.trim()); } catch(Exception e){}
		}

		if ((val = (String)prop.get(pre + ".socket.tos")) != null) {
			// Parsed as hexadecimal.
			app.tos = StrUtil.hex2int(val.trim());
		}

		if ((val = (String)prop.get(pre + ".socket.keepalive")) != null) {
			app.flagKeepAlive = StrUtil.detectFlag(val, true);
		}

		if ((val = (String)prop.get(pre + ".socket.nodelay")) != null) {
			app.modeNoDelay = StrUtil.detectFlag(val, false) ? 1 : 0;
		}

		if (app.transport==1) {
			// OOB-Inline is read only for TCP transport
			if ((val = (String)prop.get(pre + ".socket.oobinline")) != null) {
				app.modeOOBInline = StrUtil.detectFlag(val, false) ? 1 : 0;
			}
		}

		if ((val = (String)prop.get(pre + ".socket.reuse")) != null) {
			app.modeReuse = StrUtil.detectFlag(val, false) ? 1 : 0;
		}

		if ((val = (String)prop.get(pre + ".socket.timeout")) != null) {
			try { app.lenSoTimeout = Integer.parseInt(val.trim()); } catch(Exception e){}
		}

		if ((val = (String)prop.get(pre + ".socket.solinger")) != null) {
			try { app.lenSoLinger = Integer.parseInt(val.trim()); } catch(Exception e){}
		}

		if ((val = (String)prop.get(pre + ".socket.bufsize.send")) != null) {
			try { app.sizeSendBuffer = Integer.parseInt(val.trim()); } catch(Exception e){}
		}

		if ((val = (String)prop.get(pre + ".socket.bufsize.recv")) != null) {
			try { app.sizeRecvBuffer = Integer.parseInt(val.trim()); } catch(Exception e){}
		}

		if ((val = (String)prop.get(pre + ".allowedlen-in-queue")) != null) {
			try { app.lenAllowedRemainInQueue = Long.parseLong(val.trim()); } catch(Exception e){}
		}

		if ((val = (String)prop.get(pre + ".reopen.retryafter")) != null) {
			try { app.lenRetryAfterFail = Long.parseLong(val.trim()); } catch(Exception e){}
		}

		if ((val = (String)prop.get(pre + ".reopen.retrycnt")) != null) {
			try { app.retryIfFail = Integer.parseInt(val.trim()); } catch(Exception e){}
		}

		if ((val = (String)prop.get(pre + ".feedback.frequency")) != null) {
			try { app.frequencyFeedback = Long.parseLong(val.trim()); } catch(Exception e){}
		}

		if ((val = (String)prop.get(pre + ".feedback.firsttime")) != null) {
			val = val.trim();
			// Accepted only at exactly four characters, the form later passed to StrDate.convHHMM;
			// values of any other length are ignored.
			if (val.length()==4) {
				app.firsttimeFeedback = val;
			}
		}

		if ((val = (String)prop.get(pre + ".feedback.timeout")) != null) {
			try { app.lenFeedbackTimeout = Integer.parseInt(val.trim()); } catch(Exception e){}
		}

		if ((val = (String)prop.get(pre + ".socket.validatepeer")) != null) {
			app.flagValidatePeer = StrUtil.detectFlag(val, true);
		}

		// Thread priority for every handler of this application; it is 8 unless configured.
		int priority = 8;
		if ((val = (String)prop.get(pre + ".thread.priority")) != null) {
			try { priority = Integer.parseInt(val.trim()); } catch(Exception e){}
		}

		boolean flagLogMessage = false;
		// An application's own log.message setting wins. The global pn.apn.log.message is read
		// only when that setting is absent, and both default to false.
		if ((val = (String)prop.get(pre + ".log.message")) != null) {
			app.flagLogDumpMessage = StrUtil.detectFlag(val, flagLogMessage);
		} else {
			if ((val = (String)prop.get("pn.apn.log.message")) != null) {
				app.flagLogDumpMessage = StrUtil.detectFlag(val, flagLogMessage);
			}
		}

		// Any Throwable here is logged and swallowed, so the next application is still tried. A
		// failure before the table put leaves this application unregistered. A failure after it,
		// in certificate logging or feedback scheduling, leaves the application registered.
		try {
			if (app.transport==0) {

				sb = new StringBuilder();
				sb.append(pre).append(".keystore");
				// From here on, pre is the keystore prefix pn.apn.app.N.keystore used by the TLS
				// lookups.
				pre = sb.toString();

				// When no file is given, the default key/pn/apn/app.N.jks is written back into
				// prop. This way TlsSocketUtil and the certificate dump below both read the same
				// path.
				if (!prop.containsKey(pre + ".jks.file")) {
					sb.setLength(0);
					sb.append("key/pn/apn/app.");
					sb.append(apncnt).append(".jks");
					prop.setProperty(pre + ".jks.file", sb.toString());
				}
				app.socketfactory = TlsSocketUtil.createSocketFactory(env, pre, "pn-apn"+apncnt, app.flagValidatePeer);
				if (this.log!=null) {
					sb.setLength(0);
					sb.append("\r\npn: apn: idApp=").append(app.idApp).append(": client certificate ===================================");
					this.log.filewriteln(sb.toString());
					this.log.filewriteln(KeyStoreUtil.dumpCertificateChain(KeyStoreUtil.loadCertificate(env.getFilePath("path.work", pre + ".jks.file"), env.getPassword(pre + ".password")), "pn: apn: "));
					this.log.filewriteln("===================================");
				}
			}

			// The first handler is the ring head stored in app.connIndex. maxConnections counts
			// each started handler, so noc=3 ends with maxConnections 3.
			connIndex = new ApnConnectionHandler(app, this.mgr, this.log);
			app.connIndex = connIndex;
			connCurrent = connIndex;
			connCurrent.setPriority(priority);
			connCurrent.start();
			app.maxConnections++;

			for (int i=1; i<noc; i++) {
				connCurrent.connNext = new ApnConnectionHandler(app, this.mgr, this.log);
				connCurrent = connCurrent.connNext;
				connCurrent.setPriority(priority);
				connCurrent.start();
				app.maxConnections++;
			}

			// link the last one back to the first, making a ring
			if (noc>1) {
				connCurrent.connNext = connIndex;
			}

			this.tblApplication.put(app.idApp, app);
			if (this.log!=null) if (app.transport==0) {
				sb = new StringBuilder();
				sb.append("\r\npn: apn: idApp=").append(app.idApp).append(": server certificate ===================================");
				this.log.filewriteln(sb.toString());
				// Dumps the certificates the gateway presented to the head handler.
				this.log.filewriteln(KeyStoreUtil.dumpCertificates(app.connIndex.getPeerCertificates(), "pn: apn: "));
				this.log.filewriteln("===================================");
			}

			// feedback service
			if (app.frequencyFeedback>0) {

				// The feedback timer starts only when frequencyFeedback is positive and convHHMM
				// yields a positive time. That time minus now is the first delay and
				// frequencyFeedback the repeat period, both in milliseconds as Timer.schedule
				// takes them.
				long timeFirst = StrDate.convHHMM(app.firsttimeFeedback);
				if (timeFirst>0) {
					ApnFeedbackTimerTask task = new ApnFeedbackTimerTask(app, this.mgr, this.log);
					timeFirst -= System.currentTimeMillis();
					SIPsvListener.listener.timer.schedule(task, timeFirst, app.frequencyFeedback);
				}
			}

		} catch(Throwable t) {
			if (this.log!=null) {
				sb = new StringBuilder();
				sb.append("pn: apn: connection: error: appid=").append(app.idApp)
				  .append(" gateway=").append(app.gateway).append(" exception=").append(t.toString());
				this.log.filewriteln(sb.toString());
			}
		}

		apncnt++;
	}

	// An empty table after the loop means every application was missing or failed.
	if (this.tblApplication.size()==0) {
		if (this.log!=null) {
			this.log.filewriteln("pn: apn: connection: error: No valid application");
		}
		throw new Exception("APN-Plugin: No valid application");
	}
}

//--------------------------------------------------------------------------------------
// put Message
//--------------------------------------------------------------------------------------
public boolean sendNotification(PushNotificationQueueRecord recMessage) {

	// Checks run in this order: token length, payload size, handler availability. Each failure
	// logs, writes an event-log entry when the manager has an event log, and returns false. true
	// only means the message was queued on a handler.
	if (this.log!=null) {
		StringBuilder sb = new StringBuilder();
		sb.append("pn: apn: send: idMsg=").append(recMessage.idMessage);
		sb.append(" msg=\"").append(recMessage.message).append("\"");
		sb.append("\r\npn: apn: send: idMsg=").append(recMessage.idMessage);
		sb.append(' ').append(recMessage.recordDevice.toString());

		if (recMessage.extObject!=null) {
			sb.append("\r\npn: apn: send: idMsg=").append(recMessage.idMessage);
			sb.append(" ext: ").append(recMessage.extObject.toString());
		}
		this.log.filewriteln(sb.toString());
	}

	//check size
	int sizeDevice = recMessage.recordDevice.idDevice.length();
	if (sizeDevice != 64) {
		if (this.log!=null) {
			StringBuilder sb = new StringBuilder();
			sb.append("pn: apn: send: idMsg=").append(recMessage.idMessage)
			  .append(" error: Invalid Device Token size: size=").append(sizeDevice);
			this.log.filewriteln(sb.toString());
		}
		if ((this.mgr!=null) && (this.mgr.logEvent!=null)) {
			this.mgr.doWriteEventLog(recMessage.recordDevice, ("Sending Failed: Device Token size over: size="+sizeDevice), recMessage);
		}
		return (false);
	}

	// check payload size
	short sizeLimit = ApnFrame.MAX_PAYLOAD_SIZE;
	if ((recMessage.recordDevice!=null) && (recMessage.recordDevice.sizeMaxPayload>=0)) {
		sizeLimit = recMessage.recordDevice.sizeMaxPayload;
	}
	int size = recMessage.message.length();
	if (size>sizeLimit) {
		if (this.log!=null) {
			StringBuilder sb = new StringBuilder();
			sb.append("pn: apn: send: idMsg=").append(recMessage.idMessage)
			  .append(" error: Size over: size=").append(size);
			this.log.filewriteln(sb.toString());
		}
		if ((this.mgr!=null) && (this.mgr.logEvent!=null)) {
			this.mgr.doWriteEventLog(recMessage.recordDevice, ("Sending Failed: Paylaod size over: size="+size), recMessage);
		}
		return (false);
	}

	// get handler
	ApnConnectionHandler handler = getAvailableHandler(recMessage.recordDevice.idApp);
	if (handler==null) {
		if (this.log!=null) {
			StringBuilder sb = new StringBuilder();
			sb.append("pn: apn: send: idMsg=").append(recMessage.idMessage)
			  .append(" error: No available handler");
			this.log.filewriteln(sb.toString());
		}
		if ((this.mgr!=null) && (this.mgr.logEvent!=null)) {
			this.mgr.doWriteEventLog(recMessage.recordDevice, "Sending Failed: No available handler", recMessage);
		}
		return (false);
	}

	// put a message
	handler.queueNotification(recMessage);

	if (this.log!=null) {
		StringBuilder sb = new StringBuilder();
		sb.append("pn: apn: send: idMsg=").append(recMessage.idMessage)
		  .append(" tid=").append(handler.tid)
		  .append(": queued: q-size=").append(handler.getQueueSize());
		this.log.filewriteln(sb.toString());
	}
	return (true);
}

//--------------------------------------------------------------------------------------
// close
//--------------------------------------------------------------------------------------
public void close() {

	// Marks the handlers to die and unlinks them; it does not wait for them to finish.
	this.closeConnections();
	if (this.log!=null) {
		this.log.filewriteln("pn: apn: close");
	}
}

//--------------------------------------------------------------------------------------
// get an available handler
//--------------------------------------------------------------------------------------
private ApnConnectionHandler getAvailableHandler(String idApp) {

	// Returns null once closing has begun, so sendNotification reports that no handler is
	// available.
	synchronized (this) {
		if (this.bInClose) { return (null); }
	}

	ApnApplicationRecord app = (ApnApplicationRecord)this.tblApplication.get(idApp);
	if (app==null) { return (null); }

	// Moves from the ring head past inactive handlers, taking at most maxConnections steps. In a
	// ring of 3 with A inactive and B active, it stops at B with max 2. With none active, max
	// reaches 0 after a full circle and flagAllSuspend is set. A lone handler has no next link, so
	// max stays 1 and it is used even when inactive.
	int max = app.maxConnections;
	boolean flagAllSuspend = false;
	ApnConnectionHandler connIndex = app.connIndex;
	while ((!connIndex.isActive()) && (connIndex.connNext!=null) && (max>0)) {
		connIndex = connIndex.connNext;
		max--;
	}
	if (max==0) {
		flagAllSuspend = true;
		if (this.log!=null) {
			StringBuilder sb = new StringBuilder();
			sb.append("pn: apn: connection: error: appid=").append(app.idApp)
			  .append(" gateway=").append(app.gateway).append(" error: all connections are inactive");
			this.log.filewriteln(sb.toString());
		}
		max = app.maxConnections;
	}
	int cntMessageQueue = 0;

	// Round-robin: return the handler found and move the head to its successor, so the next call
	// starts one step further on. If all handlers were inactive, max was reset and the head
	// handler is returned anyway.
	if (this.flagSimpleAlgorithm) {
		if (max>0) {
			if (connIndex.connNext!=null) {
				app.connIndex = connIndex.connNext;
			}
			return (connIndex);
		}
	}

	// Shortest-queue search over the rest of the ring, ending at the head. Starting at B with max
	// 2, it visits C and then A, skipping only handlers the first loop found inactive. Normally
	// only active handlers compete, and ties keep the earlier one.
	ApnConnectionHandler connAvailable = connIndex;
	cntMessageQueue = connIndex.getQueueSize();

	while ((connIndex.connNext!=null) && (max>0)) {
		connIndex = connIndex.connNext;
		max--;

		// When every handler was inactive, the first one found active now is returned at once.
		// Otherwise the shortest queue among all handlers wins.
		if (flagAllSuspend) {
			if (connIndex.isActive()) {
				return (connIndex);
			}
			int tmp = connIndex.getQueueSize();
			if (tmp<cntMessageQueue) {
				connAvailable = connIndex;
				cntMessageQueue = tmp;
			}

		} else {
			if (connIndex.isActive()) {
				int tmp = connIndex.getQueueSize();
				if (tmp<cntMessageQueue) {
					connAvailable = connIndex;
					cntMessageQueue = tmp;
				}
			}
		}
	}

	// The head moves past the chosen handler, so the next search starts after it.
	if (connAvailable.connNext!=null) {
		app.connIndex = connAvailable.connNext;
	}

	return (connAvailable);
}

//--------------------------------------------------------------------------------------
// mark as to die
//--------------------------------------------------------------------------------------
synchronized private void closeConnections() {

	// A second call returns at once. Because the method is synchronized, setting the flag is
	// ordered against the bInClose checks in the other methods.
	if (this.bInClose) { return; }
	this.bInClose = true;

	ApnApplicationRecord app = null;
	ApnConnectionHandler connIndex = null;
	ApnConnectionHandler conn = null;
	for (Map.Entry entry : (Set<Map.Entry>)this.tblApplication.entrySet()) {
		app = (ApnApplicationRecord)entry.getValue();
		if (app.connIndex!=null) {
			connIndex = app.connIndex;
			// Each link is cleared as the walk passes, which opens the ring. For A→B→C→A the walk
			// visits A, B and C, then reaches A again, whose link is already null, and stops.
			// toDie is called only on handlers that are still running.
			while (connIndex!=null) {
				if (connIndex.isRunning()) {
					connIndex.toDie();
				}
				conn = connIndex.connNext;
				connIndex.connNext = null;
				connIndex = conn;
			}
		}
	}
	// Once the table is empty, later lookups by application id find nothing.
	this.tblApplication.clear();
}

//--------------------------------------------------------------------------------------
// debug
//--------------------------------------------------------------------------------------
public String debugInfo() {

	// Returns null once closing has begun.
	synchronized (this) {
		if (this.bInClose) { return (null); }
	}

	ApnApplicationRecord app = null;
	ApnConnectionHandler connIndex = null;
	StringBuilder sb = new StringBuilder();
	for (Map.Entry entry : (Set<Map.Entry>)this.tblApplication.entrySet()) {
		app = (ApnApplicationRecord)entry.getValue();
		sb.append("ApplicationID=").append((String)entry.getKey());
		sb.append("  Count=").append(app.cntMessage);
		sb.append("  Gateway=").append(app.gateway);
		if (app.transport==0) {
			sb.append(" (TLS)");
		} else if (app.transport==1) {
			sb.append(" (TCP)");
		} else {
			sb.append(" (Unknown)");
		}
		sb.append("\r\n----------------------------------------\r\n");
		sb.append("TID, Stat, Que, Sent, Local, Remote, ReOpen, Closed, Connected, InDown, OutDown\r\n");

		// Prints at most maxConnections rows per application, so the walk stops after one circle
		// of the ring; a lone handler ends on its null link.
		int max = app.maxConnections;
		connIndex = app.connIndex;
		while ((connIndex!=null) && (max>0)) {
			sb.append(connIndex.tid).append(", ");
			// OK marks an active handler, NG any other.
			sb.append(connIndex.isActive()?"OK":"NG").append(", ");
			sb.append(connIndex.getQueueSize()).append(", ");
			sb.append(connIndex.getMessageCounts()).append(", ");
			sb.append(connIndex.szAddrPortLocal).append(", ");
			sb.append(connIndex.szAddrPortRemote).append(", ");
			sb.append(connIndex.getReOpenCounts()).append(", ");
			sb.append(connIndex.isClosed()).append(", ");
			sb.append(connIndex.isConnected()).append(", ");
			sb.append(connIndex.isInputShutdown()).append(", ");
			sb.append(connIndex.isOutputShutdown());
			sb.append("\r\n");
			connIndex = connIndex.connNext;
			max--;
		}
		sb.append("----------------------------------------\r\n\r\n");
	}

	return (sb.toString());
}

//--------------------------------------------------------------------------------------
// check feedback service
//--------------------------------------------------------------------------------------
public boolean checkFeedbackService(String idAppPlugin) {

	synchronized (this) {
		if (this.bInClose) { return (false); }
	}

	// Returns false after close or for an unknown id; otherwise it returns the result of
	// ApnFeedbackTimerTask.startFeedbackMonitor for that application.
	ApnApplicationRecord app = (ApnApplicationRecord)this.tblApplication.get(idAppPlugin);
	if (app==null) { return (false); }

	return (ApnFeedbackTimerTask.startFeedbackMonitor(app, this.mgr, this.log));
}

//--------------------------------------------------------------------------------------
// status
//--------------------------------------------------------------------------------------
public String status() {

	synchronized (this) {
		if (this.bInClose) { return (null); }
	}

	ApnApplicationRecord app = null;
	StringBuilder sb = new StringBuilder();
	for (Map.Entry entry : (Set<Map.Entry>)this.tblApplication.entrySet()) {
		app = (ApnApplicationRecord)entry.getValue();
		sb.append((String)entry.getKey());
		// One line per application with its message count; any gateway other than
		// gateway.push.apple.com is labelled sandbox.
		if (!app.gateway.equals("gateway.push.apple.com")) {
			sb.append(" (sandbox)");
		}
		sb.append(": ").append(app.cntMessage).append("\r\n");
	}

	return (sb.toString());
}

//---------------------------------------------------------------------------------------------
} // class
//=============================================================================================
