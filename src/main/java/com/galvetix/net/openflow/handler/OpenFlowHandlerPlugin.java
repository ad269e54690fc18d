/*
 * A named handler whose eventPacketReceive is called with each packet-in record that has been
 * queued.
 */
package com.galvetix.net.openflow.handler;

import com.galvetix.net.openflow.OfpPacketInData;

/**
 * AfOpenFlowUtility
 *   Virtual OpenFlow Handler
 *
 */
public interface OpenFlowHandlerPlugin {
	public String getName();
	public void eventPacketReceive(OfpPacketInData podata);
}
