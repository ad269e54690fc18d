package com.galvetix.net.sip.sv;

import com.galvetix.common.ByteUtil;
import com.galvetix.net.AddrPort;
import com.galvetix.net.content.Content;
import com.galvetix.net.content.TextContent;
import com.galvetix.net.content.application.Sdp;
import com.galvetix.net.content.application.sdp.MediaDescription;
import com.galvetix.net.sip.SIPheadVal;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.common.SIPsession;
import com.galvetix.net.sip.transport.SIPtransportConnection;
import java.util.Enumeration;
import java.util.regex.Pattern;

public class SIPex extends SIPsession {

    private SessionStat ssExLast          = null;

	public SIPsvListener listener         = null;

	static byte[] byprefix = {(byte)'<', (byte)'$'};

	static Pattern ptnIfVariable = Pattern.compile("<\\$if:.*>");

	public void sendFinalResponse(int code, String phrase, SessionStat ss,
				ClientStat cs, SIPpacket spUpper, boolean bChangeFinal,
				boolean bChangeZombie) throws Exception {

		if (ss.bClosed) return;
		
		// Only requests with sign 0 get an answer, and ACK never gets one.
		if (spUpper.sign == 0 &&
		    spUpper.hashrequest != SIPheader.REQ_ACK) {
			sendResponse(ss, cs, spUpper, code, null, null);
			if (bChangeFinal) {
				// The phase changes only while result is still 6, so a second final response does
				// not overwrite the first.
				if (ss.ssph.result == 6) {
					changePhaseFinal(ss);
					ss.ssph.setResultPhrase(phrase);
					ss.ssph.result = 3;
					ss.ssph.error = code;
					if (bChangeZombie) {
						becomeZombie(ss);
						// A zombie session waits 64 times T1 before its last timeout; a T1 of 500
						// gives 32000.
						ss.ssph.timeOut[ss.ssph.timeOut.length-1] =
										64L*ss.timerT1;
					} else {
						ss.bRecvFinalRes = true;
					}
				}
			}
		}

	}


	protected void addSessionTransport(SIPtransportConnection con,
												SessionStat ss) {
		if (con != null) {
			// The session becomes a listener only when the connection accepts its sid, and a null
			// connection is ignored.
			if (con.addSession(Long.toString(ss.sid))) {
				ss.addListener(con);
				if (ss.bLoggingDebug) {
					StringBuilder buf = new StringBuilder();
					buf.append(ss.prefixLog);
					buf.append(": Transport-Listener-cnt=");
					buf.append(ss.countListeners());
					buf.append("\r\n");
					log.filewriteln(buf.toString());
				}
			}
		}
	}

	public String composeBranchID(SIPpacket sp, SessionStat ss, 
													ClientStat cs) {
		// A nonzero keycodeBase takes precedence, and the hop count is one more than the current
		// spiral count.
		int keycode = (cs.keycodeBase != 0) ? cs.keycodeBase : cs.keycode;
		return composeBranchID(sp, ss, cs, keycode, cs.hopSpiral + 1);
	}
	
	public String composeBranchID(SIPpacket sp, SessionStat ss,
								ClientStat cs, int keycode, int hopSpiral) {
		String branch = sp.composeBranchIDListener(
					keycode, hopSpiral, ss.hashMethodOutsideDialog);
		// The sid and hop tags are added only when Via debugging is on.
		if (!ss.flagViaDebug) return branch;
		StringBuilder buf = new StringBuilder(branch.length()+20-5);
		buf.append(branch);
		buf.append(";sid=");
		buf.append(ss.sid);
		buf.append(";sh=");
		buf.append(hopSpiral);
		return buf.toString();
	}

