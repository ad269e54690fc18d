package com.galvetix.net.sip.sv.registrar;

import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.register.Record;

public class RegisteredRecord extends Record
{
	public String			requester	= null;
	public AddrPort			apMapped	= null;
	/**
	 * Only records with bAwake set get keep-alive packets. removeCacheNotAwake evicts the others
	 * first.
	 */
	public boolean			bAwake		= false;
	/**
	 * Field initializers run after super() returns, so this copies the timeUpdate the constructor
	 * set. The first keep-alive falls one interval after that time.
	 */
	public long				timeAwake	= timeUpdate;
	public AddrPort			apIFawake	= null;
	public long				cntSeq		= 0;
	/**
	 * callid and tag stay null until the first keep-alive fills them.
	 */
	public String			callid		= null;
	public String			tag			= null;

	public RegisteredRecord()
	{
		super();
	}

	public RegisteredRecord(String urlAlias, String urlOriginal,
			long timeUpdate, int expires)
	{
		super(urlAlias, urlOriginal, timeUpdate, expires);
	}

	public RegisteredRecord(String urlAlias, String urlOriginal,
			String apRequester, long timeUpdate)
	{
		super(urlAlias, urlOriginal, apRequester, timeUpdate);
	}

	public RegisteredRecord(String urlAlias, String urlOriginal,
			long timeUpdate)
	{
		super(urlAlias, urlOriginal, timeUpdate);
	}

	public RegisteredRecord(String urlAlias, String urlOriginal, String callid,
			String tag, String requester, long timeUpdate, int expires)
	{
		super(urlAlias, urlOriginal, callid, tag, requester, timeUpdate,
				expires);
	}

}
