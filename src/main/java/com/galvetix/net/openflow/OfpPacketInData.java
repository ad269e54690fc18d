/*
 * Holds the raw bytes of a packet-in payload together with its packet, handler, plugin and
 * destination. It parses those bytes as an Ethernet frame on demand, caches the frame, and finds
 * where application-layer data starts.
 */
package com.galvetix.net.openflow;

import com.galvetix.net.openflow.handler.OpenFlowHandler;
import com.galvetix.net.openflow.handler.OpenFlowHandlerPlugin;
import com.galvetix.net.openflow.protocols.Ethernet2Frame;
import com.galvetix.net.openflow.protocols.RawAddrPort;
import com.galvetix.net.openflow.protocols.TransportLayerPayload;

// caution: the data is joint modified, do not modify the data directly.
public class OfpPacketInData {
	public byte[] data = null;
	public Ethernet2Frame payloadEthernetFrame = null; // parsed lazily from data
	//internal
	public OpenFlowPacket packet = null;
	public RawAddrPort rapDst = null;
	public OpenFlowHandler handler = null;
	public OpenFlowHandlerPlugin plugin = null;

	/**
	 * data must be set before this call; the frame is cached only after a successful parse, so a
	 * failed parse is tried again on the next call.
	 */
	public Ethernet2Frame parsePayload() throws Exception {
		if (payloadEthernetFrame == null) {
			Ethernet2Frame ef = new Ethernet2Frame();
			ef.parse(data, 0, data.length);
			payloadEthernetFrame = ef;
		}
		return payloadEthernetFrame;
	}
	/**
	 * Uses the parsed transport payload's offset when one exists, and otherwise scans the raw
	 * bytes: when nothing has been parsed, when there is no network layer, or when there is no
	 * transport payload.
	 */
	public int getIndexApplicationLayer() {
		if (payloadEthernetFrame == null) {
			return Ethernet2Frame.getIndexApplicationLayer(data, 0, data.length);
		} else if (payloadEthernetFrame.payloadNetworkLayer == null) {
			return Ethernet2Frame.getIndexApplicationLayer(data, 0, data.length);
		}
		TransportLayerPayload tlpd = payloadEthernetFrame.payloadNetworkLayer.getTransportLayerPayload();
		if (tlpd != null) {
			return tlpd.getDataIndex();
		}
		return Ethernet2Frame.getIndexApplicationLayer(data, 0, data.length);
	}
}