	/*
	 * Replaces a loopback sent-by address in the Via headers with the
	 * interface address of the other side.
	 */
	private void replaceVia(SessionStat ss, ClientStat cs, 
						SIPpacket sp) throws Throwable {

		Enumeration e = sp.header.elements();
		SIPheadVal sh = null;
		String name = "via";
		while (e.hasMoreElements()) {
			sh = (SIPheadVal)e.nextElement();
			if (sh == null || !name.equals(sh.name)) continue;
			try {
				String transport = null;
				String adr = null;
				String end = null;
				int start = 0;
				int end0 = 0;
				if ((end0=sh.val.indexOf('/')) > 0 &&
					(start=sh.val.indexOf('/',end0+1)) > 0 &&
					(end0=sh.val.indexOf(' ',start + 1)) > 0) {
					transport = sh.val.substring(start+1, end0);
					start = end0+1;
					transport = transport.toUpperCase();
				} else continue;
				if ((end0 = sh.val.indexOf(';', start)) > 0) {
					adr = sh.val.substring(start, end0);
					end = sh.val.substring(end0);
				} else {
					adr = sh.val.substring(start);
				}
				adr = adr.trim();
				end0 = adr.indexOf("127.0.0.1");
				if (end0 < 0) {
					end0 = adr.indexOf("localhost");
					if (end0 < 0) continue;
				}
				StringBuilder buf = new StringBuilder(
								cs.other.strIFadr.length()+12);
				buf.append("SIP/2.0");
				buf.append('/');
				buf.append(transport);
				buf.append(' ');
				buf.append(cs.other.strIFadr);
				if ((end0=adr.indexOf(':')) > 0) {
					buf.append(adr.substring(end0));
				}
				if (end != null) buf.append(end);
				sh.val = buf.toString();
			} catch (Throwable t) {
				log.print(t, loglevel, 8);
				if (t instanceof IllegalArgumentException) throw t;
			}
		}
	}


	public void sendMidSessionControl(SessionStat ss, String command)
												throws Exception {
		sendMidSessionControl(ss, command, null);
	}

	public void sendMidSessionControl(SessionStat ss, String command, 
											String param) throws Exception {
		// Mid-session control is sent only by the primary of a mirroring pair that has a peer
		// address.
		if (listener.mirroring != null && 
				listener.mirroring.bPrimary && 
						listener.mirroring.apPair != null) {
			if (ss.bLoggingDebug) {
				StringBuilder buf = new StringBuilder();
				buf.append(ss.prefixLog);
				buf.append(": mid-session control: send: ");
				buf.append(command);
				log.filewriteln(buf.toString());
			}

			SIPpacket out = new SIPpacket(listener.tagListener);
			AddrPort apPair = listener.mirroring.apPair;
			AddrPort apIF = listener.mirroring.apIF;
			StringBuilder buf = new StringBuilder();
			buf.append("MIDCTRL");
			buf.append(' ');
			buf.append("sip:");
			buf.append(apPair.toString());
			buf.append(' ');
			buf.append("SIP/2.0");
			out.putRequestLine(buf.toString());
			out.header.add("From",
						"from", "sip:"+
										apIF.toString());
			out.header.add("To",
						"to", "sip:"+
										apPair.toString());
			out.header.add("Max-Forwards",
						"max-forwards", Integer.toString(70));
			out.header.add("Call-ID",
						"call-id", listener.mirroring.callid);
			out.header.add("X-Keycode",
						"x-keycode", 
								Integer.toString(ss.csSrc.keycodeBase));
			out.header.add("Command",
						"command", command);
			if (param != null) {
				out.header.add("Param",
								"param", param);
			}
			out.putCSeq(listener.mirroring.seqnum, "MIDCTRL");
			// Each request uses the current sequence number, which is then advanced.
			listener.mirroring.seqnum++;
			// The Via is put first, at index 0, after all other headers are in place.
			out.header.add(0, "Via", 
							"via", 
								SIPpacket.composeVia(apIF, out.calcBranchID()));
			try {
				sendSipPacketX(out, apPair, 0, 0, 0);
			} catch (Throwable t) {
				log.println(t, loglevel, 8);
			}
		}
	}

