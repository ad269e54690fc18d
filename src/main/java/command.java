import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

// Manager connector
public class command {
	public static void main(String[] args) {

		// check parameter
		if (args == null || args.length < 2) {
			System.out.println("usage: command <address:port> <command-name> [parameter]");
			System.exit(0);
		}

		String remoteAddress = args[0];
		String commandName = args[1];
		String param = null;
		if (args.length > 2) {
			param = args[2];
		}

		// parse address and port
		int remotePort = 5060;
		int index = remoteAddress.indexOf(':');
		if (index > 0) {
			remotePort = Integer.parseInt(remoteAddress.substring(index + 1));
			remoteAddress = remoteAddress.substring(0, index);
		}

		try {
			// open socket
			Socket manSocket = new Socket(remoteAddress, remotePort);
			OutputStream out = manSocket.getOutputStream();
			InputStream in = manSocket.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));

			// One timestamp seeds Call-ID, branch and tag, so the request and every MACK in this
			// run share the same three values.
			long seq = System.currentTimeMillis();
			String localAddress = InetAddress.getLocalHost().getHostAddress()
				+ ':' + manSocket.getLocalPort();
			String callId = "callid" + seq;
			String branch = "z9hG4bK" + seq;
			String fromTag = "tag" + seq;

			//send request
			StringBuilder sbuf = new StringBuilder();
			sendRequest(out, "MANAGEMENT", commandName, param, remoteAddress, localAddress,
					callId, branch, fromTag);

			//receive response and send ack
			int code;
			while ((code = receiveResponse(reader, sbuf)) < 200) {
				// Runs for every reply below 200; 0 means no status line was read, which ends the
				// loop. Each other such reply gets a MACK, and every reply body is appended to sbuf.
				if (code == 0) {
					break;
				}
				sendRequest(out, "MACK", null, null, remoteAddress, localAddress,
						callId, branch, fromTag);
			}

			//print management content
			System.out.println(sbuf.toString());

			in.close();
			out.close();
			manSocket.close();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Writes one header-only request. CSeq is always 1, and Command/Param lines appear only when
	 * non-null, so a MACK carries neither.
	 */
	static void sendRequest(OutputStream out, String method, String command,
			String param, String remoteAddress, String localAddress,
			String callId, String branch, String fromTag) throws Exception {

		StringBuilder sbuf = new StringBuilder();
		sbuf.append(method);
		sbuf.append(" sip:");
		sbuf.append(remoteAddress);
		sbuf.append(" SIP/2.0\r\n");
		sbuf.append("From: sip:");
		sbuf.append(localAddress);
		sbuf.append(";tag=");
		sbuf.append(fromTag);
		sbuf.append("\r\n");
		sbuf.append("To: sip:");
		sbuf.append(remoteAddress);
		sbuf.append("\r\n");
		sbuf.append("Via: SIP/2.0/TCP ");
		sbuf.append(localAddress);
		sbuf.append(";branch=");
		sbuf.append(branch);
		sbuf.append("\r\n");
		sbuf.append("CSeq: 1 ");
		sbuf.append(method);
		sbuf.append("\r\n");
		if (command != null) {
			sbuf.append("Command: ");
			sbuf.append(command);
			sbuf.append("\r\n");
		}
		if (param != null) {
			sbuf.append("Param: ");
			sbuf.append(param);
			sbuf.append("\r\n");
		}
		sbuf.append("Call-ID: ");
		sbuf.append(callId);
		sbuf.append("\r\n");
		sbuf.append("Content-Length: 0\r\n");
		sbuf.append("\r\n");

		out.write(sbuf.toString().getBytes());
		out.flush();
	}

	/**
	 * Reads header lines up to a blank line or end of stream, then reads a body of Content-Length
	 * bytes into sbuf. Returns the status code, or 0 if no "SIP/2.0" line came.
	 */
	static int receiveResponse(BufferedReader reader, StringBuilder sbuf)
			throws Exception {
		String line;
		int ret = 0;
		int con_len = 0;

		while ((line = reader.readLine()) != null) {
			// Only the first status line counts; the code is the text between the first and second
			// spaces.
			if (ret == 0 && line.startsWith("SIP/2.0")) {
				int firstSpace = line.indexOf(' ');
				if (firstSpace > 0) {
					int secondSpace = line.indexOf(' ', firstSpace + 1);
					if (secondSpace > 0) {
						String rcS = line.substring(firstSpace + 1, secondSpace);
						ret = Integer.parseInt(rcS);
					}
				}
			} else if (line.startsWith("Content-Length: ")) {
				// A non-numeric length throws here, and main prints the stack trace.
				con_len = Integer.parseInt(line.substring(line.indexOf(' ') + 1));
			} else if (line.length() == 0) {
				break;
			}
		}

		if (con_len > 0) {
			char[] buf = new char[con_len];
			int start = sbuf.length();
			int remaining = con_len;
			while (remaining > 0) {
				int n = reader.read(buf, 0, Math.min(buf.length, remaining));
				if (n < 0) {
					break;
				}
				sbuf.append(buf, 0, n);
				// Counted over the whole body, so a character split between reads counts right.
				remaining = con_len - sbuf.substring(start).getBytes().length;
			}
		}
		return ret;
	}

}
