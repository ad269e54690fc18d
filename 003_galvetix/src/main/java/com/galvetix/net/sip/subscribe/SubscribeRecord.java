/*
 * Holds the state of one subscription: who asked, for which event and id, the accepted content
 * type, its lifetime and its notify sequence. The packet constructor fills these from the From or
 * To, Expires, Event and Accept headers. refresh then turns the relative lifetime into an absolute
 * expiry time. Each instance gets a number from a static counter, which SubscribeTable uses as its
 * key.
 */
package com.galvetix.net.sip.subscribe;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.common.SIPsession;

/**
 * <p>SubscribeのTable情報を保持します。</p>
 */
//.........................................................................#

public class SubscribeRecord {

	public int srid = 1;
	static int sridLast = 0;

//.............................................................................

	public String requester = null;
	public String event = null;
	public String id = null;
	public String contentTypeAccept = null;

//.............................................................................

	public final static long DEFAULT_EXPIRES = 60000L;
	/**
	 * In milliseconds, unlike the seconds in the Expires header; the packet constructor sets -1
	 * when that header is absent.
	 */
	public long expires = DEFAULT_EXPIRES;					// in millisec
	public long timeExpired = 0;

//.............................................................................

	public long seqNotify = 0;

//.............................................................................

	public String substate = "pending";
	public String reason = null;

//.............................................................................

	public SIPsession hRequester = null;

//.............................................................................

	public SubscribeRecord() {
		init();
	}

	public SubscribeRecord(
		SIPsession hRequester, String requester, String event, String id) {

		init();
		this.hRequester = hRequester;
		this.requester = requester;
		this.event = event;
		this.id = id;
	}

	public SubscribeRecord(SIPsession hRequester, SIPpacket pp) {
		init();
		this.hRequester = hRequester;

		// A sign of 0 takes the From URI as requester; any other value takes the To URI.
		if (pp.sign == 0)
			requester = SIPprotocol.getUri(pp.header.get("From"));
		else
			requester = SIPprotocol.getUri(pp.header.get("To"));

		String expiresStr = pp.header.get("Expires");
		if (expiresStr != null)
			expires = Long.parseLong(expiresStr)*1000;
		else
			expires = -1;

		String eventStr = pp.header.get("Event");
		if (eventStr != null) {
			int paramI = eventStr.indexOf(';');
			// With "presence;id=7" the event is "presence" and the id is "7"; without an id
			// parameter, id stays null.
			if (paramI > 0) {
				event = eventStr.substring(0, paramI).trim();
				String id1 = SIPpacket.getParam(eventStr, "id");
				if (id1 != null)
					id = id1;
			} else {
				event = eventStr;
			}
		}

		String acceptStr = pp.header.get("Accept");
		if (acceptStr != null)
			contentTypeAccept = acceptStr;
	}

//.............................................................................

	protected void init() {
		sridLast ++;
		this.srid = sridLast;
	}

//.............................................................................

	public void refresh() {
		this.timeExpired = expires + System.currentTimeMillis();
	}

	/**
	 * Keeps the current lifetime when the newer record had no Expires header (-1), then restarts
	 * the expiry clock from now.
	 */
	public void refresh(SubscribeRecord stab) {
		if (stab.expires != -1) {
			this.expires = stab.expires;
		}
		this.timeExpired = this.expires + System.currentTimeMillis();
	}

//-----------------------------------------------------------------------------
}