	private void procMidSessionControl(SessionStat ss, SIPpacket sp) {
		String command = sp.header.get("Command", 
												"command");
		if (command != null) { 
			if (ss.bLoggingDebug) {
				StringBuilder buf = new StringBuilder();
				buf.append(ss.prefixLog);
				buf.append(": mid-session control: receive: ");
				buf.append(command);
				log.filewriteln(buf.toString());
			}
			sp.header.get("Param",
												"param");
			// Only "disconnect" acts; other commands are just logged.
			if (command.equals("disconnect")) {
				toOnDeathbed(ss);
			}
		}
	}

	private boolean checkRequestUri(SessionStat ss, ClientStat cs,
								SIPpacket sp, boolean bUseInitial) {
		if (!ss.flagIgnoreWrongReqURI) return true;
		boolean ret = true;
		// The initial packet is matched exactly, ignoring case, and only for the source side at
		// the initial CSeq number.
		if (bUseInitial && cs.bSrc &&
			ss.packetInitial.seqnum == sp.seqnum) {
			/* Initial-Packetは初回のみチェックする */
			ret = sp.aor.equalsIgnoreCase(ss.packetInitial.aor);
		} else if (cs.other.uriReplacedContact != null && 
				   !SIPprotocol.isSameUriOmittedPort(sp.aor,
						cs.other.uriReplacedContact) &&
				   (cs.other.uriReplacedContactOrg == null ||
				   !SIPprotocol.isSameUriOmittedPort(sp.aor,
						cs.other.uriReplacedContactOrg)) &&
				   !sp.aor.equalsIgnoreCase(ss.packetInitial.aor)) {
			// The URI is rejected only when it differs from the replaced contact, from the
			// original replaced contact if one is set, and from the initial AOR. With no replaced
			// contact it is always accepted.
			ret = false;
		}

		if (!ret) {
			if (ss.bLoggingSystem) {
				StringBuilder buf = new StringBuilder();
				buf.append(ss.prefixLog);
				buf.append(": failed: ignore ");
				buf.append(sp.requestmethod);
				buf.append(": invalid request-URI");
				log.filewriteln(buf.toString());
			}
		}
		return ret;
	}


	public SessionStat getLastSessionStat() {
		return ssExLast;
	}

	void replaceSDPcontentVariable(Content content, 
									SessionStat ss, ClientStat cs) {
		if (content instanceof Sdp) {
			Sdp sdp = (Sdp)content;
			if (sdp.descSession != null) {
				String val = null;
				for (int i=0, size=sdp.descSession.size(); i<size; i++) {
					val = (String)sdp.descSession.get(i);
					int pos = val.indexOf("<$");
					if (pos >= 0) {
						sdp.descSession.set(i, 
							replaceSDPcontentVariableSub(val, cs, pos));
					}
				}
			}
			if (sdp.tblDescMedia != null) {
				for (int i=0, sizeMedia=sdp.tblDescMedia.size(); 
												i<sizeMedia; i++) {
					MediaDescription media = sdp.tblDescMedia.get(i);
					if (media == null) continue;
					for (int k=0, sizeGroup=media.size(); 
												k<sizeGroup; k++) {
						String val = (String)media.get(k);
						int pos = val.indexOf("<$");
						if (pos >= 0) {
							media.set(k,
								replaceSDPcontentVariableSub(val, cs, pos));
						}
					}
				}
			}
		} else if (content instanceof TextContent) {
			((TextContent)content).setData(replaceSDPcontentVariableSub(
							((TextContent)content).toString(), cs, 0));
		} else {
			byte[] buf = content.getData();
			// Other content is scanned as bytes for "<$" and is decoded and re-encoded with the
			// platform default charset only when a match is found.
			int pos = ByteUtil.indexOfBySimple(buf, byprefix, 0);
			if (pos >= 0) {
				content.setData(replaceSDPcontentVariableSub(
									new String(buf), cs, pos).getBytes());
			}
		}
	}
	private String replaceSDPcontentVariableSub(String val, ClientStat cs,
																int pos) {
		// Every "<$if:...>" match is replaced by the other side's interface address, and pos is
		// not used. The greedy .* runs to the last '>' on a line, and it does not cross line
		// breaks.
		return ptnIfVariable.matcher(val).replaceAll(cs.other.strIFadr);
	}

}
