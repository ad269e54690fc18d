/*
 * Runs the server side of the WebSocket opening handshake on a pair of streams. receiveHttpRequest
 * reads the client's GET request into a WebSocketHandshakeStat and picks a status: 101, 200, 400,
 * 404, 413 or 426. composeResponsePacket turns that status into response bytes. doHttpHandshake
 * chains the two, lets an optional inspection plugin veto the request, writes the response and
 * returns the stat only when the connection was upgraded. The 200 page and the plugin are static
 * state shared by every connection, and init loads them, so init must run before the page or
 * plugin can be used.
 */
package com.galvetix.net.transport.websocket;

import com.galvetix.common.ByteUtil;
import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;
import com.galvetix.common.ProductInfo;
import com.galvetix.net.http.HttpCommon;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * WebSocketServerHandshake
 */
public class WebSocketServerHandshake extends WebSocketHandshake
{	
	/**
	 * Lowercased and trimmed when set. When non-null, the client must have offered this exact
	 * protocol, and the 101 response echoes it back.
	 */
	public String szPreferredSubProtocol = null;
	public String szPreferredExtensions = null;
	
	/**
	 * Set only at the end of a successful init, so a failed init leaves it false and the next call
	 * tries again.
	 */
	static boolean bInit = false;
	/**
	 * Prebuilt 200 response holding the status line, headers and file body in one array. While it
	 * is null, non-upgrade requests get 400 instead of 200 or 404.
	 */
	static byte[] htmlContent = null;
	/**
	 * Loaded by init; while it is null, doHttpHandshake skips inspection.
	 */
	static WebSocketInspectionPluginInterface pluginInspection = null;

	/**
	 * constructor
	 * @param szPreferredSubProtocol
	 * @param szPreferredExtensions
	 */
	public WebSocketServerHandshake(String szPreferredSubProtocol, String szPreferredExtensions)
	{
		// Normalised to lowercase because the client's protocol values are lowercased when parsed,
		// so the comparison in isValidSubProtocol matches regardless of case.
		if(szPreferredSubProtocol != null) {
			this.szPreferredSubProtocol = szPreferredSubProtocol.trim().toLowerCase();
		}
		if(szPreferredExtensions != null) {
			this.szPreferredExtensions = szPreferredExtensions.trim().toLowerCase();
		}
	}
	
	/**
	 * initialization
	 * @param env
	 */
	public static synchronized void init(Envrnmt env) throws Exception
	{
		// Later calls return here even with a different env, so the page and plugin are never
		// reloaded.
		if(bInit) {
			return;
		}
		String szHtmlFile = env.getFilePath("path.work", "net.ws.200ok.html");
		if(szHtmlFile != null) {
			setHtmlFile(szHtmlFile);
		}
		
		// The plugin is named by class and created through its no-argument constructor. Any
		// failure here propagates out of init before bInit is set.
		String szPlugin = env.getStrTrim("net.ws.inspect.plugin");
		if(szPlugin != null && szPlugin.length() != 0) {
			WebSocketInspectionPluginInterface pi = (WebSocketInspectionPluginInterface)
				Class.forName(szPlugin).newInstance();
			pi.init(env);
			// Published only after pi.init has returned without throwing.
			pluginInspection = pi;
		}
		
		bInit = true;
	}
	
	/**
	 * html file setter
	 * @param szHtmlFile
	 * @throws Exception
	 */
	public static void setHtmlFile(String szHtmlFile) throws Exception
	{
		// A null path keeps whatever page was loaded before.
		if(szHtmlFile == null) {
			return;
		}

		try {
			File file = new File(szHtmlFile);
			// The file length sizes both Content-Length and the body area of the buffer. A missing
			// file has length 0, and the FileInputStream constructor then throws.
			int size = (int)(file.length());
			
			StringBuilder sbHdr = new StringBuilder();
			sbHdr.append("HTTP/1.1 200 OK\r\n");
			String szServer = ProductInfo.getInfo();
			if(szServer != null && szServer.length() > 0) {
				sbHdr.append("Server: ");
				sbHdr.append(szServer);
				sbHdr.append("\r\n");
			}
			sbHdr.append("Content-Type: text/html\r\nContent-Length: ");
			sbHdr.append(size);
			sbHdr.append("\r\n\r\n");
			// The header's character count is also the body's starting offset. For a 120-byte file
			// and an N-character header, the array holds N + 120 bytes and the file is read in at
			// offset N.
			int szHdr = sbHdr.length();
			htmlContent = new byte[szHdr + size];
			System.arraycopy(sbHdr.toString().getBytes(), 0, htmlContent, 0, szHdr);
	
			FileInputStream fileInput = new FileInputStream(file);
			fileInput.read(htmlContent, szHdr, size);
			fileInput.close();
		} catch(Exception e) {
			// Cleared so a failed load never leaves a partly filled page, then rethrown to the
			// caller.
			htmlContent = null;
			throw e;
		}
	}
	
