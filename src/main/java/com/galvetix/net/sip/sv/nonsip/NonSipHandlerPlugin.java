/*
 * Contract for handlers of non-SIP UDP packets: set up by init, given each packet with its
 * listening port by receive, and released by close.
 */
package com.galvetix.net.sip.sv.nonsip;

import java.net.DatagramPacket;
import java.util.Properties;

public interface NonSipHandlerPlugin {
	public void init(Properties prop) throws Exception;
	public void receive(int portlisten, DatagramPacket packet);
	public void close();
}
