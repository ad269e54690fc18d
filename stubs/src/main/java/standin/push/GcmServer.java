/*
 * Stand-in for the GCM HTTP connection server, for the Gcm service plugin on loopback:
 *   java standin.push.GcmServer <port>
 * with pn.gcm.app.N.connection.server=http://127.0.0.1:<port>/gcm/send
 */
package standin.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes each POST to /gcm/send as one message to one device: keeps the request body and answers
 * 200 with a JSON result of one success (or 401 without an "Authorization: key=" header).
 */
public class GcmServer {
	public final List<String> messages = new CopyOnWriteArrayList<>();
	private final HttpServer http;
	private long idNext = 1;

	public GcmServer(int port) throws Exception {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5);
		http.createContext("/gcm/send", this::send);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void close() {
		http.stop(0);
	}

	synchronized void send(HttpExchange x) throws java.io.IOException {
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String auth = x.getRequestHeaders().getFirst("Authorization");
		byte[] res;
		int code;
		if (auth == null || !auth.startsWith("key=")) {
			code = 401;
			res = "Unauthorized".getBytes(StandardCharsets.UTF_8);
		} else {
			messages.add(body);
			code = 200;
			long id = idNext++;
			res = ("{\"multicast_id\":" + id + ",\"success\":1,\"failure\":0,\"canonical_ids\":0,\"results\":[{\"message_id\":\"0:" + id + "\"}]}")
				.getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		}
		x.sendResponseHeaders(code, res.length);
		try (OutputStream os = x.getResponseBody()) {
			os.write(res);
		}
	}

	public static void main(String[] args) throws Exception {
		GcmServer g = new GcmServer(Integer.parseInt(args[0]));
		System.out.println("GCM server stand-in: http://127.0.0.1:" + g.getPort() + "/gcm/send");
		while (true) {
			Thread.sleep(2000);
			for (String m : g.messages) System.out.println("message: " + m);
			g.messages.clear();
		}
	}
}