	/**
	 * check if WebSocket client's sub-protocol is valid
	 * @return boolean
	 */
	public boolean isValidSubProtocol()
	{
		// With no preferred protocol, any client offer is accepted, including none.
		if(this.szPreferredSubProtocol == null) {
			return true;
		} else {
			// The preferred protocol must appear as one of the ','-separated values the client
			// sent, all of them lowercased during parsing.
			return StrUtil.isOneOfThem(this.szPreferredSubProtocol, this.stat.szSecWebSocketProtocol, ',');
		}
	}
	
	/**
	 * compose the HTTP response packet to the client
	 * @return byte[]
	 */
	public byte[] composeResponsePacket() throws Exception
	{
		// codeResponse has already been set by receiveHttpRequest, and possibly overridden to 400
		// by doHttpHandshake.
		if(codeResponse == 101) {
			return composeResponsePacket101();
		} else if(codeResponse == 200) {
			// Every call returns the same shared static array, so writing into it would change the
			// page for all connections.
			return htmlContent;
		} else {
			return composeResponsePacketError(codeResponse);
		}
	}
	
	/**
	 * compose the HTTP response packet to the client (101)
	 * @return byte[]
	 */
	private byte[] composeResponsePacket101() throws Exception
	{
		StringBuilder sbHdr = new StringBuilder();
		sbHdr.append("HTTP/1.1 101 Switching Protocols\r\n");
		sbHdr.append("Upgrade: websocket\r\nConnection: Upgrade\r\n");
		// Echoes the server's own choice rather than the client's list; isValidSubProtocol has
		// already confirmed the client offered it.
		if(szPreferredSubProtocol != null) {
			sbHdr.append("Sec-WebSocket-Protocol: ");
			sbHdr.append(this.szPreferredSubProtocol);
			sbHdr.append("\r\n");
		}
		
		if(this.szPreferredExtensions != null) {
			sbHdr.append("Sec-WebSocket-Extensions: ");
			sbHdr.append(this.szPreferredExtensions);
			sbHdr.append("\r\n");
		}
		
		// In practice the key is always present for a 101, because isFulfilled requires it. The
		// computed accept value is also stored back into stat for the caller.
		if(this.stat.szSecWebSocketKey != null) {
			this.stat.szSecWebSocketAccept = WebSocketUtil.convKey2Accept(this.stat.szSecWebSocketKey);
			sbHdr.append("Sec-WebSocket-Accept: ");
			sbHdr.append(this.stat.szSecWebSocketAccept);
			sbHdr.append("\r\n");
		}

		String szServer = ProductInfo.getInfo();
		if(szServer != null && szServer.length() > 0) {
			sbHdr.append("Server: ");
			sbHdr.append(szServer);
			sbHdr.append("\r\n");
		}
		sbHdr.append("Date: ");
		sbHdr.append(StrDate.dateRFC1123());
		sbHdr.append("\r\n");
		// Values assigned in this class already end in CRLF, so the blank line below still closes
		// the header block.
		if(this.szExtendedHeader != null) {
			sbHdr.append(this.szExtendedHeader);
		}
		sbHdr.append("\r\n");
		return sbHdr.toString().getBytes();
	}

