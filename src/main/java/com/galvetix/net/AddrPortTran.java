package com.galvetix.net;

import com.galvetix.str.StrUtil;

import java.net.InetAddress;

public class AddrPortTran {
	public String transport = null;
	public AddrPort ap = null;

	public AddrPortTran(String addressport) throws Exception {
		// ex. [fe80::1]:5060;transport=udp
		//     192.168.111.80:2000;transport=udp
		int offset = StrUtil.indexOfIgnoreCase(addressport, ";transport=");
		if(offset > 0) {
			String tran = addressport.substring(offset+11).trim();
			if(tran.length()>0) {
				transport = tran.toUpperCase();
			}
		}
		// A missing or empty transport throws before the address part is parsed.
		if(transport == null) throw new Exception("No transport is defined.");
		ap = new AddrPort(addressport.substring(0, offset));
	}

	public AddrPortTran(String szAddrInit, int port, String transport) throws Exception {
		ap = new AddrPort(szAddrInit, port);
		this.transport = transport.toUpperCase();
	}

	public AddrPortTran(InetAddress inetAddr, int port, String transport) throws Exception {
		ap = new AddrPort(inetAddr, port);
		this.transport = transport.toUpperCase();
	}

	public AddrPortTran(AddrPort ap, String transport) throws Exception {
		this.ap = new AddrPort(ap);
		this.transport = transport.toUpperCase();
	}

	public AddrPortTran(AddrPortTran apt) throws Exception {
		// The address goes into a new AddrPort, which does not carry the source's fail-over chain.
		ap = new AddrPort(apt.ap);
		this.transport = apt.transport;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(ap.szAddr.length()+8+3);
		sb.append(ap.szAddr);
		sb.append(':');
		sb.append(ap.port);
		sb.append('(');
		sb.append(transport);
		sb.append(')');
		return sb.toString();
	}
}
