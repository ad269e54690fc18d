package com.galvetix.net.openflow.v1;

import com.galvetix.net.openflow.OfpHeader;
import com.galvetix.net.openflow.OpenFlowPacket;
import com.galvetix.net.openflow.v1.packet.OfpBarrierRequestPacket;
import com.galvetix.net.openflow.v1.packet.OfpEchoReplyPacket;
import com.galvetix.net.openflow.v1.packet.OfpEchoRequestPacket;
import com.galvetix.net.openflow.v1.packet.OfpErrorPacket;
import com.galvetix.net.openflow.v1.packet.OfpFeaturesReplyPacket;
import com.galvetix.net.openflow.v1.packet.OfpFeaturesRequestPacket;
import com.galvetix.net.openflow.v1.packet.OfpFlowModPacket;
import com.galvetix.net.openflow.v1.packet.OfpFlowRemovedPacket;
import com.galvetix.net.openflow.v1.packet.OfpGetConfigReplyPacket;
import com.galvetix.net.openflow.v1.packet.OfpGetConfigRequestPacket;
import com.galvetix.net.openflow.v1.packet.OfpHelloPacket;
import com.galvetix.net.openflow.v1.packet.OfpPacketInPacket;
import com.galvetix.net.openflow.v1.packet.OfpPacketOutPacket;
import com.galvetix.net.openflow.v1.packet.OfpPortModPacket;
import com.galvetix.net.openflow.v1.packet.OfpStatsReplyPacket;
import com.galvetix.net.openflow.v1.packet.OfpStatsRequestPacket;
import com.galvetix.net.openflow.v1.packet.OfpUnknownPacket;
import com.galvetix.net.openflow.v1.packet.OfpVendorPacket;

/**
 * Parses the body of one OpenFlow 1.0 message by its header type. A type without its own class is
 * kept as raw bytes (OfpUnknownPacket).
 */
public class OpenFlowV1PacketParser {

	public static final String[] OFPT_names = {
		"OFPT_HELLO"					// 0
		,"OFPT_ERROR"					// 1
		,"OFPT_ECHO_REQUEST"			// 2
		,"OFPT_ECHO_REPLY"				// 3
		,"OFPT_VENDOR"					// 4
		,"OFPT_FEATURES_REQUEST"		// 5
		,"OFPT_FEATURES_REPLY"			// 6
		,"OFPT_GET_CONFIG_REQUEST"		// 7
		,"OFPT_GET_CONFIG_REPLY"		// 8
		,"OFPT_SET_CONFIG"				// 9
		,"OFPT_PACKET_IN"				// 10
		,"OFPT_FLOW_REMOVED"			// 11
		,"OFPT_PORT_STATUS"				// 12
		,"OFPT_PACKET_OUT"				// 13
		,"OFPT_FLOW_MOD"				// 14
		,"OFPT_PORT_MOD"				// 15
		,"OFPT_STATS_REQUEST"			// 16
		,"OFPT_STATS_REPLY"				// 17
		,"OFPT_BARRIER_REQUEST"			// 18
		,"OFPT_BARRIER_REPLY"			// 19
		,"OFPT_QUEUE_GET_CONFIG_REQUEST"	// 20
		,"OFPT_QUEUE_GET_CONFIG_REPLY"	// 21
	};

	/**
	 * @param data message bytes
	 * @param idx first byte after the header
	 * @param hdr the parsed header of this message
	 */
	public static OpenFlowPacket parse(byte[] data, int idx, OfpHeader hdr) throws Exception {
		OpenFlowV1Packet pkt;
		switch (hdr.type) {
		case 0:		pkt = new OfpHelloPacket(); break;
		case 1:		pkt = new OfpErrorPacket(); break;
		case 2:		pkt = new OfpEchoRequestPacket(); break;
		case 3:		pkt = new OfpEchoReplyPacket(); break;
		case 4:		pkt = new OfpVendorPacket(); break;
		case 5:		pkt = new OfpFeaturesRequestPacket(); break;
		case 6:		pkt = new OfpFeaturesReplyPacket(); break;
		case 7:		pkt = new OfpGetConfigRequestPacket(); break;
		case 8:		pkt = new OfpGetConfigReplyPacket(); break;
		case 10:	pkt = new OfpPacketInPacket(); break;
		case 11:	pkt = new OfpFlowRemovedPacket(); break;
		case 13:	pkt = new OfpPacketOutPacket(); break;
		case 14:	pkt = new OfpFlowModPacket(); break;
		case 15:	pkt = new OfpPortModPacket(); break;
		case 16:	pkt = new OfpStatsRequestPacket(); break;
		case 17:	pkt = new OfpStatsReplyPacket(); break;
		case 18:	pkt = new OfpBarrierRequestPacket(); break;
		default:	pkt = new OfpUnknownPacket(); break;
		}
		pkt.header = hdr;
		pkt.parse(data, idx);
		return pkt;
	}
}
