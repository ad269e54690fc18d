/*
 * Passes each non-SIP packet and its port to STUNclient.put, but only when Util.stunClient is set.
 * init and close do nothing.
 */
package com.galvetix.net.sip.sv.nonsip.plugins;

import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.nonsip.NonSipHandlerPlugin;
import com.galvetix.net.sip.util.Util;
import com.galvetix.net.stun.STUNclient;

import java.net.DatagramPacket;
import java.util.Properties;

public class StunHandler implements NonSipHandlerPlugin{

	public StunHandler(){};
	public void init(Properties prop) throws Exception {
	}

	public  void receive(int portlisten, DatagramPacket packet) {
		Util util = SIPsvListener.listener.util;
		if (Util.stunClient != null) {
			try {
				// Exceptions from put are dropped, so a failed hand-off loses only that packet.
				STUNclient.put(portlisten,packet);
			} catch (Exception e) {
			}
		}
	}

	public void close() {
		
	}

}
