package com.galvetix.net.openflow.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.galvetix.net.openflow.v1.handler.OpenFlowV1Handler;
import com.galvetix.net.openflow.v1.packet.common.OfpMatch;

import org.junit.jupiter.api.Test;

/**
 * dpctl commands and the controller's block flow against the switch that .ci/run
 * starts: Open vSwitch, userspace bridge, passive OpenFlow 1.0 listener (property of.switch,
 * default 127.0.0.1:6633).
 */
class OpenFlowManageInterpreterTest {
	static final String SW = "tcp:" + System.getProperty("of.switch", "127.0.0.1:6633");

	static String dpctl(String... args) throws Throwable {
		String[] cmd = new String[args.length + 1];
		cmd[0] = args[0];
		cmd[1] = SW;
		System.arraycopy(args, 1, cmd, 2, args.length - 1);
		return OpenFlowManageInterpreter.dispatch(cmd, null, 3000, null);
	}

	@Test
	void showAddListDeleteFlows() throws Throwable {
		assertTrue(dpctl("show").contains("OFPT_FEATURES_REPLY"));
		assertEquals("OK", dpctl("add-flow", "in_port=7,idle_timeout=0,actions=output:2"));
		assertTrue(dpctl("list-flows").contains("in_port=7: port=2"));
		assertTrue(dpctl("dump-ports").contains("OfpPortStats"));
		assertEquals("OK", dpctl("del-flows", "in_port=7"));
		assertFalse(dpctl("list-flows").contains("in_port=7"));
	}

	@Test
	void stripVlanFlowIsAccepted() throws Throwable {
		assertEquals("OK", dpctl("add-flow", "in_port=8,idle_timeout=0,actions=strip_vlan,output:2"));
		assertTrue(dpctl("list-flows").contains("in_port=8: strip_vlan port=2"));
		assertEquals("OK", dpctl("del-flows", "in_port=8"));
	}

	@Test
	void protocolAfterIpKeepsEtherTypeExact() throws Throwable {
		OfpMatch m = new OfpMatch();
		OpenFlowManageInterpreter.parseFlowSyntax("ip,tcp,tp_dst=80", m, null, false);
		StringBuilder line = new StringBuilder();
		m.dumpLine(line);
		assertEquals("dl_type=0x0800,nw_proto=6,tp_dst=80", line.toString());
	}

	@Test
	void blockedAddressGetsDropFlow() throws Throwable {
		OpenFlowV1Handler h = OpenFlowManageInterpreter.createHandler(SW.substring(4), 3000, null, null);
		try {
			h.doAddBLockIPaddress(new byte[] {10, 9, 8, 7}, -1);
			h.doBarrier();
			assertTrue(dpctl("list-flows").contains("dl_type=0x0800,nw_src=10.9.8.7: drop"));
			h.doRemoveBLockedIPaddress(new byte[] {10, 9, 8, 7});
			h.doBarrier();
			assertFalse(dpctl("list-flows").contains("10.9.8.7"));
		} finally {
			h.close();
		}
	}
}
