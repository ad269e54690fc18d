/*
 * Plain holder of public per-client fields with no behaviour: contact, interface and destination
 * addresses, tag, sequence numbers, branch IDs, a response-wait table and an RTP table, with
 * references to other ClientStat instances through other and svside.
 */
package com.galvetix.net.sip.sv;

import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.sv.rtp.RTPexTable;

import java.util.HashMap;

public class ClientStat
{
	// whether this client is source or destination
	public boolean bSrc = false;
	public ClientStat other = null;

	public ClientStat svside = null;

	// response waiting table
	public HashMap tblWaitResponse = new HashMap();
	public int responseWaitACK = 0;
	
	public boolean bInNAT = false;
	public AddrPort apContact = null;
	public AddrPort apLastSent = null;
	public AddrPort apLastSentInvite = null;
	public AddrPort apPacketDst = null;
	public AddrPort apIF = null;
	public String strIFap = null;
	public String strIFadr = null;

	public String uriContact = null;
	public String uriReplacedContact = null;
	
	public String tag = null;

	/**
	 * seq and seqInvite, like branchID and branchIDinvite, are kept as separate pairs, one for
	 * general requests and one for INVITE.
	 */
	public long seq = 0;
	public long seqInvite = 0;
	
	public String branchID = null;
	public String branchIDinvite = null;
	
	public RTPexTable tblRtpex = null;
}
