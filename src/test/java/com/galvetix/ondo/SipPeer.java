package com.galvetix.ondo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SIP peer of the tests: one UDP socket on 127.0.0.1 that sends requests to the server and
 * waits for what comes back.
 */
public class SipPeer implements AutoCloseable {
	public final DatagramSocket sock;
	public final int port;
	public final String user;
	final int portServer;
	/** the loopback address this peer sends from */
	final String addr;

	public SipPeer(String user, int portServer) throws Exception {
		this(user, portServer, "127.0.0.1");
	}

	public SipPeer(String user, int portServer, String addr) throws Exception {
		this.user = user;
		this.portServer = portServer;
		this.addr = addr;
		sock = new DatagramSocket(0, InetAddress.getByName(addr));
		port = sock.getLocalPort();
	}

	public void send(String text) throws Exception {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		sock.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), portServer));
	}

	/** The next datagram whose first line starts with prefix, or null after timeout ms. */
	public String expect(String prefix, int timeout) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		byte[] r = new byte[65536];
		while (System.currentTimeMillis() < end) {
			sock.setSoTimeout((int)Math.max(1, end - System.currentTimeMillis()));
			DatagramPacket dp = new DatagramPacket(r, r.length);
			try {
				sock.receive(dp);
			} catch (SocketTimeoutException e) {
				return null;
			}
			String s = new String(r, 0, dp.getLength(), StandardCharsets.UTF_8);
			if (s.startsWith(prefix)) return s;
		}
		return null;
	}

	/** The next final response (1xx skipped), or null after timeout ms. */
	public String fin(int timeout) throws Exception {
		String r;
		while ((r = expect("SIP/2.0 ", timeout)) != null && r.startsWith("SIP/2.0 1"));
		return r;
	}

	/** REGISTERs this peer's contact, answering a Digest challenge; returns the last final response. */
	public String register(String password) throws Exception {
		String uri = "sip:127.0.0.1:" + portServer, to = "<sip:" + user + "@127.0.0.1>", id = "reg-" + user + port;
		send(request("REGISTER", uri, to, id, 1, "Expires: 3600\r\n", null));
		String r = fin(5000);
		if (r == null || !r.startsWith("SIP/2.0 401")) return r;
		send(request("REGISTER", uri, to, id, 2, "Expires: 3600\r\n" + digest(r, "REGISTER", uri, user, password), null));
		return fin(5000);
	}

	/** A request from this peer; extra holds more header lines ending with CRLF. */
	public String request(String method, String uri, String to, String callid, int cseq, String extra, String body) {
		return method + " " + uri + " SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP " + addr + ":" + port + ";branch=z9hG4bK-" + callid.hashCode() + "-" + cseq + method.length() + "\r\n"
				+ "Max-Forwards: 70\r\n"
				+ "From: <sip:" + user + "@127.0.0.1>;tag=" + user + "\r\n"
				+ "To: " + to + "\r\n"
				+ "Call-ID: " + callid + "\r\n"
				+ "CSeq: " + cseq + " " + method + "\r\n"
				+ "Contact: <sip:" + user + "@" + addr + ":" + port + ">\r\n"
				+ extra
				+ "Content-Length: " + (body == null ? 0 : body.getBytes(StandardCharsets.UTF_8).length) + "\r\n\r\n"
				+ (body == null ? "" : body);
	}

	/** The answer to a request received by this peer, headers copied from it. */
	public static String response(String req, String status, String extra, String body) {
		StringBuilder sb = new StringBuilder("SIP/2.0 " + status + "\r\n");
		for (String h : new String[] {"Via", "From", "To", "Call-ID", "CSeq", "Record-Route"}) {
			Matcher m = Pattern.compile("(?mi)^" + h + ":.*$").matcher(req);
			while (m.find()) {
				String line = m.group();
				if (h.equals("To") && !line.contains("tag=")) line += ";tag=callee";
				sb.append(line).append("\r\n");
			}
		}
		sb.append(extra);
		sb.append("Content-Length: " + (body == null ? 0 : body.getBytes(StandardCharsets.UTF_8).length) + "\r\n\r\n");
		if (body != null) sb.append(body);
		return sb.toString();
	}

	/** The value of the first header named name, or null. */
	public static String header(String msg, String name) {
		Matcher m = Pattern.compile("(?mi)^" + name + ":\\s*(.*?)\\s*$").matcher(msg);
		return m.find() ? m.group(1) : null;
	}

	/** The body of a message. */
	public static String body(String msg) {
		int i = msg.indexOf("\r\n\r\n");
		return i < 0 ? "" : msg.substring(i + 4);
	}

	/** The Authorization header answering the Digest challenge of a 401. */
	public static String digest(String res401, String method, String uri, String user, String password) throws Exception {
		String ch = header(res401, "WWW-Authenticate");
		String realm = param(ch, "realm"), nonce = param(ch, "nonce");
		String ha1 = md5(user + ":" + realm + ":" + password), ha2 = md5(method + ":" + uri);
		return "Authorization: Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce
				+ "\", uri=\"" + uri + "\", response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\", algorithm=MD5\r\n";
	}

	static String param(String h, String name) {
		Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(h);
		return m.find() ? m.group(1) : null;
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	@Override
	public void close() {
		sock.close();
	}
}
