/*
 * Part of the stand-ins for outside hosts (push gateway, TAP terminal): a TCP server on loopback
 * that serves each connection in a thread of its own.
 */
package standin;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class TcpStandin extends Thread {
	private final ServerSocket server;

	protected TcpStandin(int port) throws Exception {
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		setDaemon(true);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws Exception {
		server.close();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s));
				t.setDaemon(true);
				t.start();
			} catch (Exception e) {
				return;
			}
		}
	}

	protected abstract void serve(Socket s);
}
