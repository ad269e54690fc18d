package com.galvetix.net.sip.sv.rule;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.ua.management.ManagementClient;
import com.galvetix.ondo.SipPeer;
import com.galvetix.ondo.SvServer;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;

/**
 * Dial-plan rules with matching plugins (regdb, alias) route requests; rulelist shows the
 * rules with the built-in ones, "update rule" loads an edited table and rulesave writes the file's
 * rules back.
 */
class RuleTableTest {
	@Test
	void rulesRouteAndReload() throws Exception {
		try (SvServer sv = new SvServer()) {
			String rules = "\"carol\", $request=\"^INVITE\"; To=\"carol@\"; $regdb.registered(\"sip:bob@127.0.0.1\")=\"true\",\n"
					+ "  To=sip:bob@127.0.0.1:%{&net.sip.port.local}, \"calls to carol reach bob\"\n";
			rules += "\"neg1\", $request=\"!^REGISTER\"; To=\"sip:600@\", $action=403, \"\"\n";
			rules += "\"strrm\", $request=\"^INVITE\"; To=\"strrm@\"; $str.remove(\"abc\",\"\")=\"^abc$\", $action=403, \"\"\n";
			rules += "\"frank\", $request=\"^INVITE\"; To=\"frank@\"; $alias.lookup(\"frank\")=\"(.+)\", To=sip:%1@127.0.0.1:%{&net.sip.port.local}, \"\"\n";
			rules += "\"erin\", $request=\"^INVITE\"; To=\"erin@\"; $math.eval(\"1-3+5\")=\"^3$\", $action=403, \"\"\n";
			Files.write(sv.work.resolve("etc/dialplan.tbl"), rules.getBytes());
			sv.sql("registered", "CREATE TABLE t_alias(alias_name VARCHAR(255), group_id VARCHAR(255), entity_name VARCHAR(255));"
					+ "INSERT INTO t_alias VALUES('frank', 'g1', 'bob')");
			sv.start("-v", "alias.url=jdbc:hsqldb:hsql://127.0.0.1:" + sv.dbPort + "/registered");
			AddrPort ap = new AddrPort("127.0.0.1", sv.port);
			try (SipPeer alice = new SipPeer("alice", sv.port); SipPeer bob = new SipPeer("bob", sv.port)) {
				alice.send(alice.request("INVITE", "sip:carol@127.0.0.1:" + sv.port, "<sip:carol@127.0.0.1>", "n1", 1, "", null));
				String r = alice.fin(5000);
				assertTrue(r != null && r.startsWith("SIP/2.0 404"), "bob not registered: " + r);
				// an empty search string leaves the text as it is
				alice.send(alice.request("INVITE", "sip:strrm@127.0.0.1:" + sv.port, "<sip:strrm@127.0.0.1>", "n5", 1, "", null));
				r = alice.fin(5000);
				assertTrue(r != null && r.startsWith("SIP/2.0 403"), "str.remove with \"\": " + r);

				r = bob.register(null);
				assertTrue(r != null && r.startsWith("SIP/2.0 200"), String.valueOf(r));
				alice.send(alice.request("INVITE", "sip:carol@127.0.0.1:" + sv.port, "<sip:carol@127.0.0.1>", "n2", 1, "", null));
				String inv = bob.expect("INVITE ", 5000);
				assertNotNull(inv, "routed to bob");
				bob.send(SipPeer.response(inv, "486 Busy Here", "", null));
				r = alice.fin(5000);
				assertTrue(r != null && r.startsWith("SIP/2.0 486"), String.valueOf(r));

				alice.send(alice.request("INVITE", "sip:frank@127.0.0.1:" + sv.port, "<sip:frank@127.0.0.1>", "n4", 1, "", null));
				inv = bob.expect("INVITE ", 5000);
				assertNotNull(inv, "alias frank routed to bob");
				bob.send(SipPeer.response(inv, "486 Busy Here", "", null));
				alice.fin(5000);

				alice.send(alice.request("INVITE", "sip:erin@127.0.0.1:" + sv.port, "<sip:erin@127.0.0.1>", "n5", 1, "", null));
				r = alice.fin(5000);
				assertTrue(r != null && r.startsWith("SIP/2.0 403"), "math.eval(1-3+5) is 3: " + r);

				String list = ManagementClient.invokeManagementPacket(ap, "rulelist", "");
				assertTrue(list.contains("rule-") && list.contains("carol") && list.contains("(default)")
						&& list.contains("$request = \"^INVITE\""), list);

				Files.write(sv.work.resolve("etc/dialplan.tbl"), "\"dave\", $request=\"^INVITE\"; To=\"dave@\", $action=403, \"\"\n".getBytes(),
						StandardOpenOption.APPEND);
				String res = ManagementClient.invokeManagementPacket(ap, "update", "rule");
				assertTrue(res.contains("ruletbl: succeeded"), res);
				alice.send(alice.request("INVITE", "sip:dave@127.0.0.1:" + sv.port, "<sip:dave@127.0.0.1>", "n3", 1, "", null));
				r = alice.fin(5000);
				assertTrue(r != null && r.startsWith("SIP/2.0 403"), String.valueOf(r));

				String saved = sv.work.resolve("etc/saved.tbl").toString();
				res = ManagementClient.invokeManagementPacket(ap, "rulesave", saved);
				assertTrue(res.contains("succeeded"), res);
				String text = new String(Files.readAllBytes(sv.work.resolve("etc/saved.tbl")));
				assertTrue(text.contains("\"carol\", $request=\"^INVITE\";") && text.contains("\"dave\"")
						&& text.contains("\"neg1\", $request=\"!^REGISTER\";") && !text.contains("management"), "defaults are not saved: " + text);
				// the saved table loads back with the negation
				Files.copy(sv.work.resolve("etc/saved.tbl"), sv.work.resolve("etc/dialplan.tbl"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				ManagementClient.invokeManagementPacket(ap, "update", "rule");
				list = ManagementClient.invokeManagementPacket(ap, "rulelist", "");
				assertTrue(list.contains("$request =! \"^REGISTER\""), list);
				// a missing table fails the update and keeps the loaded rules
				Files.delete(sv.work.resolve("etc/dialplan.tbl"));
				res = ManagementClient.invokeManagementPacket(ap, "update", "rule");
				assertTrue(res.contains("ruletbl: failed"), res);
				assertTrue(ManagementClient.invokeManagementPacket(ap, "rulelist", "").contains("carol"));
				assertThrows(Exception.class, () -> new RuleTable(sv.work.resolve("etc/dialplan.tbl").toString()));
			}
		}
	}
}
