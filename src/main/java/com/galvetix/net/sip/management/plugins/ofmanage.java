/*
 * Handles management commands that inspect or change the OpenFlow manager held by the SIP server
 * listener. pluginMain treats the first parameter as a subcommand name and tries a chain of
 * if-blocks in order, each returning a text result. It returns early with an inactive status when
 * no manager exists and with an error for empty parameters. When the manager has a log, each call
 * is logged before dispatch. Any exception thrown during dispatch, including number parsing and
 * address resolution failures, is caught and returned as "Error:" plus the exception message.
 * composeFileName and generateDiagnostic are used only by the diag subcommand.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.common.ObjectStat;
import com.galvetix.common.ProductInfo;
import com.galvetix.net.block.plugins.SystemNotificationPluginManager;
import com.galvetix.net.openflow.handler.GatewayProf;
import com.galvetix.net.openflow.handler.OpenFlowHandler;
import com.galvetix.net.openflow.handler.OpenFlowManageInterpreter;
import com.galvetix.net.openflow.handler.OpenFlowManager;
import com.galvetix.net.openflow.protocols.ArpCacheRecord;
import com.galvetix.net.openflow.protocols.Ethernet2Frame;
import com.galvetix.net.openflow.protocols.IPv4Header;
import com.galvetix.net.openflow.v1.handler.OpenFlowV1Handler;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;

public class ofmanage extends ManagementThread {
	/**
	 * Builds a path of the form <dir>/<prefix>.<date>.<time>.<hex hash>.tmp, where the directory
	 * comes from the environment. This object's hash code is appended in hex so that two instances
	 * writing within the same second are likely to get different names.
	 */
	private String composeFileName(String prefix) {
		StringBuilder sb = new StringBuilder();
		sb.append(env.getFilePath("path.work", "of.ofdiagnostic.path", "temp"));
		sb.append('/');
		sb.append(prefix);
		sb.append(StrDate.formated(".yyyyMMdd.HHmmss.", System.currentTimeMillis()));
		sb.append(Integer.toHexString(hashCode()));
		sb.append(".tmp");
		return sb.toString();
	}

	/**
	 * Writes the server section (current and startup time, version and revision, listen port,
	 * interface list) and then appends the manager's own diagnostic. An exception in the server
	 * section is printed as a stack trace into the same writer, so the report still goes on to the
	 * manager part.
	 */
	private void generateDiagnostic(OpenFlowManager cOfMgr, PrintWriter pw) {
		try {
			pw.println("[server-stat]\r\n================================================================================\r\n");
			pw.print("Current-time: ");
			pw.println(StrDate.dateStamp(System.currentTimeMillis()));
			pw.print("Startup-time: ");
			pw.println(StrDate.dateStamp(listener.timeStart));
			pw.print("Version: ");
			pw.print(ProductInfo.getVersion());
			pw.print('/');
			pw.println(ProductInfo.getRevision());
			pw.print("Listen-port: ");
			pw.println(listener.getLocalPort());

			pw.println("\r\n\r\n[interface-address-list]\r\n================================================================================\r\n");
			pw.println(listener.util.listInterface());

			pw.println("\r\n\r\n");
		} catch (Exception ee) {
			ee.printStackTrace(pw);
		}

		cOfMgr.generateDiagnostic(pw);
	}

	public String pluginMain(String[] arrParam) throws Exception {
		// The manager is read from the static listener on each call. A null manager is answered
		// with a status line rather than an error.
		if (SIPsvListener.listener.mgrOpenFlow == null) {
			// inactive
			return "Status: Inactive\r\n";
		}

		// error when param is null
		if ((arrParam == null) || (arrParam.length < 1)) {
			return "Error: Invalid parameters";
		}

		try {
			OpenFlowManager cOfMgr = SIPsvListener.listener.mgrOpenFlow;

			// log for ofp command
			if (cOfMgr.log != null) {
				// The log line lists every parameter followed by a space, for example "param=[
				// stat -d ]  time=...".
				StringBuilder sb = new StringBuilder();
				sb.append("ofp-command: ofmanage: param=[ ");
				for (String s : arrParam) {
					sb.append(s);
					sb.append(' ');
				}
				sb.append("]  time=");
				sb.append(StrDate.dateSimple());

				cOfMgr.log.filewriteln(sb);
			}

			// diag
			if (arrParam[0].equals("diag")) {
				// Only an exact "-f" as the second argument writes to a file, and the reply is
				// then "OK: " plus the file path instead of the report itself.
				boolean flagSaveFile = (arrParam.length > 1) && (arrParam[1].equals("-f"));
				if (flagSaveFile) {
					String fn = composeFileName("diag");
					// PrintWriter(String) creates or truncates the file. If it cannot be opened,
					// the exception reaches the outer catch.
					PrintWriter pw = new PrintWriter(fn);

					generateDiagnostic(cOfMgr, pw);

					pw.close();

					return "OK: " + fn;
				} else {
					// Without -f the report is collected in memory. close flushes the writer
					// before the bytes are turned into a string using the platform default
					// charset.
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					PrintWriter pw = new PrintWriter(os);

					generateDiagnostic(cOfMgr, pw);

					pw.close();
					return os.toString();
				}
			}

			// stat
			if (arrParam[0].equals("stat")) {
				// "stat -d" returns the detailed status alone. Without it, the short status is
				// followed by one BlockList line and one RTP-Relay line, each ending in CRLF.
				boolean flagDetail = ((arrParam.length >= 2) && (arrParam[1].equals("-d")));
				if (flagDetail) {
					// detail
					return cOfMgr.status(true);
				} else {
					StringBuilder sb = new StringBuilder();
					sb.append(cOfMgr.status(false));
					// BlockList reflects the notification plugin manager. RTP-Relay reflects the
					// net.rtp.openflow.use flag, which is read with true as its default.
					if (SystemNotificationPluginManager.supportOpenFlow()) {
						sb.append("BlockList: on");
						sb.append("\r\n");	// CRLF
					} else {
						sb.append("BlockList: off");
						sb.append("\r\n");	// CRLF
					}

					// rtp relay
					if (env.getFlag("net.rtp.openflow.use", true)) {
						sb.append("RTP-Relay: on");
						sb.append("\r\n");	// CRLF
					} else {
						sb.append("RTP-Relay: off");
						sb.append("\r\n");	// CRLF
					}

					return sb.toString();
				}
			}

			// sw
			if (arrParam[0].equals("sw")) {
				// sw needs a connected controller whose handler is a version-1 handler. Any other
				// handler type gets an error instead of a formatted switch listing.
				if (cOfMgr.isConnected()) {
					OpenFlowHandler hand = cOfMgr.getHandler();
					if (hand != null) {
						if (hand instanceof OpenFlowV1Handler) {
							return OpenFlowManageInterpreter.sw(null, 0, (OpenFlowV1Handler)hand, log);
						} else {
							return "Error: handler version doesn't match";
						}
					}

					return "Error: Handler doesn't exist";
				}

				// no OpenFlow Controller
				return "Error: OpenFlow Controller is not initialized yet: phase=" + cOfMgr.getPhase();
			}

			// blocklist add/remove
			if (arrParam[0].equals("block") && (arrParam.length >= 3)) {
				// block needs at least an action and an address. For add, an optional fourth value
				// replaces the default 3600; for example "block add <ip> 600" passes 600. A
				// non-numeric value throws and is reported through the outer catch.
				if (arrParam[1].equals("add")) {
					// block
					if (cOfMgr.isConnected()) {
						int timeout = 3600;
						if (arrParam.length >= 4) {
							timeout = Integer.parseInt(arrParam[3]);
						}

						// InetAddress.getByName accepts either a literal or a host name, which may
						// be resolved. getAddress yields 4 bytes for IPv4 and 16 for IPv6.
						cOfMgr.getHandler().doAddBLockIPaddress(InetAddress.getByName(arrParam[2]).getAddress(), timeout);
						return "OK";
					}

					// no OpenFlow Controller
					return "Error: OpenFlow Controller is not initialized yet: phase=" + cOfMgr.getPhase();
				} else if (arrParam[1].equals("remove")) {
					// unblock
					if (cOfMgr.isConnected()) {
						cOfMgr.getHandler().doRemoveBLockedIPaddress(InetAddress.getByName(arrParam[2]).getAddress());
						return "OK";
					}

					// no OpenFlow Controller
					return "Error: OpenFlow Controller is not initialized yet: phase=" + cOfMgr.getPhase();
				}

				// invalid parameters
				return "Error: Invalid parameters";
			}

			// forward add/remove
			if (arrParam[0].equals("forward")) {
				// forward add needs nine parameters (indices 0 to 8). Indices 9 to 12 are
				// optional, and each is read only when all earlier ones are present, so a value at
				// index 11 also needs values at 9 and 10. Omitted values default to 0, 0, 0 and
				// 40000.
				if ((arrParam[1].equals("add")) && (arrParam.length > 8)) {
					// from param[9], they are optional
					byte bFwdType = 0;
					int iForward = 0;
					int iProtectPort = 0;
					int iPortPart = 40000;
					if (arrParam.length > 9) {
						// fwd-type
						bFwdType = (byte)(StrUtil.parseInt(arrParam[9]));

						if (arrParam.length > 10) {
							// port
							iForward = Integer.parseInt(arrParam[10]);

							if (arrParam.length > 11) {
								// protect
								iProtectPort = Integer.parseInt(arrParam[11]);

								if (arrParam.length > 12) {
									// part
									iPortPart = Integer.parseInt(arrParam[12]);
								}
							}
						}
					}

					// Positions map as follows: 2 is in_port, 3 is protocol, 4 and 5 are source
					// address and source port, then 6, 7 and 8 are passed in that order, followed
					// by the optional four values. The last two arguments are always null and 0.
					cOfMgr.doAddForwardWithArp(
						StrUtil.parseInt(arrParam[2]),	// in_port as port
						(byte)(StrUtil.parseInt(arrParam[3])),	// protocol

						InetAddress.getByName(arrParam[4]).getAddress(),	// source IP
						StrUtil.parseInt(arrParam[5]),				// source port

						StrUtil.parseInt(arrParam[6]),
						InetAddress.getByName(arrParam[7]).getAddress(),

						StrUtil.parseInt(arrParam[8]),

						bFwdType,	// fw-type
						iForward,	// port
						iProtectPort,	// protect
						iPortPart,	// part
						null,
						0);

					return "OK";
				} else if ((arrParam[1].equals("remove")) && (arrParam.length > 5)) {
					// forward remove in_port protocol srcip srcport
					cOfMgr.doRemoveForward(
						StrUtil.parseInt(arrParam[2]),	// in_port as port
						(byte)(StrUtil.parseInt(arrParam[3])),	// protocol
						InetAddress.getByName(arrParam[4]).getAddress(),	// source IP
						StrUtil.parseInt(arrParam[5]));		// source port

					// forward remove takes the same first four fields as add (in_port, protocol,
					// source address, source port).
					return "OK";
				}

				// invalid parameters
				return "Error: Invalid parameters";
			}

			// expected list
			if (arrParam[0].equals("expectlist")) {
				// A null handler is reported as not started rather than as an empty list.
				OpenFlowHandler cOfHand = cOfMgr.getHandler();
				if (cOfHand != null) {
					return cOfHand.getListExpectPacket();
				}

				// ng
				return "Error: OpenFlow Controller is not started";
			}

			// switch port list
			if (arrParam[0].equals("localportlist") || arrParam[0].equals("lpl")) {
				// Both the long name and its short alias are accepted. A null list from the
				// manager becomes an error.
				String sList = cOfMgr.getAssignedPortList();
				if (sList != null) {
					return sList;
				}

				// ng
				return "Error: No PortTable";
			}

			// forward port list
			if (arrParam[0].equals("forwardportlist") || arrParam[0].equals("fpl")) {
				// Only forward flows for IPv4 over UDP are listed.
				String sList = cOfMgr.getForwardFlowList(Ethernet2Frame.PROTOCOL_IPV4, IPv4Header.PROTOCOL_UDP);
				if (sList != null) {
					return sList;
				}

				// ng
				return "Error: No PortTable";
			}

			// plugin handler-list
			if (arrParam[0].equals("handlerlist")) {
				return cOfMgr.getHandlerPluginList();
			}

			// gateway
			if (arrParam[0].equals("gateway")) {
				// profile firstly
				cOfMgr.doProfileGateway();

				// get result
				GatewayProf cGw = cOfMgr.getGatewayProfile();
				// The gateway is profiled first, then the stored profile is read. A null profile
				// is reported as a timeout.
				if (cGw != null) {
					return cGw.toString();
				}

				// ng
				return "Error: Timeout";
			}

			// ARP (arp ipaddr_string [flags] [true|false])
			if (arrParam[0].equals("arp") && (arrParam.length >= 2)) {
				// Usage is "arp <address> [flags] [entryOnly]". Flags default to 8 and entryOnly
				// defaults to true. Any fourth value other than "true" (ignoring case) makes
				// entryOnly false.
				int iFlagAutoDiscover = 8;
				boolean bEntryOnly = true;

				if (arrParam.length >= 3) {
					iFlagAutoDiscover = Integer.parseInt(arrParam[2]);

					if (arrParam.length >= 4) {
						bEntryOnly = "true".equalsIgnoreCase(arrParam[3]);
					}
				}

				// target address first
				byte[] addrTarget = InetAddress.getByName(arrParam[1]).getAddress();

				// do ARP for it
				ArpCacheRecord cRes = cOfMgr.doARP(addrTarget, iFlagAutoDiscover, bEntryOnly);
				// A null record is reported as no result. Otherwise the hardware address is
				// printed as colon-separated bytes, followed by the switch port on a second line.
				if (cRes != null) {
					StringBuilder sb = new StringBuilder();
					sb.append("MAC-Address=");
					sb.append(StrUtil.bytes2String(cRes.hw_addr, ':'));
					sb.append("\r\n");
					sb.append("OpenFlow-Port=");
					sb.append(cRes.port);

					return sb.toString();
				}

				// no result
				return "Error: No Result";
			}

			// ARP list
			if (arrParam[0].equals("arplist")) {
				return cOfMgr.getArpCacheTable().getList();
			}

			// ARP clear
			if (arrParam[0].equals("arpclear")) {
				// arpclear empties the manager's ARP cache table and replies OK.
				cOfMgr.getArpCacheTable().clear();
				return "OK";
			}

			// ng
			return "Error: Invalid parameters";
		} catch (Exception ee) {
			// exception
			return "Error: \n" + ObjectStat.getExceptionMessage(ee);
		}
	}
}
