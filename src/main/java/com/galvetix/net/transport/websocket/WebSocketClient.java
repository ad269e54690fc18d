/*
 * Runs a command-line WebSocket client test and reassembles SIP messages from WebSocket frame
 * payloads. main parses options and a URI into a WebSocketClientHandshake, opens a socket and
 * sends the upgrade request. It reads the response head, and on a 101 status with a matching
 * accept value it sends one text frame and reads one frame back. receivePacket passes each payload
 * to appendRecvPacketBuffer, which splits it into CRLF lines for appendRecvPacketBufferLine and
 * appendRecvPacketBufferLineToHeader and then collects the body. The receive state lives in static
 * fields, so one message is reassembled at a time, from frames fed in arrival order.
 */
package com.galvetix.net.transport.websocket;

import com.galvetix.common.ByteUtil;
import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.SIPheadVal;
import com.galvetix.net.sip.SIPheaderTable;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.str.StrUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.Socket;

public class WebSocketClient {

	public static void main(String args[]) {
		if (args == null || args.length <= 0 || args[0] == null) {
			return;
		}

		WebSocketClientHandshake handshake = new WebSocketClientHandshake();
		String szUri = args[0];
		String szSocks = null;
		int sizeNoData = 200;
		
		// Each option takes the next argument only when one exists and does not start with '-';
		// otherwise the flag is skipped and the next argument is examined as an option, and
		// unrecognised arguments are ignored.
		for (int i=1; i<args.length; i++) {
			if (args[i].equals("-s") && i+1 < args.length && args[i+1].charAt(0) != '-') {
				szSocks = args[++i];
			} else if (args[i].equals("-u") && i+1 < args.length && args[i+1].charAt(0) != '-') {
				handshake.stat.szUserAgent = args[++i];
			} else if (args[i].equals("-o") && i+1 < args.length && args[i+1].charAt(0) != '-') {
				handshake.stat.szOrigin = args[++i];
			} else if (args[i].equals("-p") && i+1 < args.length && args[i+1].charAt(0) != '-') {
				handshake.stat.szSecWebSocketProtocol = args[++i];
			} else if (args[i].equals("-e") && i+1 < args.length && args[i+1].charAt(0) != '-') {
				handshake.stat.szSecWebSocketExtensions = args[++i];
			} else if (args[i].equals("-x") && i+1 < args.length && args[i+1].charAt(0) != '-') {
				// -x may be repeated; each value is trimmed and given its own CRLF, so
				// composeRequestPacket can insert the accumulated block verbatim before the final
				// blank line.
				if (handshake.szExtendedHeader == null) {
					handshake.szExtendedHeader = new StringBuilder()
							.append(args[++i].trim()).append("\r\n").toString();
				} else {
					handshake.szExtendedHeader = new StringBuilder()
							.append(handshake.szExtendedHeader)
							.append(args[++i].trim()).append("\r\n").toString();
				}
			} else if (args[i].equals("-f") && i+1 < args.length && args[i+1].charAt(0) != '-') {
				// This parsing runs before the try block, so a non-numeric -f value throws
				// NumberFormatException out of main.
				sizeNoData = Integer.parseInt(args[++i]);
			}
		}

		try {
			AddrPort addrPort = null;
			if (szSocks != null) {
				// With -s the socket goes to that host on default port 80, while the Host header
				// is still taken from the URI whenever it contains a slash.
				addrPort = new AddrPort(szSocks, 80);
			}

			// parse URI
			if (szUri.startsWith("ws://")) {
				szUri = szUri.substring(5);
			} else if (szUri.startsWith("http://")) {
				szUri = szUri.substring(7);
			}

			int idx = szUri.indexOf('/');
			if (idx > 0) {
				handshake.stat.szHost = szUri.substring(0, idx);
				handshake.stat.szResourceName = szUri.substring(idx);

				if (addrPort == null) {
					addrPort = new AddrPort(handshake.stat.szHost, 80);
				}
			} else if (szSocks != null) {
				// With no slash but a proxy, the proxy name becomes the Host header and the whole
				// remainder is sent as the request target.
				handshake.stat.szHost = szSocks;
				handshake.stat.szResourceName = szUri;
			} else {
				// With no slash and no proxy, the remainder is the host and the resource defaults
				// to "/".
				handshake.stat.szHost = szUri;
				handshake.stat.szResourceName = "/";

				if (addrPort == null) {
					addrPort = new AddrPort(handshake.stat.szHost, 80);
				}
			}

			if (handshake.stat.szUserAgent == null) {
				handshake.stat.szUserAgent = "Blake v0.1";
			}

			// addrPort is assigned on every branch above, so it is non-null here.
			Socket sock = new Socket(addrPort.getInetAddr(), addrPort.port);
			OutputStream out = sock.getOutputStream();
			InputStream in = sock.getInputStream();

			// composeRequestPacket also generates the key and stores the expected accept value, so
			// it must run before receiveHttpResponse compares the server's header.
			byte[] bufRequest = handshake.composeRequestPacket();
			sendHttpPacket(sock, out, bufRequest);

			// The response head is read byte by byte so that frame bytes after it stay in the stream.
			ByteArrayOutputStream baoHead = new ByteArrayOutputStream();
			int iTail = 0;
			int b;
			while ((b = in.read()) >= 0) {
				baoHead.write(b);
				// iTail holds the last four bytes read, oldest in the top byte, because the shift
				// pushes older bytes out of the int; it equals 0x0D0A0D0A exactly when the last
				// four bytes were CR LF CR LF. If the stream ends first, the loop stops with
				// whatever was read.
				iTail = (iTail << 8) | b;
				if (iTail == 0x0D0A0D0A) {
					break;
				}
			}
			// The reader replays the captured head and then continues into the socket stream, so
			// receiveHttpResponse can still read a body that follows the head.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new SequenceInputStream(new ByteArrayInputStream(baoHead.toByteArray()), in)));

			int iStatusCode = receiveHttpResponse(sock, reader, handshake);
			// Both conditions are required: the status must be 101 and receiveHttpResponse must
			// have found a Sec-WebSocket-Accept equal to the value derived from the sent key.
			if (iStatusCode == 101 && handshake.flagMatchedAccpet) {
				System.out.println("HANDSHAKE: Succeed\r\n");

				WebSocketFrameHandler frameHandler =
					new WebSocketFrameHandler(true, in, out, new Logging());

				// The timeouts govern socket reads: 1000 ms before the echo is sent, 3000 ms while
				// waiting for the reply.
				sock.setSoTimeout(1000);
						
				try {
					// send echo
					// A client frame must be masked (RFC 6455 5.1), so it is composed as a client frame.
					frameHandler.sendTextFrame("Hello");

					// receive echo
					sock.setSoTimeout(3000);
					
					// A read that exceeds the timeout throws SocketTimeoutException, which the
					// catch below prints before the streams are closed.
					frameHandler.receiveFrame();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				System.out.println("HANDSHAKE: Failed");
			}

			in.close();
			out.close();
			sock.close();

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints the request together with local and remote endpoints, then writes and flushes it; new
	 * String uses the platform default charset, as getBytes does in composeRequestPacket.
	 */
	private static void sendHttpPacket(Socket sock, OutputStream out, byte[] bufRequest)
																			throws Exception {
		StringBuilder sbDebug = new StringBuilder();
		sbDebug.append("SEND: ");
		sbDebug.append(sock.getLocalAddress().getHostAddress());
		sbDebug.append(':');
		sbDebug.append(sock.getLocalPort());
		sbDebug.append(" --> ");
		sbDebug.append(sock.getInetAddress().getHostAddress());
		sbDebug.append(':');
		sbDebug.append(sock.getPort());
		sbDebug.append("\r\n========================================\r\n");
		sbDebug.append(new String(bufRequest));
		sbDebug.append("========================================\r\n");

		System.out.println(sbDebug.toString());

		out.write(bufRequest);
		out.flush();
	}

	/**
	 * Returns the status code, or 0 when no status line is parsed, and sets flagMatchedAccpet.
	 * iState 0 skips leading empty lines and takes the status line, 1 reads headers up to the
	 * blank line, and 2 reads the body size and content.
	 */
	static int receiveHttpResponse(Socket sock, BufferedReader reader, WebSocketClientHandshake handshake)
																			throws Exception {
		StringBuilder sbInfo = new StringBuilder();

		int retStatusCode = 0;
		int iState = 0;
		boolean flagHasBody = false;
		boolean flagChunked = false;
		int iBodyLength = 0;
		String line;
		while ((line = reader.readLine()) != null) {
			if (iState == 0) {
				if (line.length() == 0) {
					continue;
				}
				
				sbInfo.append(line);
				sbInfo.append("\r\n");

				if (line.startsWith("HTTP/")) {
					// The code runs from index 9 to the next space: in "HTTP/1.1 101 Switching
					// Protocols" that space is at 12, giving "101"; with no space after the code,
					// it stays 0.
					int idx = line.indexOf(' ', 9);
					if (idx > 0) {
						retStatusCode = Integer.parseInt(line.substring(9, idx));
					}
				}

				iState++;
			} else {
				sbInfo.append(line);
				sbInfo.append("\r\n");

				if (iState == 1) {
					if (line.length() == 0) {
						iState++;
						// A body is expected only when Content-Type or Content-Length appeared;
						// otherwise reading stops at the blank line.
						if (!flagHasBody) {
							break;
						}
					} else if (StrUtil.startsWithIgnoreCase(line, "Sec-WebSocket-Accept:")) {
						// 21 is the length of "Sec-WebSocket-Accept:". The prefix match ignores
						// case but the value comparison is exact, and a repeated header overwrites
						// the earlier result.
						handshake.flagMatchedAccpet = line.substring(21).trim().
								equals(handshake.stat.szSecWebSocketAccept);
					}

					if (StrUtil.startsWithIgnoreCase(line, "Content-Type:")) {
						flagHasBody = true;
					}

					if (StrUtil.startsWithIgnoreCase(line, "Content-Length:")) {
						flagHasBody = true;
						// 15 is the length of "Content-Length:", and 18 below is the length of
						// "Transfer-Encoding:".
						iBodyLength = Integer.parseInt(line.substring(15).trim());
					}

					if (StrUtil.startsWithIgnoreCase(line, "Transfer-Encoding:")) {
						if (line.substring(18).trim().toLowerCase().equals("chunked")) {
							flagChunked = true;
						}
					}

				} else if (iState == 2) {
					if (flagChunked) {
						// In chunked mode the first body line is the hex chunk size, so "1a" gives
						// 26 bytes.
						iBodyLength = Integer.parseInt(line.trim(), 16);
					}

					if (iBodyLength > 0) {//todo //chunkedの場合に続きがある
						char[] chContent = new char[Math.min(iBodyLength, 4096)];
						int remaining = iBodyLength;
						while (remaining > 0) {
							// Up to remaining chars are requested per read.
							int n = reader.read(chContent, 0, Math.min(remaining, chContent.length));
							if (n < 0) {
								break;
							}
							sbInfo.append(chContent, 0, n);
							// remaining is counted in bytes: the decoded chars are re-encoded, so
							// three characters that take 3 bytes each in UTF-8 subtract 9. The
							// loop ends early at end of stream.
							remaining -= new String(chContent, 0, n).getBytes().length;
						}
						break;
					}
				}
			}
		}

		StringBuilder sb = new StringBuilder();
		sb.append("RECEIVE: ");
		sb.append(sock.getInetAddress().getHostAddress());
		sb.append(':');
		sb.append(sock.getPort());
		sb.append(" --> ");
		sb.append(sock.getLocalAddress().getHostAddress());
		sb.append(':');
		sb.append(sock.getLocalPort());
		sb.append("\r\n========================================\r\n");
		sb.append(sbInfo.toString());
		sb.append("\r\n========================================\r\n");

		System.out.println(sb.toString());

		return retStatusCode;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// RECEIVE SIP PACKET
	///////////////////////////////////////////////////////////////////////////////////////////////
	private static StringBuilder bufRecvIncompleteLine = null;
	/**
	 * szRecvLastLine holds the most recent header line, still open to folding; it is added to
	 * headerRecv only when a following non-continuation line or the final frame arrives.
	 */
	private static String  szRecvLastLine;
	/**
	 * The request line is the first complete line of the message.
	 */
	private static String  szRecvReqLine;
	private static SIPheaderTable headerRecv;
	/**
	 * baoRecvContent stays null until the blank line after the headers; once set, every later byte
	 * of the message is body.
	 */
	private static ByteArrayOutputStream baoRecvContent;
	/**
	 * sizeFragmented is -1 until the first single-frame message, whose payload length is then
	 * clamped to 500..6000: 120 gives 500, 1200 stays 1200, and 8000 gives 6000. After that it is
	 * never set again.
	 */
	private static int sizeFragmented = -1;
	
	/**
	 * Call once per received frame on the same connection. It returns a SIPpacket when a final
	 * frame completes the message, and null when the handler yields no payload or more fragments
	 * are pending.
	 */
	public static SIPpacket receivePacket(Socket sock, WebSocketFrameHandler frameHandler)
																			throws Exception {
		//receive WebSocket Frame
		byte[] bufPayload = frameHandler.receiveFrame();
		if (bufPayload == null) {
			return null;
		}

		StringBuilder sbDebug = new StringBuilder();
		sbDebug.append("Debug: ReceivePacket: opcode=");
		sbDebug.append(frameHandler.getRecvDataFrameOpcode());
		sbDebug.append(" first="); sbDebug.append(frameHandler.isFirstFrame());
		sbDebug.append(" fin="); sbDebug.append(frameHandler.isFinalFrame());
		sbDebug.append(" size=");sbDebug.append(bufPayload.length);
		System.out.println(sbDebug.toString());

		if (frameHandler.isSingleFrame()) {
		}
		
		// State is reset only on a message's first frame, so continuation frames append to what
		// earlier calls collected.
		if (frameHandler.isFirstFrame()) {
			byte bType = frameHandler.getRecvDataFrameOpcode();

			// only TEXT(1) or BINARY(2) data frames are accepted
			if (bType != 1 && bType != 2) {
				// 1002 is the RFC 6455 protocol-error close code.
				frameHandler.sendCloseFrame(1002, "Invalid Data Frame Type");
				throw new WebSocketPacketException("Invalid Data Frame Type");
			}

			headerRecv  = new SIPheaderTable();
			baoRecvContent = null;
			bufRecvIncompleteLine = null;
			szRecvLastLine = null;
			szRecvReqLine = null;
			
			if (sizeFragmented < 0 && frameHandler.isFinalFrame()) {
				sizeFragmented  = bufPayload.length;
				if (sizeFragmented < 500) {
					sizeFragmented = 500;
				} else if (sizeFragmented  > 6000) {
					sizeFragmented = 6000;
				}
			}
		}
		
		appendRecvPacketBuffer(frameHandler, bufPayload);

		if (frameHandler.isFinalFrame()) {//final
			// Flushes the last pending header line; if there is none, because no header followed
			// the request line, the call sends a close frame and throws.
			appendRecvPacketBufferLineToHeader(frameHandler, szRecvLastLine);

			System.out.println("debug: RECV PACKET: =========================");
			System.out.println(szRecvReqLine);

			Object array[] = headerRecv.getArray();
			int arrayLen = headerRecv.getArrayCount();
			StringBuilder sbHeader = new StringBuilder();
			for (int i=0; i<arrayLen; i++) {
				SIPheadVal sipHeader = (SIPheadVal)array[i];
				// Only headers with a non-empty value are printed.
				if (sipHeader == null || sipHeader.val == null || sipHeader.val.length() <= 0) {
					continue;
				}

				sbHeader.append("[");
				sbHeader.append(sipHeader.key);
				sbHeader.append("]: ");
				sbHeader.append(sipHeader.val);
				sbHeader.append("\r\n");
			}
			System.out.println(sbHeader.toString());
			
			if (baoRecvContent != null) {
				System.out.println("\r\n---------------------------------------------");
				System.out.print(baoRecvContent.toString("UTF-8"));
				System.out.println("\r\n---------------------------------------------");
			}

			InetAddress inetAddr = sock.getInetAddress();
			AddrPort remoteAddrPort = new AddrPort(inetAddr, sock.getPort());
	
			SIPpacket sipPkt = new SIPpacket(remoteAddrPort,
					szRecvReqLine, headerRecv,
					baoRecvContent != null ? baoRecvContent.toByteArray() : null,
					null, false);
			return sipPkt;
		}

		return null;
	}
	
	/**
	 * Splits one payload into CRLF-terminated lines and carries a partial line across frames in
	 * bufRecvIncompleteLine. At the first empty line it switches to body mode, and every later
	 * byte goes to baoRecvContent.
	 */
	static void appendRecvPacketBuffer(WebSocketFrameHandler frameHandler, byte[] bufRecv)
																			throws Exception {
		// 先頭のFrameがFirst、最後のFrameが Final Frame

		int idxBuf = 0;
		if (baoRecvContent != null) {
			// 途中からContent本文受信
			baoRecvContent.write(bufRecv, 0, bufRecv.length);
			return;
		}
		if (bufRecv.length == 0) {
			return;
		}

		if (bufRecvIncompleteLine != null) {
			// This branch handles a CRLF split across frames: the pending text ends with CR and
			// this frame starts with LF.
			if ((bufRecvIncompleteLine.charAt(bufRecvIncompleteLine.length() - 1) == '\r') &&
				bufRecv[0] == '\n') {
				//行の受信完了
				//lengthが 1の場合、空行はContent開始行
				if (bufRecvIncompleteLine.length() <= 1) {
					//Contentの開始
					baoRecvContent = new ByteArrayOutputStream();
					if (bufRecv.length - 1 > 0) {
						baoRecvContent.write(bufRecv, 1, bufRecv.length-1);
					}
					return;
				}

				//CRを削除して、内容が確定
				bufRecvIncompleteLine.deleteCharAt(bufRecvIncompleteLine.length() - 1);

				appendRecvPacketBufferLine(frameHandler, bufRecvIncompleteLine.toString());
				bufRecvIncompleteLine = null;
				// Skips the LF that completed the line.
				idxBuf = 1;
			} else {
				// Otherwise the pending text runs to the first CRLF in this frame, for example
				// pending "Via: SIP/2.0/W" plus frame "SS x\r\n..." completes "Via: SIP/2.0/WSS x"
				// and resumes at index 6. If the frame has no CRLF, the whole frame joins the
				// pending text.
				int idxCR = ByteUtil.indexOfBySimple(bufRecv, ByteUtil.CRLF, idxBuf);
				if (idxCR < 0) {
					bufRecvIncompleteLine.append(new String(bufRecv, "UTF-8"));
					return;
				}

				//append
				bufRecvIncompleteLine.append(new String(bufRecv, idxBuf, idxCR - idxBuf, "UTF-8"));

				appendRecvPacketBufferLine(frameHandler, bufRecvIncompleteLine.toString());
				bufRecvIncompleteLine = null;
				idxBuf = idxCR + 2;
			}
		}

		byte bufCRLF[] = ByteUtil.CRLF;
		while (idxBuf < bufRecv.length) {
			int idxCRLF = ByteUtil.indexOfBySimple(bufRecv, bufCRLF, idxBuf);
			if (idxCRLF < 0) {
				break;
			}
			// A CRLF at the start of the remaining bytes is the empty line that ends the headers;
			// the rest of the frame after it is body.
			if (idxCRLF == idxBuf) {
				//空行: Contentの開始
				baoRecvContent = new ByteArrayOutputStream();
				if (bufRecv.length - (idxBuf+2) > 0) {
					idxBuf += 2;
					baoRecvContent.write(bufRecv, idxBuf, bufRecv.length - idxBuf);
				}
				return;
			}

			appendRecvPacketBufferLine(frameHandler, new String(bufRecv, idxBuf, idxCRLF - idxBuf, "UTF-8"));
			idxBuf = idxCRLF + 2;
		}

		// Bytes after the last CRLF become the pending line; a trailing lone CR kept here is what
		// the split-CRLF check matches on the next frame.
		if (bufRecv.length - idxBuf > 0) {
			if (bufRecvIncompleteLine == null) {
				bufRecvIncompleteLine = new StringBuilder();
			} else {
				bufRecvIncompleteLine.setLength(0);
			}
			bufRecvIncompleteLine.append(new String(bufRecv, idxBuf, bufRecv.length - idxBuf, "UTF-8"));
		}
	}

	/**
	 * The first line becomes the request line. Later lines are held one behind in szRecvLastLine,
	 * so a line starting with space or tab is folded into it with one space: "Subject: a" then
	 * "\tb" becomes "Subject: a b".
	 */
	static void appendRecvPacketBufferLine(WebSocketFrameHandler frameHandler, String szLine)
																			throws Exception {
		if (szRecvReqLine == null) {
			szRecvReqLine = szLine;
		} else {
			if (szRecvLastLine == null) {
				szRecvLastLine = szLine;
			} else {
				char ch = szLine.charAt(0);
				//複数行対応
				if (ch == ' ' || ch == '\t') {
					StringBuilder sb = new StringBuilder(szRecvLastLine.length() + szLine.length() + 1);
					sb.append(szRecvLastLine);
					szLine = szLine.trim();
					sb.append(' ');
					sb.append(szLine);
					szRecvLastLine = sb.toString();
				} else {
					// A non-continuation line closes the previous header, which is committed
					// before the new one is held.
					appendRecvPacketBufferLineToHeader(frameHandler, szRecvLastLine);
					szRecvLastLine = szLine;
				}
			}
		}
	}

	/**
	 * A null line or a line headerRecv rejects makes the handler send close code 1002 and throws
	 * WebSocketPacketException. The static state is then left as is until the next first frame
	 * resets it.
	 */
	static void appendRecvPacketBufferLineToHeader(WebSocketFrameHandler frameHandler, String szLine)
																			throws Exception {
		if (szLine != null && headerRecv.add(szLine)) {
			return;
		}

		//error
		frameHandler.sendCloseFrame(1002, "Invalid SIP packet");
		throw new WebSocketPacketException("Invalid SIP packe");
		
	}
}
