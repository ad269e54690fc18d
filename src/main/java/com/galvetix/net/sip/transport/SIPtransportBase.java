/*
 * Shared base for SIP transport threads: toDie stops the thread and then runs the subclass close,
 * and each transport reports its type, open and bound state and its local address.
 */
package com.galvetix.net.sip.transport;

import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.common.SIPlistener;
import com.galvetix.thread.MessageableThread;

public abstract class SIPtransportBase extends MessageableThread {
	
	public long timeStart = System.currentTimeMillis();

	public SIPlistener listener = null;
	
	public void toDie() {
		super.toDie();
		close();
	}
	
	public String getPluginName() {
		return this.getClass().getName();
	}
	
	public abstract String getTransportType();
	public abstract void close();
	public abstract boolean isClosed();
	public abstract boolean isBound();
	public abstract AddrPort getLocalAddrPort();

}
