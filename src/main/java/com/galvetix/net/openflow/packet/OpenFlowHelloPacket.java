package com.galvetix.net.openflow.packet;

/**
 * The virtual OpenFlow hello packets without features.
 *
 */
public interface OpenFlowHelloPacket {

}
