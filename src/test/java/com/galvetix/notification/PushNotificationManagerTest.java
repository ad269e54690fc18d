package com.galvetix.notification;

import static org.junit.jupiter.api.Assertions.*;

import com.galvetix.common.Envrnmt;
import com.galvetix.format.json.JsonObject;
import com.galvetix.net.transport.tls.TlsSocketUtil;
import com.galvetix.notification.plugins.service.apn.ApnApplicationRecord;
import com.galvetix.notification.plugins.service.apn.ApnConnectionBase;
import com.galvetix.notification.plugins.service.apn.ApnFeedbackTimerTask;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.push.ApnGateway;

/**
 * A device registered in the device database (in-process HSQLDB here) gets a notification
 * for its user through the Apn plugin, delivered to the APN gateway stand-in.
 */
class PushNotificationManagerTest {
	static final String TOKEN = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";

	static Envrnmt env(String db, ApnGateway apn) {
		Envrnmt env = new Envrnmt();
		env.setStr("pn.ini.file", "-");
		env.setFlag("file.log.pn.enable", false);
		env.setStr("pn.database.url", "jdbc:hsqldb:mem:" + db);
		env.setFlag("pn.database.create.table", true);
		env.setStr("pn.apn.app.1.appid", "testapp");
		env.setStr("pn.apn.app.1.connection.gateway", "127.0.0.1:" + apn.getPort());
		env.setStr("pn.apn.app.1.connection.noc", "1");
		env.setStr("pn.apn.app.1.socket.transport", "1");
		return env;
	}

	@Test
	void notifiesRegisteredDevice() throws Throwable {
		ApnGateway apn = new ApnGateway(0);
		apn.start();
		PushNotificationManager mgr = new PushNotificationManager(env("pntest", apn), null);
		mgr.start();
		try {
			assertTrue(mgr.addDeviceRecord("alice", "apn", "testapp", TOKEN, (short) 3, null, null, "UA", "127.0.0.1", (short) -1, null, null));
			assertTrue(mgr.isExistingUser("alice"));
			assertThrows(PushNotificationException.class, () -> mgr.addDeviceRecord("alice", "apn", "otherapp", TOKEN, (short) 3, null, null, "UA", "127.0.0.1", (short) -1, null, null));
			mgr.queueNotification("alice", "Missed call from bob");
			for (int i = 0; i < 50 && apn.notifications.isEmpty(); i++) Thread.sleep(100);
			assertEquals(1, apn.notifications.size());
			assertTrue(apn.notifications.get(0).startsWith(TOKEN + " {\"aps\":{\"alert\":\"Missed call from bob\""), apn.notifications.get(0));

			PushNotificationQueueRecord rec = new PushNotificationQueueRecord("alice", "Call from carol");
			rec.custom = new JsonObject(null, Collections.singletonMap("caller", "carol"));
			mgr.queueNotification(rec);
			for (int i = 0; i < 50 && apn.notifications.size() < 2; i++) Thread.sleep(100);
			assertEquals(2, apn.notifications.size());
			assertTrue(apn.notifications.get(1).endsWith("},\"caller\":\"carol\"}"), apn.notifications.get(1));
		} finally {
			mgr.toDie();
			apn.close();
		}
	}

	@Test
	void feedbackStartsAgainAfterAFailedStart() throws Exception {
		ServerSocket feedback = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		ApnApplicationRecord ar = new ApnApplicationRecord();
		ar.gateway = "127.0.0.1";
		ar.portRemote = feedback.getLocalPort() - 1;	// the feedback service is on portRemote + 1
		ar.transport = 1;
		feedback.close();
		assertFalse(ApnFeedbackTimerTask.startFeedbackMonitor(ar, null, null), "feedback service down");
		try (ServerSocket up = new ServerSocket(ar.portRemote + 1, 5, InetAddress.getLoopbackAddress())) {
			assertTrue(ApnFeedbackTimerTask.startFeedbackMonitor(ar, null, null), "feedback service up again");
			up.accept().close();
		}
	}

	@Test
	void fullQueueRefusesNotification() throws Throwable {
		ApnGateway apn = new ApnGateway(0);
		apn.start();
		Envrnmt env = env("pnfull", apn);
		env.setStr("pn.queue.size", "1");
		PushNotificationManager mgr = new PushNotificationManager(env, null);
		try {
			assertTrue(mgr.queueNotification("alice", "first"));	// not started yet: nothing takes from the queue
			assertFalse(mgr.queueNotification("alice", "second"), "queue full");
		} finally {
			mgr.start();
			mgr.toDie();
			apn.close();
		}
	}

	@Test
	void tlsGatewayNameIsVerified(@TempDir Path dir) throws Exception {
		String jks = dir.resolve("gw.jks").toString();
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "gw",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "JKS", "-keystore", jks, "-storepass", "changeit", "-keypass", "changeit")
				.inheritIO().start().waitFor());
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(jks)) { ks.load(in, "changeit".toCharArray()); }
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		ServerSocket gw = TlsSocketUtil.createServerSocketFactoryFromJKS(jks, "changeit".toCharArray(), true).createServerSocket(0);
		new Thread(() -> { while (!gw.isClosed()) try (Socket s = gw.accept()) { ((SSLSocket) s).startHandshake(); } catch (Exception e) {} }).start();
		ApnApplicationRecord rec = new ApnApplicationRecord();
		rec.socketfactory = ctx.getSocketFactory();
		var conn = new ApnConnectionBase() {
			void open(String host) throws Exception { ar = rec; ar.gateway = host; openSocket(gw.getLocalPort()); socket.close(); }
		};
		try {
			conn.open("localhost");
			assertThrows(SSLHandshakeException.class, () -> conn.open("127.0.0.1"), "certificate names localhost only");
			rec.flagValidatePeer = false;
			conn.open("127.0.0.1");
		} finally {
			gw.close();
		}
	}
}
