package com.galvetix.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import javax.mail.Session;

import org.junit.jupiter.api.Test;

class InternetMailSender2Test {

	/** A plain SMTP peer for one connection: it records the envelope and the DATA text. */
	static class SmtpPeer extends Thread {
		final ServerSocket ss;
		final StringBuffer got = new StringBuffer();

		SmtpPeer() throws Exception {
			ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
			ss.setSoTimeout(10000);
			setDaemon(true);
			start();
		}

		public void run() {
			try (ServerSocket s0 = ss; Socket s = ss.accept()) {
				s.setSoTimeout(10000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true);
				out.print("220 test SMTP\r\n");
				out.flush();
				for (String l; (l = in.readLine()) != null;) {
					String cmd = l.toUpperCase();
					if (cmd.startsWith("MAIL") || cmd.startsWith("RCPT"))
						got.append(l).append('\n');
					if (cmd.equals("DATA")) {
						out.print("354 go on\r\n");
						out.flush();
						while (!(l = in.readLine()).equals("."))
							got.append(l).append('\n');
					}
					out.print(cmd.equals("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
					out.flush();
					if (cmd.equals("QUIT"))
						break;
				}
			} catch (Exception e) {
				got.append("peer failed: ").append(e);
			}
		}
	}

	@Test
	void sendsAMailToTheSmtpPeer() throws Exception {
		SmtpPeer peer = new SmtpPeer();
		// The sender uses the default mail session; its first creator sets the port of the peer.
		Properties p = new Properties();
		p.setProperty("mail.smtp.host", "127.0.0.1");
		p.setProperty("mail.smtp.port", Integer.toString(peer.ss.getLocalPort()));
		p.setProperty("mail.smtp.timeout", "10000");
		Session.getDefaultInstance(p, null);

		InternetMail im = new InternetMail();
		im.setFrom("server@example.com", "SIP server");
		im.setTo("admin@example.com");
		im.setSubject("alert", "UTF-8");
		im.addText("registrar down", "UTF-8");
		InternetMailSender2 sender = new InternetMailSender2("127.0.0.1", null, null, null, false);
		sender.sendMail(im);
		sender.close();
		peer.join(10000);

		String got = peer.got.toString();
		assertTrue(got.contains("MAIL FROM:<server@example.com>"), got);
		assertTrue(got.contains("RCPT TO:<admin@example.com>"), got);
		assertTrue(got.contains("Subject: alert"), got);
		assertTrue(got.contains("registrar down"), got);
	}
}
