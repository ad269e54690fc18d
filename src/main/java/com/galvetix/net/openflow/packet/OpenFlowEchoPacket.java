package com.galvetix.net.openflow.packet;

/**
 * The virtual OpenFlow echo packets without messages.
 *
 */
public interface OpenFlowEchoPacket {

}
