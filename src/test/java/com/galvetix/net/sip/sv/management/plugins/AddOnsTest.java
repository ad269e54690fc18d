package com.galvetix.net.sip.sv.management.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.ua.management.ManagementClient;
import com.galvetix.ondo.SipPeer;
import com.galvetix.ondo.SvServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.push.ApnGateway;
import standin.tap.TapTerminal;
import standin.upnp.IgdRouter;

/**
 * The add-ons through the running server, each against its stand-in: a device added by
 * pnmanage gets pnsendmsguser's notification at the APN gateway; the server maps its port on
 * the IGD (portmap, routerinfo); PagerManagerLauncher from autoexec.plugins, an INVITE
 * matched by a pagerrauland rule pages the TAP terminal, and pagersend / pagerhandlerlist /
 * pagermanage answer.
 */
class AddOnsTest {
	static final String TOKEN = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";

	static void set(Path ini, String from, String to) throws Exception {
		Files.write(ini, new String(Files.readAllBytes(ini), StandardCharsets.UTF_8).replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void addOns() throws Exception {
		TapTerminal tap = new TapTerminal(0);
		ApnGateway apn = new ApnGateway(0);
		IgdRouter igd = new IgdRouter("127.0.0.9");
		tap.start();
		apn.start();
		igd.start();
		try (SvServer sv = new SvServer()) {
			set(sv.work.resolve("etc/pn.ini"), "127.0.0.1:2195", "127.0.0.1:" + apn.getPort());
			set(sv.work.resolve("etc/pager.ini"), "127.0.0.1:10001", "127.0.0.1:" + tap.getPort());
			Files.write(sv.work.resolve("etc/dialplan.tbl"),
					"\"page\", $request=\"^INVITE\"; To=\"sip:1234@\", $action=pagerrauland, \"\"\n".getBytes());
			sv.start("-v", "pn.use=true", "-v", "autoexec.plugins.1=com.galvetix.pager.manager.PagerManagerLauncher",
					"-v", "net.upnp.use=true", "-v", "net.ip-gw=127.0.0.1", "-v", "net.upnp.multicast=false");
			AddrPort ap = new AddrPort("127.0.0.1", sv.port);

			String res = ManagementClient.invokeManagementPacket(ap, "pnmanage", "add alice 1 testapp " + TOKEN);
			assertTrue(res.startsWith("Succeeded"), res);
			res = ManagementClient.invokeManagementPacket(ap, "pnsendmsguser", "alice", "Missed call from bob", null, true);
			assertTrue(res.startsWith("Succeeded"), res);
			for (int i = 0; i < 50 && apn.notifications.isEmpty(); i++) Thread.sleep(100);
			assertTrue(!apn.notifications.isEmpty() && apn.notifications.get(0).startsWith(TOKEN), apn.notifications + sv.output());

			res = ManagementClient.invokeManagementPacket(ap, "portmap", "");
			assertTrue(igd.mappings.containsKey("UDP:" + sv.port) && res.contains(Integer.toString(sv.port)), res + igd.mappings);
			res = ManagementClient.invokeManagementPacket(ap, "routerinfo", "");
			assertTrue(res.contains("127.0.0.9"), res);

			try (SipPeer nurse = new SipPeer("nurse", sv.port)) {
				nurse.send(nurse.request("INVITE", "sip:1234@127.0.0.1:" + sv.port, "<sip:1234@127.0.0.1>", "p1", 1, "", null)
						.replace("From: <", "From: 200_Nurse <"));
				String r = nurse.fin(10000);
				assertTrue(r != null && r.startsWith("SIP/2.0 404") && r.contains("X-Pager-Response"), String.valueOf(r));
			}
			assertEquals("[1234:200:Nurse]", tap.pages.toString());
			res = ManagementClient.invokeManagementPacket(ap, "pagersend", "5678 hello");
			assertTrue(tap.pages.contains("5678:hello"), res + tap.pages);
			res = ManagementClient.invokeManagementPacket(ap, "pagerhandlerlist", "");
			assertTrue(res.contains("TapHandlerTCP, Ready"), res);
			assertEquals("OK", ManagementClient.invokeManagementPacket(ap, "pagermanage", "- logoff"));
			for (int i = 0; i < 50 && res.contains("Ready"); i++) {
				Thread.sleep(100);
				res = ManagementClient.invokeManagementPacket(ap, "pagerhandlerlist", "");
			}
			assertTrue(res.contains("TapHandlerTCP, Disconnected"), res);
		} finally {
			tap.close();
			apn.close();
			igd.close();
		}
	}
}
