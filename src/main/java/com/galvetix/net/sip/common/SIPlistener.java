package com.galvetix.net.sip.common;

import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.util.Util;
import com.galvetix.str.StrID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Timer;

/**
 * Base of the SIP listeners of the server (SIPsvListener) and the user agent (SIPuaListener):
 * the thread that owns the SIP socket, hands received packets on through dispatch(), and keeps
 * the table of the session and management threads it started (tblSIPthread).
 */
public abstract class SIPlistener extends SIPthread {

	/**
	 * Timer shared by the listeners, sessions and transports for their timer tasks.
	 */
	public static Timer timer = new Timer("SIPlistener", true);

	/**
	 * Network utility of this listener (interfaces, NAT/STUN and UPnP mapping).
	 */
	public Util util = null;

	/**
	 * Tag that marks the branch IDs and key codes made by this listener.
	 */
	public String tagListener = StrID.tagUniq;

	/**
	 * Address mapped by the router (UPnP) for this listener, or null.
	 */
	public AddrPort apMapped = null;

	/**
	 * Mirroring settings (net.sip.mirroring.use), or null when mirroring is off.
	 */
	public SIPmirroring mirroring = null;

	/**
	 * Maximum number of sessions (-1: no limit).
	 */
	public int limitSession = -1;

	public SIPlistener() {
		super();
		tblSIPthread = new SIPthreadTable();
		timeStart = System.currentTimeMillis();
	}

	/**
	 * Hands a received packet on. orig is the sender when a packet comes from another listener
	 * in the same process (see SIPpacketEx.sendListenerToListener).
	 */
	public abstract void dispatch(SIPpacket packet, SIPpacketEx orig) throws Exception;

	public SIPsessionImple getSession(long sid) {
		return tblSIPthread.getBySid(sid);
	}

	public SIPsessionImple getSession(String callid) {
		return tblSIPthread.get(callid);
	}

	/**
	 * A snapshot of the threads in tblSIPthread.
	 */
	public Enumeration getSessionElements() {
		synchronized (tblSIPthread) {
			return Collections.enumeration(new ArrayList(tblSIPthread.values()));
		}
	}

	public SIPthread getSessionThread(long sid) {
		SIPsessionImple ssi = getSession(sid);
		return (ssi != null) ? ssi.getThread() : null;
	}

	public boolean closeSession(SIPsessionImple ssi) {
		if (ssi == null) return false;
		ssi.toOnDeathbed();
		return true;
	}

	public boolean closeSession(String callid) {
		return closeSession(getSession(callid));
	}

	public boolean closeSession(long sid) {
		return closeSession(getSession(sid));
	}

	/**
	 * Ends every session (SIPsession) in tblSIPthread except the calling one; the other threads
	 * of the table (register, management, keep-alive) go on.
	 */
	public void closeAllSession() {
		ArrayList list;
		synchronized (tblSIPthread) {
			list = new ArrayList(tblSIPthread.values());
		}
		for (Iterator it = list.iterator(); it.hasNext(); ) {
			SIPthread th = (SIPthread)it.next();
			if (th instanceof SIPsession && th != Thread.currentThread()) {
				try { th.toOnDeathbed(); } catch (Exception e) {}
			}
		}
	}

	/**
	 * Warnings of this listener, or null when there are none.
	 */
	public String[] getWarning() {
		return null;
	}
}
