/*
 * Stand-in for a TAP paging terminal (the host that pager.handler.TapHandlerTCP talks to), for
 * tests and runs on loopback: java standin.tap.TapTerminal <port>
 */
package standin.tap;

import standin.TcpStandin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts TCP connections and answers as a TAP terminal: "ESC PG1 password CR" gets ACK CR and
 * the go-ahead ESC [p CR; a block STX id CR text CR ETX checksum CR gets ACK CR when its checksum
 * is right (the page is kept in pages as "id:text"), else NAK CR; EOT CR gets RS CR and ESC EOT CR,
 * then the connection is closed.
 */
public class TapTerminal extends TcpStandin {
	public final List<String> pages = new CopyOnWriteArrayList<>();

	public TapTerminal(int port) throws Exception {
		super(port);
	}

	@Override
	protected void serve(Socket s) {
		try (Socket sock = s) {
			InputStream in = sock.getInputStream();
			OutputStream out = sock.getOutputStream();
			ByteArrayOutputStream rec = new ByteArrayOutputStream();
			ByteArrayOutputStream block = null;
			int c;
			while ((c = in.read()) >= 0) {
				if (block != null) {
					block.write(c);
					// the block ends with the CR after ETX and the three checksum characters
					byte[] b = block.toByteArray();
					if (c == '\r' && b.length >= 5 && b[b.length - 5] == 0x03) {
						out.write(checkBlock(b) ? new byte[] {0x06, '\r'} : new byte[] {0x15, '\r'});
						out.flush();
						block = null;
					}
					continue;
				}
				if (c == 0x02) {
					block = new ByteArrayOutputStream();
					block.write(c);
					continue;
				}
				if (c != '\r') {
					rec.write(c);
					continue;
				}
				byte[] r = rec.toByteArray();
				rec.reset();
				if (r.length >= 4 && r[0] == 0x1b && r[1] == 'P' && r[2] == 'G' && r[3] == '1') {
					out.write("110 1.8\r\u0006\r\u001b[p\r".getBytes());
				} else if (r.length == 1 && r[0] == 0x04) {
					out.write("\u001e\r\u001b\u0004\r".getBytes());
					out.flush();
					return;
				} else if (r.length == 0) {
					out.write("ID=".getBytes());
				}
				out.flush();
			}
		} catch (Exception e) {
			// connection gone
		}
	}

	/** Checks the checksum and keeps the page. */
	boolean checkBlock(byte[] b) {
		int end = b.length - 4;	// index of the first checksum character
		int sum = 0;
		for (int i = 0; i < end; i++) sum += b[i];
		String cs = "" + (char) ('0' | ((sum >> 8) & 0xf)) + (char) ('0' | ((sum >> 4) & 0xf)) + (char) ('0' | (sum & 0xf));
		if (!cs.equals(new String(b, end, 3))) return false;
		String body = new String(b, 1, end - 3);	// id CR text (without the CR before ETX)
		int cr = body.indexOf('\r');
		pages.add(body.substring(0, cr) + ":" + body.substring(cr + 1));
		return true;
	}

	public static void main(String[] args) throws Exception {
		TapTerminal t = new TapTerminal(Integer.parseInt(args[0]));
		System.out.println("TAP terminal stand-in on 127.0.0.1:" + t.getPort());
		t.start();
		while (true) {
			Thread.sleep(5000);
			for (String p : t.pages) System.out.println("page: " + p);
			t.pages.clear();
		}
	}
}
