/*
 * Creates SIPpacket instances of the server type, passing each constructor straight through to
 * SIPpacket.
 */
package com.galvetix.net.sip.sv;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.transport.SIPtransportConnection;

import java.net.DatagramPacket;

public class ServerSIPpacket extends SIPpacket
{
	public ServerSIPpacket()
	{
		super();
	}
	public ServerSIPpacket(DatagramPacket dp)
		throws Exception
	{
		super(dp);
	}
	public ServerSIPpacket(SIPtransportConnection trancon)
		throws Exception
	{
		super(trancon);
	}
	/**
	 * Returns a new packet built by the no-argument constructor; the type argument is not read
	 * here.
	 */
	public SIPpacket duplicate(byte type)
		throws Exception
	{
		return new ServerSIPpacket();
	}
}
