package com.galvetix.net.openflow.v1.packet;

/**
 * OpenFlow 1.0 stats reply, type 17 (OFPT_STATS_REPLY).
 */
public class OfpStatsReplyPacket extends OfpStatsPacketBase {

	@Override
	protected byte getType() {
		return	17;
	}
}
