package com.galvetix.net.sip.sv;

import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.sv.rtp.RTPexTable;
import com.galvetix.net.sip.transport.SIPtransportConnection;

/**
 * State kept for one leg of a call that passes through this server; other and svside link it to
 * related legs.
 */
public class ClientStat
{
//---- Client transaction mode
	// Client or Server ?
	public boolean bSrc = false;
	public ClientStat other = null;
	public ClientStat svside = null;
	// Hop number of SV spiralled by this leg (-1 indicates this SV is not spiralled in the mid-leg)
	public int hopSpiral = -1;

	// Waiting for response packets at this leg
	public RequestPacketTable tblWaitResponse = new RequestPacketTable();
	// number of response requiring ACK
	public int responseWaitACK = 0;
	// CSeq number of the ACKed request, which is the CSeq number in the Response-require waiting ACK
	public long seqWaitACK = 0L;
	// Whether this leg should ignore the incoming ACK or not
	public boolean bIgnoreACK = false;

//---- Session mode
	public boolean bInNAT = false;
	public AddrPort apContact = null;
	public AddrPort apContactOrg = null;
	public AddrPort apLastSent = null;
	public AddrPort apLastSentInvite = null;
	public AddrPort apRoute = null;
	public AddrPort apRouteOrg = null;

	public String nameUserAgent = null;

	public boolean flagFixedAddrPort = false;
	public AddrPort apFixedAddrPort = null;

	public String urltype = null;
	public byte modeResponseDest = 0;

	public String transport = null;
	public SIPtransportConnection trancon = null;

	public boolean bMappedRouter = false;
	public int portInit = 0;
	public String strRtpIF = null;
	public String strRtpPort = null;
	public String uriAlias = null;
	public String uriContact = null;
	public String uriReplacedContact = null;
	public String uriReplacedContactOrg = null;
	public String tag = null;

	public long seq = 0L;
	public long seqInvite = 0L;
	public String branchID = null;
	public String branchIDinvite = null;

	public int keycode = 0;
	public int keycodeBase = 0;
	public RTPexTable tblRtpex = null;

	public String[] arrRoute = null;

	public String callid = null;

	/**
	 * Releases this leg's references so nothing reachable from it keeps peers, connections or
	 * tables alive. After this call tblWaitResponse and tblRtpex are null, so callers must not use
	 * them again.
	 */
	public void clear()
	{
		// Dropping both links first keeps the linked legs from holding each other reachable
		// through this object.
		other = null;
		svside = null;

		if (tblWaitResponse != null) {
			tblWaitResponse.clear();
			tblWaitResponse = null;
		}

		if (tblRtpex != null) {
			tblRtpex.clear();
			tblRtpex = null;
		}

		trancon = null;

		arrRoute = null;

		apContact = null;
		apLastSent = null;
		apLastSentInvite = null;
		apRoute = null;
		apRouteOrg = null;
		apFixedAddrPort = null;
		apPacketDst = null;
		apIF = null;
	}

//---- Packet for transmission
	public AddrPort apPacketDst = null;
	public AddrPort apIF = null;	// Interface information for this packet
	public String strIFap = null;
	public String strIFapInvite = null; // for Re-Invite by refer && resend hold
	public String strIFapListener = null;
	public String strIFadr = null;
	public boolean bGlobalIF = false;
}
