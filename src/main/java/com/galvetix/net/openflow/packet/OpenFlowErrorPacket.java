package com.galvetix.net.openflow.packet;

/**
 * The virtual OpenFlow error packets with messages.
 *
 */
public interface OpenFlowErrorPacket {
    /**
     * Returns the error text carried by this packet.
     */
    public String getMessage();
}
