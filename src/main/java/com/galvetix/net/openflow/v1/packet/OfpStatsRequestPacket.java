package com.galvetix.net.openflow.v1.packet;

/**
 * OpenFlow 1.0 stats request, type 16 (OFPT_STATS_REQUEST).
 */
public class OfpStatsRequestPacket extends OfpStatsPacketBase {

	@Override
	protected byte getType() {
		return	16;
	}
}
