/*
 * Replays SIP messages captured in a debug log against a UDP peer and records the exchange. The
 * log is scanned with a three-state filter: a line starting "listener: debug", followed
 * immediately by a "=============" line, opens a block, and the next "=============" line closes
 * it. Each block's lines are joined with CRLF and sent as one datagram to apLine. Replies are then
 * read until a non-1xx reply or a timeout. Any exception makes it return false; otherwise it
 * returns true.
 */
package com.galvetix.net.sip.util;

import com.galvetix.net.AddrPort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;

/**
 * デバッグログからSIPメッセージを抽出して指定先へUDPで送信し、
 * 送受信した内容を出力ファイルに記録するclass
 */
public class Effluent {
	
	/**
	 * Bit 1 of base skips response blocks, bit 2 skips request blocks, and bit 4 replaces the
	 * first Via of request blocks. timeout is the receive timeout in milliseconds.
	 */
	public static boolean doEffluent(int base, AddrPort apLine, String pathNameIn, String pathNameOut, int timeout) {
		FileReader in = null;
		FileOutputStream writer = null;
		java.net.DatagramSocket socket = null;
		try {
			File fileIn = new File(pathNameIn);
			in = new FileReader(fileIn);
			LineNumberReader reader = new LineNumberReader(in);
			// A null, empty or "-" output path turns recording off, and every write below is
			// skipped.
			if (pathNameOut != null && pathNameOut.length() > 0
					&& !pathNameOut.equals("-")) {
				writer = new FileOutputStream(pathNameOut);
			}
	
			// フィルタ状態（状態は0,1,2）
			int state = 0;
	
			// 置き換え用のVia
			String strVia = null;
			boolean fcutVia = false;
	
			// 送信データの保持バッファ
			java.lang.StringBuffer strbufReg = null;
	
			// 受信データのバッファ
			java.net.DatagramPacket packet = null;
	
			// Replies larger than this buffer are cut to 2024 bytes.
			byte[] buf = new byte[2024];
			packet = new java.net.DatagramPacket(buf, buf.length);
	
			socket = new java.net.DatagramSocket();
			socket.setSoTimeout(timeout);
			
			// The replacement Via uses the local interface chosen for apLine and this socket's own
			// port, which is the socket that reads the replies below.
			strVia = "Via: SIP/2.0/UDP "
				+Util.getLocalInterface(apLine.inetaddr, socket).toString();
			
			// 指定のlineからフィルタ
			String strLine = null;
			while ((strLine = reader.readLine()) != null) {
				if (state == 0) {
					if (strLine.startsWith("listener: debug")) {
						state = 1;
					}
					continue;
				}
				if (state == 1) {
					if (strLine.startsWith("=============")) {
						state = 2;
						strbufReg = new StringBuffer();
					} else {
						// Any line other than a separator right after the marker cancels the
						// block.
						state = 0;
					}
					continue;
				}
				if (state == 2) {
					if (strLine.startsWith("=============")) {
						state = 0;
						// request のdebugログ
						if (strbufReg.length() > 0) {
							byte[] res = strbufReg.toString().getBytes();
							socket.send(new java.net.DatagramPacket(
									res, res.length, apLine.inetaddr, apLine.port));
	
							// 送信内容の記録
							if (writer != null) {
								writer.write(new StringBuffer("<send>\n")
									.append(strbufReg.toString())
									.append("\n</send>\n\n").toString().getBytes());
							}
							String strResp = null;
							for(;;) {
								// 受信
								try {
									socket.receive(packet);
									strResp = new String(buf, 0, packet.getLength());
									if (writer != null) {
										strbufReg = new StringBuffer();
										strbufReg.append("<recv>\n");
										strbufReg.append(strResp);
										strbufReg.append("\n</recv>\n\n");
										writer.write(strbufReg.toString().getBytes());
									}
								} catch (java.net.SocketTimeoutException exc) {
									strResp = null;
									if (writer != null) {
										writer.write(new StringBuffer("<recv>\n")
											.append(exc.toString())
											.append("\n</recv>\n\n").toString().getBytes());
									}
								}
								// A provisional 1xx reply keeps the loop waiting for another
								// reply. A final reply or a timeout ends it.
								if (strResp == null || !strResp.startsWith("SIP/2.0 1")) {
									break;
								}
							}
						}
					} else {
						// The first line of a block decides its kind: a line starting "SIP/2.0" is
						// a response, anything else is a request. Setting state to 0 here drops
						// the block, though this line is still appended to the buffer.
						if (strbufReg.length() == 0) {
							// 初期状態
							if (strLine.startsWith("SIP/2.0")) {
								if ((base & 1) != 0) {
									state = 0;
								} else {
									fcutVia = false;
								}
							} else {
								// request
								if ((base & 2) != 0) {
									state = 0;
								} else {
									fcutVia = ((base & 4) != 0) ? true : false;
								}
							}
						}
						// Only the first Via line is replaced, because fcutVia is cleared at once.
						if (fcutVia && strLine.startsWith("Via:")) {
							fcutVia = false;
							strLine = strVia;
						}
						strbufReg.append(strLine);
						strbufReg.append("\r\n");
					}
				}
			}
			if (writer != null) {
				writer.close();
			}
	
			reader.close();
			in.close();
	
		} catch (Exception exp) {
			return false;
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (java.io.IOException e) {
			}
			try {
				if (in != null) {
					in.close();
				}
			} catch (java.io.IOException e) {
			}
			if (socket != null) {
				socket.close();
			}
		}
		return true;
	}

}
