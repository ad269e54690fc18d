/*
 * A port owner that PortTable can list, supplying a name, an interface address, a per-port data
 * name and statistics.
 */
package com.galvetix.net.openflow.handler;

import java.io.PrintWriter;

public interface PortTablePlugin extends PortTableObject {
	public String getName();
	public byte[] getInterfaceIPaddr();
	public String getDataName(int port);
	public void getStat(int port, PrintWriter pw);
}
