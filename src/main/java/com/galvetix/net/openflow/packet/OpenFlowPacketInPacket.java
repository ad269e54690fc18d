package com.galvetix.net.openflow.packet;

import com.galvetix.net.openflow.OfpPacketInData;

/**
 * The virtual Flow packet-in packets (OpenFlow incoming packets) with parsed Ethernet frames.
 *
 */
public interface OpenFlowPacketInPacket {
    /**
     * Returns true if a packet-in event was issued explicitly by an OpenFlow
     * 'action' and returns false if caused by the absence of a matching flow entry or the expiration of the matching flow entry.
     *
     * @return  returns true if a packet-in event was issued explicitly by an OpenFlow 'action' and returns false if caused by the absence
     * <br> of a matching flow entry or the expiration of the matching flow entry.
     */
    public boolean isActionReason();

    /**
     * Returns ingress port from the received OpenFlow packet-in packet.
     *
     * @return the ingress port of OpenFlow packet-in packet.
     */
    public int getInPort();

    /**
     * Returns Ethernet type and payloads from the received OpenFlow packet-in packet.
     * <br> The data provides parsed Ethernet frames and payloads.
     *
     * @return the parsed Ethernet frames and payloads provided from this OpenFlow packet-in packet.
     */
    public OfpPacketInData getData();
}
