package com.galvetix.net.openflow;

import static org.junit.jupiter.api.Assertions.*;

import com.galvetix.net.openflow.v1.packet.OfpEchoRequestPacket;
import com.galvetix.net.openflow.v1.packet.OfpFlowModPacket;
import com.galvetix.str.StrUtil;

import org.junit.jupiter.api.Test;

class OpenFlowPacketParserTest {

	// OFPT_FLOW_MOD: match in_port=1, priority 0x8000, no buffer, action output:2
	static final String FLOW_MOD = "010e005000000001" + "003820fe0001" + "000000000000" + "000000000000"
		+ "0000" + "00" + "00" + "0000" + "00" + "00" + "0000" + "00000000" + "00000000" + "0000" + "0000"
		+ "0000000000000000" + "0000" + "0000" + "0000" + "8000" + "ffffffff" + "ffff" + "0000"
		+ "00000008" + "00020000";

	@Test
	void decodesAndComposesFlowModAfterHello() throws Exception {
		// two messages in one buffer: hello, then the flow-mod
		OpenFlowPacket pkt = OpenFlowPacketParser.parse(StrUtil.String2bytes("0100000800000007" + FLOW_MOD));
		OfpFlowModPacket fm = (OfpFlowModPacket) pkt.packetNext;
		assertNull(fm.packetNext);
		assertEquals(1, fm.match.in_port);
		assertEquals(32768, fm.priority);
		String dump = OpenFlowPacketParser.dump(fm);
		assertTrue(dump.contains("OFPT_FLOW_MOD"), dump);
		assertTrue(dump.contains("port: 2"), dump);
		StringBuilder line = new StringBuilder();
		fm.match.dumpLine(line);
		assertEquals("in_port=1", line.toString());
		assertEquals(FLOW_MOD, StrUtil.bytes2String(fm.compose()));
	}

	@Test
	void echoReplyCarriesRequestXidAndData() throws Exception {
		OfpEchoRequestPacket req = (OfpEchoRequestPacket) OpenFlowPacketParser.parse(StrUtil.String2bytes("0102000a12345678abcd"));
		OpenFlowPacket reply = OpenFlowPacketParser.parse(req.composeReplyPacket().compose());
		assertEquals(3, reply.header.type);
		assertEquals(0x12345678L, reply.header.xid);
		assertArrayEquals(req.data, ((OfpEchoRequestPacket) reply).data);
	}
}
