package com.galvetix.net.block.plugins;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.block.BlockDatabaseQueueRecord;
import com.galvetix.net.openflow.handler.OpenFlowHandler;
import com.galvetix.net.openflow.protocols.RawIpAddr;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.ua.management.ManagementClient;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrUtil;
import com.galvetix.thread.ThreadCommon;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/***
 *   It is the system manager class for notification plugins.
 */
public class SystemNotificationPluginManager extends ThreadCommon 
											implements NotificationPluginManagerInterface {

	/***   It sends notifications to other SIP servers */
	public static byte OPTIONS_OTHERS		= 0x0001;
	/***   It send notifications to the Admin tool */
	public static byte OPTIONS_ALERT		= 0x0002;
	/***   It sends notifications to the OpenFlow switch  */
	public static byte OPTIONS_OPENFLOW		= 0x0004;

	/**
	 * Set only when net.block.notification.system.log is true. The constructor logs through its
	 * parameter of the same name, so its start and error lines are written regardless.
	 */
	private Logging		log				= null;


	boolean		flagNotificationOthers	= false;
	SIPaddrPort[] arrOtherServers		= null;

	boolean 	flagSendAlert = false;
	SIPaddrPort	apAlert = null;

	/**
	 * Static, so once any instance enables OpenFlow, supportOpenFlow() and the check at the end of
	 * the constructor see true for every instance.
	 */
	static boolean 			flagOpenFlow = false;
	int 			expiresOpenFlow = 3600;

	private OpenFlowHandler handlerOpenFllow = null;
	private LinkedBlockingQueue queue = null;

	public SystemNotificationPluginManager(	Envrnmt env, 
											Logging log, 
											byte 	options, 
											int 	sizeQueue) throws Exception {

		// Bounded to sizeQueue; doNotify and doOpenFlowBlock drop records when it is full.
		queue = new LinkedBlockingQueue<BlockDatabaseQueueRecord>(sizeQueue);
		if (env.getFlag("net.block.notification.system.log", false)) {
			this.log = log;
		}
		String temp = null;
		// options is a bit mask; each OPTIONS_ bit enables one target on its own.
		if ((options & OPTIONS_OTHERS) != 0) {
			temp = env.getStrTrim("net.block.notification.others.target");
			if (temp != null) {
				// With a comma, each entry is parsed separately and bad ones are skipped; a
				// leading comma falls to the single-target path.
				if (temp.indexOf(',') > 0) {
					String[] temps = StrUtil.split(temp.trim(), ',');
					ArrayList list = new ArrayList();
					for (String elm : temps) {
						try {
							list.add(new SIPaddrPort(elm));
						} catch (Exception ignore) {
						}
					}
					if (list.size() > 0) {
						arrOtherServers = new SIPaddrPort[list.size()];
						list.toArray(arrOtherServers);
					}
				} else {
					try {
						SIPaddrPort ap = new SIPaddrPort(temp.trim());
						SIPaddrPort aps[] = { ap };
						arrOtherServers = aps;
					} catch (Exception ignore) {
					}
				}
			}
			if (arrOtherServers != null) {
				flagNotificationOthers = true;
				if (log != null) {
					StringBuilder bufs = new StringBuilder();
					bufs.append("block-sys-plugin: Others: starts: target=");
					for (SIPaddrPort elm : arrOtherServers) {
						bufs.append(elm.toString());
						bufs.append(',');
					}
					log.filewriteln(bufs);
				}
			} else {
				if (log != null) {
					log.filewriteln("block-sys-plugin: "
									+ "Others: error: Target IP addresses are not specified.");
				}
			}
		}
		if ((options & OPTIONS_ALERT) != 0) {
			temp = env.getStrTrim("sipadmin.mng.port");
			if (temp != null) {
				try {
					// The address defaults to 127.0.0.1. A non-numeric port leaves apAlert null,
					// so alerts stay off.
					apAlert = new SIPaddrPort(
							env.getStrTrim("sipadmin.mng.addr", "127.0.0.1"),
							Integer.parseInt(temp));
				} catch (Exception ignore) {
				}
			}
			if (apAlert != null) {
				flagSendAlert = true;
				if (log != null) {
					log.filewriteln("block-sys-plugin: Alert: starts: server=" 
										+ apAlert.toString());
				}
			} else {
				if (log != null) {
					log.filewriteln("block-sys-plugin: "
									+ "Alert: error: Destination port is not specified");
				}
			}
		}
		if ((options & OPTIONS_OPENFLOW) != 0) {
			// OpenFlow needs the listener's OpenFlow manager. Its handler may still be null here;
			// getOpenFlowHandler() fetches it again when a flow is sent.
			if (SIPsvListener.listener.mgrOpenFlow != null) {
				flagOpenFlow = true;
				expiresOpenFlow = env.getInt("net.block.notification.openflow.expires", expiresOpenFlow);
				handlerOpenFllow = SIPsvListener.listener.mgrOpenFlow.getHandler();
				if (log != null) {
					if (handlerOpenFllow != null) {
						AddrPort ap = handlerOpenFllow.getSwitchAddrPort();
						if (ap != null) {
							log.filewriteln(
									"block-sys-plugin: OpenFlow: starts: switch=" + ap.toString());
						} else {
							log.filewriteln(
									"block-sys-plugin: OpenFlow: starts: switch=<waiting>");
						}
					} else {
						log.filewriteln("block-sys-plugin: OpenFlow: starts");
					}
				}
			} else {
				if (log != null) {
					log.filewriteln("block-sys-plugin: OpenFlow: error: OpenFlow is not enabled.");
				}
			}
		}
		// At least one target must be active or construction fails.
		if (! (flagOpenFlow || flagNotificationOthers || flagSendAlert)) {
			if (log != null) {
				log.filewriteln("block-sys-plugin: No valid functions");
			}
			throw new Exception("No valid functions.");
		}
	}
	public String getPluginName() {
		return "SystemNotification";
	}
	private void close() {
	}
	public static boolean supportOpenFlow() {
		return flagOpenFlow;
	}
	public void toDie() {
		super.toDie();
		try {
			this.interrupt();
		} catch (Throwable ignore) {
		}
	}
	/***
	 *   It dispatches a NOTIFY request to this notification plugin.
	 */
	public void doNotify(BlockDatabaseQueueRecord record) {
		queue.offer(record);
	}
	/***
	 *   It queues a raw IP address to be blocked on the OpenFlow device.
	 *
	 *   @param raw   The raw IP address
	 */
	public void doOpenFlowBlock(byte[] raw) {
		queue.offer(new BlockDatabaseQueueRecord(raw));
	}
	/***
	 *   It never stops running, monitors the queue and process requests.
	 *   @see #doNotify
	 *   @see #doOpenFlowBlock
	 */
	public void run() {
		while (isRunning()) {
			try {
				BlockDatabaseQueueRecord rec = 
							(BlockDatabaseQueueRecord)queue.take();
				// Records with ext come from doOpenFlowBlock and carry a raw address; all others
				// are ordinary notifications.
				if (rec.ext != null) {
					blockOpenFlow(rec.ext, null, expiresOpenFlow);
				} else {
					doDispatch(rec.action, rec.type, rec.data, rec.reason);
				}
			} catch (Throwable error) {
			}
		}
		close();
	}
	/***
	 *   It dispatches a notification to each sub method.
	 *
	 *   @param action   Action
	 *   @param type     Type
	 *   @param data     IP address or user name
	 *   @param reason   The reason
	 */
	public void doDispatch(int action, int type, String data, String reason) {
		// Each target filters action and type itself, so a record may reach only some of them.
		if (flagOpenFlow) {
			notifyOpenFlow(action, type, data, reason);
		}
		if (flagSendAlert) {
			notifyAlert(action, type, data, reason);
		}
		if (flagNotificationOthers) {
			notifyOthers(action, type, data, reason);
		}
	}
	/***
	 *   It notifies other SIP servers.
	 *
	 *   Action: 0) add
	 *   Type: 0) IP address
	 *
	 *   @param action   Action
	 *   @param type     Type
	 *   @param data     IP address or user name
	 *   @param reason   The reason
	 */
	public void notifyOthers(int action, int type, String data, String reason) {

		// Only additions of IP addresses are forwarded; removals and user names are not.
		if (!(action == 0  &&  type==0)) {
			return;
		}
		if (log != null) {
			log.filewriteln("block-sys-plugin: Others: send: block=" + data);
		}
		/*
		 *    Check reason
		 */
		int value1;
		InetAddress addrX = null;
		String message;
		value1 = reason.length() -1;
		if (reason.charAt(value1) == ']') {
			value1 = reason.indexOf(" [");
			message = reason.substring(value1+2, reason.length()-1);
			if (AddressCommon.isIPv4Digits(message)) {
				try {
					addrX = InetAddress.getByName(message);
				} catch (Exception ignore) {
				}
				reason = reason.substring(0, value1).trim();
			}
		}
		/*
		 *    Send
		 */
		message = "add addr -r \"" + reason + "\" " + data;
		for (SIPaddrPort ap : arrOtherServers) {
			try {
				// Every target except the originating server gets the command; a send error on one
				// does not stop the rest.
				if (addrX == null  || ! ap.getInetAddr().equals(addrX)) {
					ManagementClient.invokeManagementPacket(ap, 
															"blockctrl", message, false);
				}
			} catch (Exception er) {
			}
		}
	}
	/***
	 *   It sends an alert to the Admin tool.
	 *
	 *   Action: 0) add
	 *   Type: 0) IP address, 1) user name
	 *
	 *   @param action   Action
	 *   @param type     Type
	 *   @param data     IP address or user name
	 *   @param reason   The reason
	 */
	public void notifyAlert(int action, int type, String data, String reason) {
		if (action != 0) {
			return;
		}
		if (log != null) {
			log.filewriteln("block-sys-plugin: Alert: send: block=" + data);
		}
		StringBuilder bufs = new StringBuilder();
		// Any type other than 0 is reported as a user name.
		if (type==0) {
			bufs.append("address=");
		} else {
			bufs.append("user=");
		}
		bufs.append(data);
		bufs.append("\r\nreason=");
		bufs.append(reason);
		try {
			ManagementClient.invokeManagementPacket(apAlert, 
													"alert", "category=block", bufs.toString(), false);
		} catch (Exception er) {
		}
	}
	/***
	 *   It notifies OpenFlow devices.
	 *
	 *   Action: 0) add, 1) remove
	 *   Type: 0) IP address
	 *
	 *   @param action   Action
	 *   @param type     Type
	 *   @param data     IP address or user name
	 *   @param reason   The reason
	 */
	public void notifyOpenFlow(int action, int type, String data, String reason) {
		// Only IP addresses; action 0 blocks, 1 removes, and any other action is ignored.
		if (type != 0) {
			return;
		}
		if (action == 0) {
			blockOpenFlow(null, data, expiresOpenFlow);		// block
		} else if (action == 1) {
			removeOpenFlow(data);							// remove
		}
	}
	/***
	 *   It adds block-rules to the OpenFlow device.
	 *
	 *   @param addr   The IP address
	 */
	public void blockOpenFlow(byte[] rawX, String addr, int expires) {
		// Callers pass either rawX or addr; the missing one is derived from the other.
		if (addr == null) {
			addr = RawIpAddr.getStringIPaddr(rawX);
		}
		// A policy result of 1 marks the address as exempt, so no flow rule is added.
		if (SIPsvListener.listener.mgrBlockList != null) {
			if (SIPsvListener.listener.mgrBlockList.doCheckPolicy(addr) == 1) {
				return;				//  Should not be blocked.
			}
		}
		// Any failure here, including an unresolvable address, is only logged; the caller never
		// sees it.
		try {
			if (rawX == null) {
				rawX = InetAddress.getByName(addr).getAddress();
			}
			getOpenFlowHandler().doAddBLockIPaddress(rawX, expires);
			if (log != null) {
				StringBuilder bufs = new StringBuilder();
				bufs.append("block-sys-plugin: OpenFlow: add: ip=");
				bufs.append(addr);
				bufs.append("  time=");
				bufs.append(StrDate.dateSimple());
				log.filewriteln(bufs);
			}
		} catch (Exception error) {
			if (log != null) {
				StringBuilder bufs = new StringBuilder();
				bufs.append("block-sys-plugin: OpenFlow: add: ip=");
				bufs.append(addr);
				bufs.append("  ex=");
				bufs.append(error.toString());
				bufs.append("  time=");
				bufs.append(StrDate.dateSimple());
				log.filewriteln(bufs);
			}
		}
	}
	/** The OpenFlow manager makes its handler in its own thread, maybe after this constructor. */
	private OpenFlowHandler getOpenFlowHandler() {
		if (handlerOpenFllow == null) {
			handlerOpenFllow = SIPsvListener.listener.mgrOpenFlow.getHandler();
		}
		return handlerOpenFllow;
	}
	/***
	 *   It removes the rule.
	 *
	 *   @param addr   The IP address
	 */
	public void removeOpenFlow(String addr) {
		try {
			getOpenFlowHandler().doRemoveBLockedIPaddress(
							InetAddress.getByName(addr).getAddress());
			if (log != null) {
				StringBuilder bufs = new StringBuilder();
				bufs.append("block-sys-plugin: OpenFlow: remove: ip=");
				bufs.append(addr);
				bufs.append("  time=");
				bufs.append(StrDate.dateSimple());
				log.filewriteln(bufs);
			}
		} catch (Exception error) {
			if (log != null) {
				StringBuilder bufs = new StringBuilder();
				bufs.append("block-sys-plugin: OpenFlow: remove: ip=");
				bufs.append(addr);
				bufs.append("  ex=");
				bufs.append(error.toString());
				bufs.append("  time=");
				bufs.append(StrDate.dateSimple());
				log.filewriteln(bufs);
			}
		}
	}
	/***
	 *   It removes the rules; addresses containing ':' are skipped.
	 */
	public void removeArrayOpenFlow(String[] arr) {
		for (String addr : arr) {
			// The logged count is arr.length and includes the skipped entries.
			if (addr.indexOf(':') < 0) {
				removeOpenFlow(addr);
			}
		}
		if (log != null) {
			log.filewriteln("block-sys-plugin: OpenFlow: removed " 
							+ arr.length + " flows");
		}
	}
}