	/**
	 * compose the HTTP response packet to the client (errors)
	 * @param codeResponse
	 * @return byte[]
	 */
	private byte[] composeResponsePacketError(int codeResponse) throws Exception
	{
		StringBuilder sbHdr = new StringBuilder();
		// An unknown code falls back to the 400 phrase. The phrase forms the whole rest of the
		// status line after "HTTP/1.1 ".
		String szStatus = HttpCommon.getResponsePhrase(codeResponse);
		if(szStatus == null) {
			szStatus = HttpCommon.getResponsePhrase(400);
		}
		
		sbHdr.append("HTTP/1.1 ");
		sbHdr.append(szStatus);
		sbHdr.append("\r\n");
		
		String szServer = ProductInfo.getInfo();
		if(szServer != null && szServer.length() > 0) {
			sbHdr.append("Server: ");
			sbHdr.append(szServer);
			sbHdr.append("\r\n");
		}
		
		sbHdr.append("Date: ");
		sbHdr.append(StrDate.dateRFC1123());
		sbHdr.append("\r\n");
		if(this.szExtendedHeader != null) {
			sbHdr.append(this.szExtendedHeader);
		}

		// The body is built first so that its length is known when Content-Length is written.
		StringBuilder sbContent = new StringBuilder();
		sbContent.append("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">\r\n<html><head>\r\n<title>");
		sbContent.append(szStatus);
		sbContent.append("</title>\r\n</head><body>\r\n<h1>");
		sbContent.append(szStatus);
		sbContent.append("</h1>");
		if(codeResponse == 404) {
			sbContent.append("<h3>Oops! Check the URL and try again!</h3>");
		}
		sbContent.append("\r\n</body></html>\r\n");

		sbHdr.append("Content-Type: text/html\r\nContent-Length: ");
		sbHdr.append(sbContent.length());
		sbHdr.append("\r\n\r\n");
		sbHdr.append(sbContent.toString());
		return sbHdr.toString().getBytes();
	}
	
	/**
	 * receive a initial HTTP request packet from the client
	 * @param szPreferredSubProtocol
	 * @param istm
	 * @param logging
	 * @param szLogPrefix
	 * @return WebSocketServerHandshake
	 */
	public static WebSocketServerHandshake receiveHttpRequest(
		String szPreferredSubProtocol, InputStream istm, Logging logging, String szLogPrefix) throws Exception
	{
		// One 700-byte buffer is reused for every read; the header loop refills it in place when
		// the blank line has not arrived yet.
		byte[] buff = new byte[700];
		// A single read can return only part of the request; the loop below reads more as needed.
		int len = istm.read(buff);
		if(len <= 0) {
			throw new WebSocketPacketException("No data sent from the client ("+len+")");
		}
		
		// Leading blank lines before the request line are skipped.
		int idx = ByteUtil.skipBlankLine(buff, 0, len);
		if(logging != null) {
			dumpHttpPacket(buff, idx, len - idx, logging, szLogPrefix);
		}

		// Fewer than 10 bytes cannot hold a request line. Both this exception and the no-data one
		// are thrown before the try block, so doHttpHandshake catches them and sends no response
		// at all.
		if((len - idx) < 10) {	//too short to be a request line
			throw new WebSocketPacketException("Packet size is too short");
		}
		
		// Created with null extensions, so the 101 built from this object never carries a
		// Sec-WebSocket-Extensions header.
		WebSocketServerHandshake retHs = new WebSocketServerHandshake(szPreferredSubProtocol, null);
		try {
		// Runs at most once; any break in the method check drops to the "Invalid HTTP method" log
		// and a 400.
		do {
			//Request-Line = Method SP Request-URI SP HTTP-Version CRLF
			//GET
			if(buff[idx] == 'G' || buff[idx] == 'g') {} else { break; }
			// "GET" is matched byte by byte, ignoring case, and must be followed by a space. Any
			// other method breaks out.
			idx++;
			if(buff[idx] == 'E' || buff[idx] == 'e') {} else { break; }
			idx++;
			if(buff[idx] == 'T' || buff[idx] == 't') {} else { break; }
			idx++;
			if(buff[idx] != ' ') {break;}

			//GET /chat HTTP/1.1
			idx++;
			// Tolerates more than one space before the Request-URI.
			while(idx < len && buff[idx] == ' ') {
				idx++;	//skip SP
			}
			// The URI runs to the next space or to the end of the data read.
			int iStartRN = idx;
			while(idx < len && buff[idx] != ' ') {
				idx++;
			}
			//Request-URI
			retHs.stat.szResourceName = new String(buff, iStartRN, idx - iStartRN);
			//start position to search the header lines
			int szRequestLine = idx + 8;
			// Bytes read are summed at each pass; more than 2000 gives 413. With 700-byte reads
			// the total is 700, then 1400, then 2100, so the third pass stops. The first header
			// search starts 8 bytes past the URI's end, inside the version field.
			int szAccumulated = 0;
			do
			{
				szAccumulated += len;
				if(szAccumulated > 2000) {
					if(logging != null) {
						logging.filewriteln(szLogPrefix + "Error: Request Entity Too Large");
					}
					retHs.codeResponse = 413;
					return retHs;
				}
				
				// Zeroes the buffer past len so that bytes left over from an earlier, longer read
				// are never matched as headers or as the blank line.
				Arrays.fill(buff, len, buff.length, (byte) 0);
				// A negative result means the header block has not ended within this chunk, which
				// makes the outer loop read more.
				idx = ByteUtil.indexOfBySimple(buff, ByteUtil.BLANKLINE, szRequestLine);
				// A match at offset 0 ends reading at once; the collected fields are then judged
				// by isFulfilled.
				if(idx == 0) {
					break;
				}

				// When the blank line was found, header lookups stop there; otherwise they cover
				// the whole chunk.
				int szDataRead = (idx > 0) ? idx : len;
				// A lookup that runs off the end of the chunk reports an index through
				// WebSocketEndOfBufferException. That index becomes the point from which unread
				// bytes are kept for the next read.
				int idxLastHeader = -1;
				try {
					// The version is checked before the other headers so that an old client gets
					// 426 early. A non-numeric value throws NumberFormatException, which the outer
					// catch turns into 400.
					String szVer = getHeaderValue(buff, BYTE_ARRY_HEADER_SEC_WEBSOCKET_VERSION, szRequestLine, szDataRead, false);
					if(szVer != null) {
						int iVer = Integer.parseInt(szVer);
						// For example, a client sending version 8 gets 426 with
						// "Sec-WebSocket-Version: 13" advertised.
						if(iVer < 13) {
							if(logging != null) {
								logging.filewriteln(szLogPrefix + "Error: Upgrade Required because the client version is "+iVer);
							}
							retHs.codeResponse = 426;
							retHs.szExtendedHeader = "Sec-WebSocket-Version: " + WebSocketUtil.VERSION_WEBSOCKET + "\r\n";
							return retHs;
						} else {
							retHs.stat.szSecWebSocketVersion = szVer;
						}
					}
				} catch(WebSocketEndOfBufferException e) {
					idxLastHeader = e.idxLastHeader;
				}
				
				try {
					String szKey = getHeaderValue(buff, BYTE_ARRY_HEADER_SEC_WEBSOCKET_KEY, szRequestLine, szDataRead, false);
					if(szKey != null) {
						retHs.stat.szSecWebSocketKey = szKey;
					}
				} catch(WebSocketEndOfBufferException e) {
					idxLastHeader = e.idxLastHeader;
				}
				
				try {
					// Protocol, extensions, Upgrade and Connection may repeat across lines or
					// chunks. They are lowercased and joined with ','. Single-valued headers such
					// as Host are simply overwritten.
					String szSps = getHeaderValue(buff, BYTE_ARRY_HEADER_SEC_WEBSOCKET_PROTOCOL, szRequestLine, szDataRead, true);
					if(szSps != null) {
						if(retHs.stat.szSecWebSocketProtocol != null) {
							retHs.stat.szSecWebSocketProtocol += ("," + szSps.toLowerCase());
						} else {
							retHs.stat.szSecWebSocketProtocol = szSps.toLowerCase();
						}
					}
				} catch(WebSocketEndOfBufferException e) {
					idxLastHeader = e.idxLastHeader;
				}
				
				try {
					String szEs = getHeaderValue(buff, BYTE_ARRY_HEADER_SEC_WEBSOCKET_EXTENSIONS, szRequestLine, szDataRead, true);
					if(szEs != null) {
						if(retHs.stat.szSecWebSocketExtensions != null) {
							retHs.stat.szSecWebSocketExtensions += ("," + szEs.toLowerCase());
						} else {
							retHs.stat.szSecWebSocketExtensions = szEs.toLowerCase();
						}
					}
				} catch(WebSocketEndOfBufferException e) {
					idxLastHeader = e.idxLastHeader;
				}
				
				try {
					String szUpg = getHeaderValue(buff, BYTE_ARRY_HEADER_UPGRADE, szRequestLine, szDataRead, true);
					if(szUpg != null) {
						if(retHs.stat.szUpgrade != null) {
							retHs.stat.szUpgrade += ("," + szUpg.toLowerCase());
						} else {
							retHs.stat.szUpgrade = szUpg.toLowerCase();
						}
					}
				} catch(WebSocketEndOfBufferException e) {
					idxLastHeader = e.idxLastHeader;
				}
				
				try {
					String szConn = getHeaderValue(buff, BYTE_ARRY_HEADER_CONNECTION, szRequestLine, szDataRead, true);
					if(szConn != null) {
						if(retHs.stat.szConnection != null) {
							retHs.stat.szConnection += ("," + szConn.toLowerCase());
						} else {
							retHs.stat.szConnection = szConn.toLowerCase();
						}
					}
				} catch(WebSocketEndOfBufferException e) {
					idxLastHeader = e.idxLastHeader;
				}
				
				try {
					String szHost = getHeaderValue(buff, BYTE_ARRY_HEADER_HOST, szRequestLine, szDataRead, false);
					if(szHost != null) {
						retHs.stat.szHost = szHost;
					}
				} catch(WebSocketEndOfBufferException e) {
					idxLastHeader = e.idxLastHeader;
				}
				
				try {
					String szOrg = getHeaderValue(buff, BYTE_ARRY_HEADER_ORIGIN, szRequestLine, szDataRead, false);
					if(szOrg != null) {
						retHs.stat.szOrigin = szOrg;
					}
				} catch(WebSocketEndOfBufferException e) {
					idxLastHeader = e.idxLastHeader;
				}
				
				try {
					String szUa = getHeaderValue(buff, BYTE_ARRY_HEADER_USER_AGENT, szRequestLine, szDataRead, false);
					if(szUa != null) {
						retHs.stat.szUserAgent = szUa;
					}
				} catch(WebSocketEndOfBufferException e) {
					idxLastHeader = e.idxLastHeader;
				}
				
				try {
					String szCookie = getHeaderValue(buff, BYTE_ARRY_HEADER_COOKIE, szRequestLine, szDataRead, false);
					if(szCookie != null) {
						retHs.stat.szCookie = szCookie;
					}
				} catch(WebSocketEndOfBufferException e) {
					idxLastHeader = e.idxLastHeader;
				}
				
				// The blank line is not in this chunk yet, so keep reading.
				if(idx < 0) {
					if(idxLastHeader < 0) {
						// If no lookup was cut off, the resume point falls back to the last CRLF
						// in the data.
						idxLastHeader = ByteUtil.lastIndexOfBySimple(buff, ByteUtil.CRLF, len);
					}
					// With no line break anywhere, further reads cannot help; the fields gathered
					// so far go to the isFulfilled check.
					if(idxLastHeader <= 0) {
						break;	//this packet is something wrong
					}
					
					// A long unfinished tail is dropped and the buffer refilled from scratch, with
					// the search starting at the new data's first CRLF. A tail of 256 bytes or
					// less is moved to the front and the read appends after it. With len 700,
					// idxLastHeader 600 leaves 100 bytes kept, while 300 leaves 400 bytes, which
					// are dropped.
					int szRemain = len - idxLastHeader;
					if(szRemain > 256) {
						len = istm.read(buff);
						if(len <= 0) {
							throw new WebSocketPacketException("Invalid Fragmentation");
						}
						szRequestLine = ByteUtil.indexOfBySimple(buff, ByteUtil.CRLF, 0);
					} else {
						System.arraycopy(buff, idxLastHeader, buff, 0, szRemain);
						int lenContent = istm.read(buff, szRemain, buff.length - szRemain);
						if(lenContent <= 0) {
							throw new WebSocketPacketException("Invalid Fragmentation");
						}
						szRequestLine = 0;
						len = szRemain + lenContent;
					}
					if(logging != null) {
						dumpHttpPacket(buff, szRequestLine + 2, len - szRequestLine - 2, logging, szLogPrefix);
					}
				}
			} while(idx < 0);
			// A complete upgrade request ends in 101, or in 400 when the client did not offer the
			// preferred sub-protocol.
			if(retHs.stat.isFulfilled()) {
				if(!retHs.isValidSubProtocol()) {
					if(logging != null) {
						logging.filewriteln(szLogPrefix+"Error: Invalid Sub-protocol.");
					}
					retHs.codeResponse = 400;
					retHs.szExtendedHeader = "Sec-WebSocket-Version: " + WebSocketUtil.VERSION_WEBSOCKET + "\r\n";
					return retHs;
				} else {
					retHs.codeResponse = 101;
					return retHs;
				}
			} else {
				if(logging != null) {
					logging.filewriteln(szLogPrefix+"Error: Not satisfied.");
				}
				// A request that is not an upgrade gets the static page only at "/" and only when
				// a page is loaded. Other paths get 404, and a missing page, resource or Host gets
				// 400.
				if(htmlContent == null || retHs.stat.szResourceName == null || retHs.stat.szHost == null) {
					retHs.codeResponse = 400;
					return retHs;
				} else if(retHs.stat.szResourceName.equals("/")) {
					retHs.codeResponse = 200;
					return retHs;
				} else {
					retHs.codeResponse = 404;
					return retHs;
				}
			}
		} while(false);

			// Reached only through a failed method check; every path after the header loop returns
			// earlier.
			if(logging != null) {
				logging.filewriteln(szLogPrefix+"Error: Invalid HTTP method");
			}
		} catch(Exception e) {
			// Exceptions thrown while parsing, such as "Invalid Fragmentation" or a bad version
			// number, are logged and answered with 400.
			if(logging != null) {
				logging.filewriteln(szLogPrefix + "Exception: " + e.toString());
			}
		}
		// The stat keeps whatever headers were parsed before the failure.
		retHs.codeResponse = 400;
		return retHs;
	}

	/**
	 * do a HTTP handshake for WebSocket. (GET->101)
	 * @param szPreferredSubProtocol
	 * @param istm
	 * @param ostm
	 * @param logging
	 * @param szLogPrefix
	 * @return WebSocketHandshakeStat
	 */
	public static WebSocketHandshakeStat doHttpHandshake(String szPreferredSubProtocol, 
		InputStream istm, OutputStream ostm, Logging logging, String szLogPrefix) throws Exception
	{
		// A null prefix becomes empty so log lines never start with "null".
		if(szLogPrefix == null) {
			szLogPrefix = "";
		}
		try {
			// Any exception here, including one thrown before parsing starts, lands in the catch
			// below and ends the handshake without a response.
			WebSocketServerHandshake ws = receiveHttpRequest(szPreferredSubProtocol, istm, logging, szLogPrefix);
			if(logging != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("\r\n");
				sb.append(szLogPrefix);
				sb.append("Handshake: ================================================================\r\n");
				sb.append(ws.toString());
				sb.append(szLogPrefix);
				sb.append("Handshake/: ================================================================\r\n");
				sb.append(szLogPrefix);
				sb.append("HTTP response=");
				sb.append(ws.codeResponse);
				sb.append("\r\n");
				logging.filewriteln(sb.toString());
			}
			
			// -1 marks that no plugin ran. A plugin result of 0 forces 400 whatever the parsed
			// status was, including 101, 200 or 404; any other value is accepted.
			int resultInspection = -1;
			if(pluginInspection != null) {
				resultInspection = pluginInspection.doInspectRequest(ws.stat);
				if(resultInspection == 0) {
					ws.codeResponse = 400;
					if(logging != null) {
						logging.filewriteln(szLogPrefix + "Error: the plugin rejected the request");
					}
				}
			}
			// The response is written before the return value is decided, so a rejected client
			// always receives its error page.
			sendHttpPacket(ws.composeResponsePacket(), ostm, logging, szLogPrefix);
			if(ws.codeResponse != 101) {
				//return non-null value only if the response packet is 101 Switching Protocols
				return null;
			} else {
				// The plugin result reaches the caller only through the stat of an upgraded
				// connection.
				ws.stat.resultInspection = resultInspection;
				return ws.stat;
			}
		} catch(Exception e) {
			if(logging != null) {
				logging.filewriteln(szLogPrefix + "Exception: " + e.toString());
			}
			// Also reached when composing or sending the response fails, so null covers every
			// outcome other than a delivered 101.
			return null;
		}
	}
}
