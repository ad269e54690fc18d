package com.galvetix.net.sip.subscribe.refer;

import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.common.SIPsession;
import com.galvetix.net.sip.subscribe.SubscribeRecord;

public class ReferRecord extends SubscribeRecord
{
	public static final String EVENT_PACKAGE_NAME = "refer";

	public String method	= null;
	public String uri		= null;
	public String header	= null;
	public String param		= null;

	public int rescode = 0;

	public SIPsession hRefer	= null;

	/**
	 * constructor
	 *
	 * @param hRequester	SIPsession handler
	 * @param to			Refer-To target, optionally enclosed in angle brackets
	 * @param toCtrl		requester's address which sent REFER packet
	 * @param id			dialog ID
	 */
	public ReferRecord(SIPsession hRequester, String to, String toCtrl, String id)
	{
		this.hRequester	= hRequester;
		this.requester	= toCtrl;
		this.id			= id;

		event					= EVENT_PACKAGE_NAME;
		contentTypeAccept		= "message/sipfrag";

		// The to argument must be non-empty, because charAt(0) throws on an empty string.
		// Surrounding angle brackets are removed only when both are present.
		if (to.charAt(0) == '<' && to.charAt(to.length()-1) == '>') to = to.substring(1,to.length()-1);

		// 1. look for ;param
		int hidx = to.indexOf(';');
		// Parameters are split off before headers, so any ';' after a '?' also ends the header
		// part here. A ';' at index 0 is not split off. param keeps its leading ';'.
		if (hidx > 0)
		{
			param	= to.substring(hidx);
			to		= to.substring(0,hidx);
		}

		// 2. look for ?header
		int qidx = to.indexOf('?');
		if (qidx > 0)
		{
			header	= to.substring(qidx + 1);
			to		= to.substring(0,qidx);
		}

		uri = to.trim();

		// A target without a scheme is taken as SIP: "bob@host" becomes "sip:bob@host".
		if (uri.indexOf(':') < 0) uri = "sip:" + uri;

		method = SIPprotocol.getParam(param, "method");
		// Without a method parameter, only "sip:" URIs default to INVITE. For "sips:", "tel:" and
		// other schemes, method stays null.
		if (method == null)
		{
			if ( uri.startsWith("sip:") ) method = "INVITE";
		}
	}
}
