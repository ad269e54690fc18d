/*
 * Holds a gateway's OpenFlow port, its IPv4 and hardware addresses, and an application IP, and
 * renders them as CRLF-separated text lines in which any unset field prints as '?'.
 */
package com.galvetix.net.openflow.handler;

import com.galvetix.str.StrUtil;

//---------------------------------------------------//
//  Gateway属性
//---------------------------------------------------//
public class GatewayProf {
	public int       port      = -1;
	public byte[]    ip_addr   = null;
	public byte[]    hw_addr   = null;
	public byte[]    ctrl_ip_addr  = null;

	/**
	 * Copies the field values from gp. The byte arrays are shared by reference, so later changes
	 * to gp's arrays also show through here.
	 */
	public void set(GatewayProf gp) {
		this.port     = gp.port;
		this.ip_addr  = gp.ip_addr;
		this.hw_addr  = gp.hw_addr;
		this.ctrl_ip_addr = gp.ctrl_ip_addr;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Gateway-IP: ");
		// Only the first four bytes are read, so ip_addr must hold an IPv4 address; & 0xff turns a
		// signed byte such as -64 into 192.
		if (this.ip_addr != null) {
			sb.append(this.ip_addr[0] & 0xff);
			sb.append('.');
			sb.append(this.ip_addr[1] & 0xff);
			sb.append('.');
			sb.append(this.ip_addr[2] & 0xff);
			sb.append('.');
			sb.append(this.ip_addr[3] & 0xff);
		} else {
			sb.append('?');
		}
		sb.append("\r\nGateway-MAC: ");
		if (this.hw_addr != null) {
			sb.append(StrUtil.bytes2String(this.hw_addr, ':'));
		} else {
			sb.append('?');
		}
		sb.append("\r\nGateway-OF-Port: ");
		// A negative port, including the initial -1, means the port is not yet known.
		if (this.port >= 0) {
			sb.append(this.port);
		} else {
			sb.append('?');
		}
		sb.append("\r\nApp-IP: ");
		if (this.ctrl_ip_addr != null) {
			sb.append(this.ctrl_ip_addr[0] & 0xff);
			sb.append('.');
			sb.append(this.ctrl_ip_addr[1] & 0xff);
			sb.append('.');
			sb.append(this.ctrl_ip_addr[2] & 0xff);
			sb.append('.');
			sb.append(this.ctrl_ip_addr[3] & 0xff);
		} else {
			sb.append('?');
		}
		sb.append("\r\n");
			
		return sb.toString();
	}
}
