/*
 * Stand-in for the Apple push notification gateway (binary interface over plain TCP), for the
 * Apn service plugin on loopback: java standin.push.ApnGateway <port>
 * with pn.apn.app.N.connection.gateway=127.0.0.1:<port> and pn.apn.app.N.socket.transport=1.
 */
package standin.push;

import standin.TcpStandin;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads command-2 frames (items: 1 device token, 2 payload, 3 notification id, 4 expiration,
 * 5 priority) and keeps each notification as "token-hex payload". A frame without a 32-byte
 * token or without a payload gets the error response (command 8, status, id) and the connection
 * is closed, as the gateway does.
 */
public class ApnGateway extends TcpStandin {
	public final List<String> notifications = new CopyOnWriteArrayList<>();

	public ApnGateway(int port) throws Exception {
		super(port);
	}

	@Override
	protected void serve(Socket s) {
		try (Socket sock = s) {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			for (;;) {
				int cmd = in.read();
				if (cmd < 0) return;
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				byte[] token = null, payload = null, id = new byte[4];
				for (int p = 0; p + 3 <= frame.length;) {
					int item = frame[p], len = ((frame[p + 1] & 0xff) << 8) | (frame[p + 2] & 0xff);
					byte[] v = java.util.Arrays.copyOfRange(frame, p + 3, p + 3 + len);
					if (item == 1) token = v;
					else if (item == 2) payload = v;
					else if (item == 3 && len == 4) id = v;
					p += 3 + len;
				}
				int status = (cmd != 2) ? 1 : (token == null) ? 2 : (token.length != 32) ? 5 : (payload == null) ? 4 : 0;
				if (status != 0) {
					out.write(new byte[] {8, (byte) status, id[0], id[1], id[2], id[3]});
					out.flush();
					return;
				}
				StringBuilder sb = new StringBuilder();
				for (byte b : token) sb.append(String.format("%02x", b));
				notifications.add(sb + " " + new String(payload, StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			// connection gone
		}
	}

	public static void main(String[] args) throws Exception {
		ApnGateway g = new ApnGateway(Integer.parseInt(args[0]));
		System.out.println("APN gateway stand-in on 127.0.0.1:" + g.getPort());
		g.start();
		while (true) {
			Thread.sleep(2000);
			for (String n : g.notifications) System.out.println("notification: " + n);
			g.notifications.clear();
		}
	}
}
