package com.galvetix.net.sip.sv.registrar;

import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.auth.AuthParam;
import com.galvetix.net.sip.register.Record;
import com.galvetix.net.sip.transport.SIPtransportConnection;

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

	/** User-Agent of the REGISTER */
	public String			useragent	= null;
	/** Path header values of the REGISTER (RFC 3327), comma-joined */
	public String			pathlist	= null;
	/** the local address the REGISTER arrived at */
	public AddrPort			apRegistrar	= null;
	/** register.record.attribute at the time of registration */
	public String			attribute	= null;
	/** the credentials the REGISTER was authenticated with */
	public AuthParam		authparam	= null;
	/** local interface the keep-alive packets are sent from */
	public String			szIFawake	= null;
	/** connections kept for the register command (thru and upper registrar) */
	public SIPtransportConnection	tranconThru		= null;
	public SIPtransportConnection	tranconUpper	= null;
	/**
	 * Number of trusted IPv4 ranges given by X-Trust-IP; 0 means every address is trusted.
	 */
	public int				ipTrustedRangeIn	= 0;
	private long[]			ipTrustedFrom		= null;
	private long[]			ipTrustedTo			= null;

	public RegisteredRecord()
	{
		super();
	}

	public RegisteredRecord(String alias, String origin, long expires, int priority)
	{
		super(alias, origin, expires, priority);
	}

	public RegisteredRecord(String urlAlias, String urlOriginal, String nameAlias,
			String nameOriginal, String param, long expires, int priority)
	{
		super(nameAlias, nameOriginal, urlAlias, urlOriginal, null, expires, priority);
		this.param = param;
	}

	/**
	 * Sets the trusted ranges from X-Trust-IP: comma-separated IPv4 addresses, each exact, with
	 * '*' for the trailing bytes ("203.0.113.*") or with a prefix length ("203.0.113.0/24").
	 * Entries that can not be read are skipped.
	 */
	public void setTrustIP(String szTrustIP)
	{
		String[] items = szTrustIP.split(",");
		long[] from = new long[items.length];
		long[] to = new long[items.length];
		int n = 0;
		for (int i = 0; i < items.length; i++)
		{
			String item = items[i].trim();
			try
			{
				int bits = 32;
				int idx = item.indexOf('/');
				if (idx > 0)
				{
					bits = Integer.parseInt(item.substring(idx + 1).trim());
					item = item.substring(0, idx).trim();
				}
				String[] b = item.split("\\.");
				if (b.length != 4) continue;
				long addr = 0;
				for (int j = 0; j < 4; j++)
				{
					if (b[j].equals("*"))
					{
						if (bits > j * 8) bits = j * 8;
						addr <<= 8;
					}
					else
					{
						int v = Integer.parseInt(b[j]);
						if (v < 0 || v > 255) throw new NumberFormatException(item);
						addr = (addr << 8) | v;
					}
				}
				if (bits < 0 || bits > 32) continue;
				long mask = (0xffffffffL << (32 - bits)) & 0xffffffffL;
				from[n] = addr & mask;
				to[n] = from[n] | (~mask & 0xffffffffL);
				n++;
			}
			catch (Exception e)
			{
				// skip this entry
			}
		}
		if (n == 0 && szTrustIP.trim().length() > 0)
		{
			// no entry could be read: keep one empty range so that no address matches
			from = new long[] { 1 };
			to = new long[] { 0 };
			n = 1;
		}
		ipTrustedFrom = from;
		ipTrustedTo = to;
		ipTrustedRangeIn = n;
	}

	/**
	 * @param addr IPv4 address as an unsigned 32-bit number
	 */
	public boolean isInTrustedIPrange(long addr)
	{
		if (ipTrustedRangeIn == 0) return true;
		for (int i = 0; i < ipTrustedRangeIn; i++)
		{
			if (ipTrustedFrom[i] <= addr && addr <= ipTrustedTo[i]) return true;
		}
		return false;
	}

}
