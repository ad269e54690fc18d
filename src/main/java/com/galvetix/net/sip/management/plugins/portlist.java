/*
 * Builds a fixed-width text table of open ports for a management command. UDP packet endpoints
 * from PacketEx come first, then every SIP transport listener and connection. pluginMain reads an
 * optional detail level and passes it to makeList, which takes one timestamp so every uptime
 * column uses the same clock. Each group is bubble-sorted in place before printing. Each row is
 * written inside its own try block, so a failing entry only marks that row with " - Error". Higher
 * levels add foreign addresses, session names and socket options below a row.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.AddrPort;
import com.galvetix.net.PacketEx;
import com.galvetix.net.rtp.RTpacketEx;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.transport.tls.SIPtlsConnection;
import com.galvetix.net.sip.sv.transport.ws.WebSocketConnection;
import com.galvetix.net.sip.sv.transport.wss.SIPwssConnection;
import com.galvetix.net.sip.transport.SIPtransportBase;
import com.galvetix.net.sip.transport.SIPtransportConnection;
import com.galvetix.net.sip.transport.SIPtransportListener;
import com.galvetix.net.sip.transport.SIPtransportSessionStat;
import com.galvetix.net.transport.websocket.WebSocketHandshakeStat;
import com.galvetix.str.StrDate;
import com.galvetix.thread.MessagingTimerTask;
import com.galvetix.thread.ThreadCommon;

import java.net.DatagramSocket;
import java.net.Socket;

public class portlist extends ManagementThread
{


	/**
	 * Returns the table text, or RESULT_FAILED when the level argument is not an integer or
	 * building the list throws.
	 */
	public String pluginMain(String[] params) throws Exception {
		try {
			// Level 2 applies when no argument is given; level 1 adds foreign addresses, level 2
			// adds session lists and level 3 adds socket options.
			int level = 2;
			if (params == null || params.length < 1) {
			}
			else {
				level = Integer.parseInt(params[0]);
			}

			StringBuilder result = makeList(level);
			return result.toString();
		}
		catch (Exception ex) {
		}
		return RESULT_FAILED;
	}


	public StringBuilder makeList(int level) {
		StringBuilder result = new StringBuilder();
		long timeCurrent = 0;
		// The header's column widths match the padding used below: 11 for Port, 7 for TID and 21
		// for Listener.
		result.append("Port       TID    Listener             Time Len. Packets  States\n");
		timeCurrent = System.currentTimeMillis();
		PacketEx[] arryPacketEx = PacketEx.getArryPacketEx();
		if (arryPacketEx != null) {
			boolean bCompleted;
			// Bubble sort by listening port, repeated until a pass makes no swap, so the UDP rows
			// come out in ascending port order.
			do {
				bCompleted = true;
				for (int idxSrc = 0; idxSrc < arryPacketEx.length - 1; ++idxSrc) {
					if (arryPacketEx[idxSrc].portListen > arryPacketEx[idxSrc + 1].portListen) {
						PacketEx objTmp = arryPacketEx[idxSrc + 1];
						arryPacketEx[idxSrc + 1] = arryPacketEx[idxSrc];
						arryPacketEx[idxSrc] = objTmp;
						bCompleted = false;
					}
				}
			} while (!bCompleted);
			for (int i = 0; i < arryPacketEx.length; ++i) {
				try {
					DatagramSocket socket = arryPacketEx[i].socket;
					// Pads with seven spaces and then cuts to 11 characters, so "UDP:5060" becomes
					// "UDP:5060   "; longer text is truncated.
					result.append(("UDP:" + arryPacketEx[i].portListen + "       ").substring(0, 11));
					result.append((arryPacketEx[i].tid + "       ").substring(0, 7));
					{
						// Keeps only the simple class name after the last dot.
						String className = arryPacketEx[i].getClass().getName();
						int posDot = className.lastIndexOf('.');
						if (posDot > 0) {
							className = className.substring(posDot + 1);
						}
						result.append((className + "                     ").substring(0, 21));
					}
					// A timeStart of zero or less means no start time is known, and dashes are
					// shown instead.
					if (arryPacketEx[i].timeStart > 0) result.append(StrDate.timeLength(timeCurrent - arryPacketEx[i].timeStart));
					else result.append("--:--:--");
					result.append("  ");
					{
						// Right-aligns the count in seven columns. For 42 the string "       42"
						// has length 9, min(2, 7) gives 2, and substring(2) leaves five spaces and
						// "42". Counts longer than seven digits print in full.
						String cntPacket = ("       " + arryPacketEx[i].cntPacket);
						result.append(cntPacket.substring(Math.min(cntPacket.length() - 7, 7)));
					}
					result.append("  ");
					// A socket can report several states at once, so each true flag adds its own
					// word.
					if (socket == null) result.append('-');
					else {
						if (socket.isBound()) result.append("LISTENING    ");
						if (socket.isConnected()) result.append("ESTABLISHED  ");
						if (socket.isClosed()) result.append("CLOSE_WAIT   ");
					}
					if (level >= 1) {
						try {
							// RTP endpoints print their target address instead of the socket's
							// connected address; any exception here only drops the foreign line.
							if (arryPacketEx[i] instanceof RTpacketEx) {
								RTpacketEx rtpacketex = (RTpacketEx) arryPacketEx[i];
								if (rtpacketex.apTarget != null) {
									result.append("\n  foreign: ");
									result.append(rtpacketex.apTarget.toString());
								}
							}
							else if (socket.getInetAddress() != null) {
								result.append("\n  foreign: ");
								result.append(socket.getInetAddress().getHostAddress());
								result.append(':');
								result.append(socket.getPort());
							}
						}
						catch (Exception ex1) { //ignore
						}
					}
				}
				catch (Exception ex) {
					// Marks the row and logs the error; the newline below still ends the row, so
					// the next entry prints normally.
					result.append(" - Error");
					log.println(ex, loglevel, 8);
				}
				result.append('\n');
			}
		}
		Object[] arrySIPtransportListener = SIPtransportListener.getList();
		boolean bCompleted;
		// Orders listeners by the hash code of the transport type, then by port, then by tid. This
		// groups each type together, but the order between types follows hash values, not names.
		do {
			bCompleted = true;
			for (int idxSrc = 0; idxSrc < arrySIPtransportListener.length - 1; ++idxSrc) {
				String typeSrc = ((SIPtransportBase) arrySIPtransportListener[idxSrc]).getTransportType();
				String typeDest = ((SIPtransportBase) arrySIPtransportListener[idxSrc + 1]).getTransportType();
				int codeSrc = typeSrc.hashCode();
				int codeDest = typeDest.hashCode();
				int portSrc = ((SIPtransportBase) arrySIPtransportListener[idxSrc]).getLocalAddrPort().port;
				int portDest = ((SIPtransportBase) arrySIPtransportListener[idxSrc + 1]).getLocalAddrPort().port;
				if ((codeSrc > codeDest) ||
					(codeSrc == codeDest &&
					(portSrc > portDest || (portSrc == portDest && ((ThreadCommon) arrySIPtransportListener[idxSrc]).tid > ((ThreadCommon) arrySIPtransportListener[idxSrc + 1]).tid)))) {
					Object objTmp = arrySIPtransportListener[idxSrc + 1];
					arrySIPtransportListener[idxSrc + 1] = arrySIPtransportListener[idxSrc];
					arrySIPtransportListener[idxSrc] = objTmp;
					bCompleted = false;
				}
			}
		} while (!bCompleted);
		for (int i = 0; i < arrySIPtransportListener.length; ++i) {
			// Skips an entry that is the same object as the one before it; the sort places such
			// entries side by side because all their keys are equal.
			if (i == 0 || (i >= 1 && arrySIPtransportListener[i] != arrySIPtransportListener[i - 1])) {
				try {
					SIPtransportBase base = (SIPtransportBase) arrySIPtransportListener[i];
					// Uses the same 11/7/21 padding as the UDP rows, with the transport type in
					// place of "UDP".
					result.append((base.getTransportType() + ":" + base.getLocalAddrPort().port + "       ").substring(0, 11));
					result.append((base.tid + "       ").substring(0, 7));
					{
						String className = base.getClass().getName();
						int posDot = className.lastIndexOf('.');
						if (posDot > 0) {
							className = className.substring(posDot + 1);
						}
						result.append((className + "                     ").substring(0, 21));
					}
					if (base.timeStart > 0) {
						result.append(StrDate.timeLength(timeCurrent - base.timeStart));
					}
					else {
						result.append("--:--:--");
					}
					result.append("  ");
					// Only connections carry a packet count; listeners show a dash in that column.
					if (base instanceof SIPtransportConnection) {
						SIPtransportConnection connection = (SIPtransportConnection) base;
						String cntPacket = ("       " + connection.cntPacket);
						result.append(cntPacket.substring(Math.min(cntPacket.length() - 7, 7)));
						result.append("  ");
					}
					else {
						result.append("      -  ");
					}

					// A closed or closing entry shows CLOSE_WAIT whatever its type. Otherwise a
					// listener shows LISTENING when bound, and anything else is cast as a
					// connection and shows ESTABLISHED when connected.
					if (base.isClosed() || (base instanceof SIPtransportConnection && ((SIPtransportConnection) base).isClosing())) {
						result.append("CLOSE_WAIT   ");
					}
					else if (base instanceof SIPtransportListener) {
						if (base.isBound()) {
							result.append("LISTENING    ");
						}
					}
					else {
						if (((SIPtransportConnection) base).isConnected()) {
							result.append("ESTABLISHED  ");
						}
					}
					if (level >= 1) {
						if (base instanceof SIPtransportConnection) {
							AddrPort apForeign = ((SIPtransportConnection) base).getRemoteAddrPort();
							result.append("\n  foreign: ");
							result.append(apForeign.toString());
							AddrPort apFollow = ((SIPtransportConnection) base).getFollowableAddrPort();
							// The follow address is printed only when it differs from the foreign
							// address.
							if (!apFollow.equals(apForeign)) {
								result.append("  follow: ");
								result.append(apFollow.getAddrPortStr());
							}
							MessagingTimerTask task = ((SIPtransportConnection) base).getTimertask();
							if (task != null) {
								result.append("  remain: ");
								// The remaining time is the task's timeFinish minus the timestamp
								// taken at the start of makeList.
								result.append(task.timeFinish - timeCurrent);
							}
						}
						if (level >= 2) {
							if (base instanceof SIPtransportConnection) {
								result.append("\n  session: ");
								SIPtransportConnection connection = (SIPtransportConnection) base;
								// Session names starting with '*' are followed by their stat param
								// in parentheses, or "(error)" when there is no stat or its param
								// is not a String. Each name ends with ", ".
								Object[] arry = connection.getList();
								for (int idxArry = 0; idxArry < arry.length; ++idxArry) {
									result.append((String) arry[idxArry]);
									if (((String) arry[idxArry]).charAt(0) == '*') {
										result.append('(');
										SIPtransportSessionStat stat = connection.getStat((String) arry[idxArry]);
										if ((stat != null) && (stat.param instanceof String)) {
											result.append((String) stat.param);
										}
										else {
											result.append("error");
										}
										result.append(')');
									}
									result.append(", ");
								}
							}
							if (level >= 3 && base instanceof SIPtransportConnection) {
								Socket socket = ((SIPtransportConnection) base).getSocket();
								if (socket == null)
									result.append("\n  socket: -");
								else {
									result.append("\n  socket: SO_KEEPALIVE=");
									// Each option is read in its own try block, so a failing
									// getter prints its exception text in place of the value and
									// the remaining options still print.
									try {
										result.append(socket.getKeepAlive() ? 'T' : 'F');
									}
									catch (Exception ex1) {
										result.append(ex1.toString());
									}
									result.append("  SO_REUSEADDR=");
									try {
										result.append(socket.getReuseAddress() ? 'T' : 'F');
									}
									catch (Exception ex1) {
										result.append(ex1.toString());
									}
									result.append("  TCP_NODELAY=");
									try {
										result.append(socket.getTcpNoDelay() ? 'T' : 'F');
									}
									catch (Exception ex1) {
										result.append(ex1.toString());
									}
									// OOBINLINE is not read for TLS and WSS connections.
									if (!(base instanceof SIPtlsConnection) && !(base instanceof SIPwssConnection)) {
										result.append("  OOBINLINE=");
										try {
											result.append(socket.getOOBInline() ? 'T' : 'F');
										}
										catch (Exception ex1) {
											result.append(ex1.toString());
										}
									}
									result.append("\n  socket: SO_RCVBUF=");
									try {
										result.append(socket.getReceiveBufferSize());
									}
									catch (Exception ex1) {
										result.append(ex1.toString());
									}
									result.append("  SO_SNDBUF=");
									try {
										result.append(socket.getSendBufferSize());
									}
									catch (Exception ex1) {
										result.append(ex1.toString());
									}
									result.append("  SO_TIMEOUT=");
									try {
										result.append(socket.getSoTimeout());
									}
									catch (Exception ex1) {
										result.append(ex1.toString());
									}
									result.append("  SO_LINGER=");
									try {
										result.append(socket.getSoLinger());
									}
									catch (Exception ex1) {
										result.append(ex1.toString());
									}
								}
								// WebSocket connections also show the User-Agent from their
								// handshake, when a handshake result exists.
								if (base instanceof WebSocketConnection) {
									WebSocketHandshakeStat stat = ((WebSocketConnection) base).getHandshakeResult();
									if (stat != null) {
										result.append("\n  HTTP-UA=").append(stat.szUserAgent);
									}
								}
							}
						}
					}
				}
				catch (Exception ex) {
					result.append(" - Error");
					log.println(ex, loglevel, 8);
				}
				result.append('\n');
			}
		}
		return result;
	}
}
