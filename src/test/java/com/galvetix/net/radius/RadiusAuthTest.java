package com.galvetix.net.radius;

import static org.junit.jupiter.api.Assertions.*;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LoggingConsole;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.str.MsgDigest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * RADIUS against the FreeRADIUS that .ci/run starts (Debian configuration on 127.0.0.1:1812/1813,
 * secret testing123, user from src/test/hosts/freeradius-users).
 */
class RadiusAuthTest {
	static Envrnmt env;

	@BeforeAll
	static void listener() throws Throwable {
		env = new Envrnmt();
		env.setStr("radius.radiushost", "127.0.0.1");
		env.setStr("radius.sharedsecret", "testing123");
		env.setInt("radius.timeout.socket", 1000);
		env.setStr("path.work", java.nio.file.Files.createDirectories(java.nio.file.Files.createTempDirectory("radius").resolve("etc")).getParent() + "/");
		env.setStr("net.registrar.plugins", "RegisteredTextDB");
		try (java.net.DatagramSocket free = new java.net.DatagramSocket(0)) {
			env.setInt("net.sip.port.local", free.getLocalPort());
		}
		if (SIPsvListener.listener == null) new SIPsvListener(env, new LoggingConsole());
	}

	static String digest(String password) throws Exception {
		String ha1 = MsgDigest.calcDigestMD5("alice:test.example:" + password);
		String ha2 = MsgDigest.calcDigestMD5("REGISTER:sip:test.example");
		return "Digest username=\"alice\", realm=\"test.example\", nonce=\"abc123\", uri=\"sip:test.example\", response=\""
			+ MsgDigest.calcDigestMD5(ha1 + ":abc123:" + ha2) + "\", algorithm=MD5";
	}

	@Test
	void authenticatesDigestUser() throws Exception {
		RadiusAuth ra = new RadiusAuth();
		ra.init(env, new LoggingConsole());
		assertTrue(ra.lookup("alice", "REGISTER", "sip:test.example", digest("secret")).bAuthorized);
		assertFalse(ra.lookup("alice", "REGISTER", "sip:test.example", digest("wrong")).bAuthorized);
	}

	@Test
	void accountingStartAndStopAreAnswered() throws Exception {
		byte[] results = new byte[3];
		RadiusAcct acct = new RadiusAcct() {
			@Override
			void radiusresult(int statType, byte result) {
				results[statType] = result;
			}
		};
		for (int stat : new int[] {AcctParam.ACCT_STAT_START, AcctParam.ACCT_STAT_STOP}) {
			AcctParam p = new AcctParam();
			p.typeStat = stat;
			p.nameUser = "alice";
			p.uriCaller = "sip:alice@test.example";
			p.uriCalled = "sip:bob@test.example";
			p.callid = "call-1@test.example";
			p.lenSession = 1500;
			AcctRequest r = new AcctRequest(p, env, new LoggingConsole(), acct);
			r.run();
		}
		// 5 = Accounting-Response
		assertEquals(5, results[AcctParam.ACCT_STAT_START]);
		assertEquals(5, results[AcctParam.ACCT_STAT_STOP]);
	}
}
