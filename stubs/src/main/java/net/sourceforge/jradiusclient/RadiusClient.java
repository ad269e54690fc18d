/*
 * Stand-in for the jradius-client library (net.sourceforge.jradiusclient), which Maven Central
 * does not serve. Only the members that com.galvetix.net.radius calls.
 */
package net.sourceforge.jradiusclient;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import net.sourceforge.jradiusclient.exception.RadiusException;

/**
 * A RADIUS client over one UDP socket: Access-Request to the authentication port (RFC 2865) and
 * Accounting-Request to the accounting port (RFC 2866). Replies are checked by identifier and
 * Response Authenticator.
 */
public class RadiusClient {
	private static final SecureRandom random = new SecureRandom();

	private final InetAddress host;
	private final int authPort;
	private final int acctPort;
	private final byte[] secret;
	private final DatagramSocket socket;

	public RadiusClient(String hostname, int authPort, int acctPort, String sharedSecret, int timeout)
		throws Exception {
		this.host = InetAddress.getByName(hostname);
		this.authPort = authPort;
		this.acctPort = acctPort;
		this.secret = sharedSecret.getBytes(StandardCharsets.UTF_8);
		this.socket = new DatagramSocket();
		this.socket.setSoTimeout(timeout);
	}

	/** Sends an Access-Request, tried up to retries times (at least once). */
	public RadiusPacket authenticate(RadiusPacket request, int retries) throws RadiusException {
		byte[] auth = new byte[16];
		random.nextBytes(auth);
		return send(request, auth, authPort, retries);
	}

	/** Sends an Accounting-Request once. */
	public RadiusPacket account(RadiusPacket request) throws RadiusException {
		return send(request, null, acctPort, 1);
	}

	public int getLocalPort() {
		return socket.getLocalPort();
	}

	public void closeSocket() {
		socket.close();
	}

	private RadiusPacket send(RadiusPacket req, byte[] auth, int port, int retries) throws RadiusException {
		byte[] data;
		try {
			byte[] attrs = hidePassword(req.encodeAttributes(), auth);
			int len = 20 + attrs.length;
			if (len > 4096) throw new RadiusException("packet too long: " + len);
			data = new byte[len];
			data[0] = req.getPacketType();
			data[1] = (byte) req.getPacketIdentifier();
			data[2] = (byte) (len >> 8);
			data[3] = (byte) len;
			System.arraycopy(attrs, 0, data, 20, attrs.length);
			if (auth == null) {
				// Accounting: MD5 over the packet with a zero authenticator, then the secret.
				auth = md5(data, secret);
			}
			System.arraycopy(auth, 0, data, 4, 16);
		} catch (RadiusException e) {
			throw e;
		} catch (Exception e) {
			throw new RadiusException(e.toString());
		}
		byte[] buf = new byte[4096];
		for (int i = 0; i < Math.max(1, retries); i++) {
			try {
				socket.send(new DatagramPacket(data, data.length, host, port));
				for (;;) {
					DatagramPacket dp = new DatagramPacket(buf, buf.length);
					socket.receive(dp);
					RadiusPacket reply = parseReply(buf, dp.getLength(), data[1], auth);
					if (reply != null) return reply;
				}
			} catch (SocketTimeoutException e) {
				// try again
			} catch (Exception e) {
				throw new RadiusException(e.toString());
			}
		}
		throw new RadiusException("no response from " + host.getHostAddress() + ":" + port);
	}

	/** A reply to this request with a valid Response Authenticator, else null (ignored). */
	private RadiusPacket parseReply(byte[] buf, int n, byte id, byte[] reqAuth) throws Exception {
		if (n < 20 || buf[1] != id) return null;
		int len = ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
		if (len < 20 || len > n) return null;
		byte[] check = Arrays.copyOf(buf, len);
		System.arraycopy(reqAuth, 0, check, 4, 16);
		if (!Arrays.equals(md5(check, secret), Arrays.copyOfRange(buf, 4, 20))) return null;
		RadiusPacket reply = new RadiusPacket(buf[0] & 0xff, buf[1] & 0xff);
		int p = 20;
		while (p + 2 <= len) {
			int alen = buf[p + 1] & 0xff;
			if (alen < 2 || p + alen > len) break;
			reply.setAttribute(new RadiusAttribute(buf[p] & 0xff, Arrays.copyOfRange(buf, p + 2, p + alen)));
			p += alen;
		}
		return reply;
	}

	/** User-Password (type 2) hidden as RFC 2865 section 5.2 says; other attributes as they are. */
	private byte[] hidePassword(byte[] attrs, byte[] auth) throws Exception {
		for (int p = 0; p + 2 <= attrs.length; p += attrs[p + 1] & 0xff) {
			if (attrs[p] != 2 || auth == null) continue;
			byte[] pw = Arrays.copyOfRange(attrs, p + 2, p + (attrs[p + 1] & 0xff));
			int plen = Math.max(16, (pw.length + 15) / 16 * 16);
			byte[] out = Arrays.copyOf(pw, plen);
			byte[] prev = auth;
			for (int i = 0; i < plen; i += 16) {
				byte[] b = md5(secret, prev);
				for (int j = 0; j < 16; j++) out[i + j] ^= b[j];
				prev = Arrays.copyOfRange(out, i, i + 16);
			}
			byte[] res = new byte[attrs.length - pw.length + plen];
			System.arraycopy(attrs, 0, res, 0, p);
			res[p] = 2;
			res[p + 1] = (byte) (plen + 2);
			System.arraycopy(out, 0, res, p + 2, plen);
			System.arraycopy(attrs, p + 2 + pw.length, res, p + 2 + plen, attrs.length - p - 2 - pw.length);
			return res;
		}
		return attrs;
	}

	private static byte[] md5(byte[] a, byte[] b) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(a);
		md.update(b);
		return md.digest();
	}
}
