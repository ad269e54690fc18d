/*
 * Screens REGISTER requests from two kinds of phone, identified by their User-Agent, after the
 * base class has received them. It asks a management port for the phone type stored for the To
 * user and lets the request through only if that type matches the device; otherwise it answers 403
 * or 500 and returns null. The type found for the latest request is kept in a field, and
 * sendSipPacket reads it to rewrite the Server header of 200 and 401 responses sent to SC devices.
 * The command target and the UDP socket are static, created on first use and shared under the
 * class lock.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.ua.management.ManagementClient;

import java.net.DatagramSocket;

public class reghitachi extends register {

	public static final short TYPE_CL = 1;
	public static final short TYPE_SC = 2;

	/**
	 * Set again for every received packet, so it describes the most recent request and is 0 when
	 * the User-Agent matched neither kind of phone.
	 */
	protected short type = 0;
	public static String PHONETYPE_CL = "SoftPhone";
	public static String PHONETYPE_SC = "SC100or200";
	public static String SC_SERVER_HEADER = "hitachipbx";

	/**
	 * Shared by every instance; it is created, and used for the management query, only while the
	 * reghitachi.class monitor is held.
	 */
	public static DatagramSocket ds = null;
	public static int LOCAL_PORT = 9922;
	private static AddrPort apCommandTarget = null;

	public SIPpacket receive() {
		SIPpacket receivePacket = super.receive();
		// Resetting here ensures that a request from an unknown User-Agent leaves sendSipPacket's
		// Server header rewrite switched off.
		type = 0;
		String sUserAgent = receivePacket.header.get("User-Agent", "user-agent");
		if (sUserAgent != null) {
			// An Expires of "0" (an unregister) skips the phone-type check entirely.
			if ("0".equals(receivePacket.header.get("Expires", "expires"))) {
				return receivePacket;
			}
			if (sUserAgent.startsWith("SIPSoftPhoneCL/")) {
				type = TYPE_CL;
				receivePacket = receiveh(receivePacket);
			}
			else if (sUserAgent.equals("hitachisc")) {
				type = TYPE_SC;
				receivePacket = receiveh(receivePacket);
			}
		}
		return receivePacket;
	}


	private SIPpacket receiveh(SIPpacket receivePacket) {
		//
		//  accept the registration only if the phone type known to the management port matches the device
		//
		if (apCommandTarget == null) {
			synchronized (reghitachi.class) {
				if (apCommandTarget == null) {
					String str = env.getStr("sipadmin.mng.port", "127.0.0.1:9990");
					try {
						apCommandTarget = new AddrPort(str);
					}
					catch (Exception e) {
						log.print("reghitachi." + mid + ": ", e, loglevel, 8);
						try {
							sendResponse(receivePacket, 500, null, null, false);// Server Internal Error
						}
						catch (Exception ei) {
						}
						return null;
					}
				}
			}
		}

		String str = SIPprotocol.getUri(receivePacket.header.get("To", "to"));
		int index = str.indexOf('@');
		if (index <= 0) {// bad request
			try {
				log.println("reghitachi." + mid + ": failed: send response=400: bad request", loglevel, 32);
				sendResponse(receivePacket, 400, null, null, false);
			}
			catch (Exception e) {
			}
			return null;
		}
		// Drops the first four characters of the URI, so "sip:1001@pbx" yields the user "1001".
		String sUser = str.substring(4, index);
		String sPhoneType;
		try {
			synchronized (reghitachi.class) {
			if (ds == null || ds.isClosed()) {
				// If binding fails, the loop steps the port by 2 and tries again (9922 busy, then
				// 9924). LOCAL_PORT is static, so later rebinds start from the last port tried.
				for (;;) {
					try {
						ds = new DatagramSocket(LOCAL_PORT);
						break;
					}
					catch (Exception e) {
						LOCAL_PORT += 2;
					}
				}
			}
			// The query runs inside the lock so that two threads never share the socket at the
			// same time.
			sPhoneType = ManagementClient.invokeManagementPacket(ds, apCommandTarget, "getphonetype", sUser, null, true);
			}
		}
		catch (Exception e) {
			log.print("reghitachi." + mid + ": ", e, loglevel, 8);
			try {
				sendResponse(receivePacket, 500, null, null, false);// Server Internal Error
			}
			catch (Exception ei) {
			}
			return null;
		}
		// Matching is by prefix, so any reported type that starts with the expected string is
		// accepted.
		switch (type) {
		case TYPE_CL:
			if (sPhoneType == null || !sPhoneType.startsWith(PHONETYPE_CL)) {
				try {
					sendResponse(receivePacket, 403, null, null, false);// 403: Fobidden
				}
				catch (Exception e) {
				}
				return null;
			}
			break;
		case TYPE_SC:
			if (sPhoneType == null || !sPhoneType.startsWith(PHONETYPE_SC)) {
				try {
					sendResponse(receivePacket, 403, null, null, false);// 403: Fobidden
				}
				catch (Exception e) {
				}
				return null;
			}
			break;
		default:
			log.println("reghitachi." + mid + ": failed: send response=500: unkonwn phone type:" + type, loglevel, 32);
			try {
				sendResponse(receivePacket, 500, null, null, false);// Server Internal Error
			}
			catch (Exception e) {
			}
			return null;
		}

		return receivePacket;
	}

	public void sendSipPacket(SIPpacket sippacket, AddrPort responsable, int cntRetranmit, int interval, int mode)
			throws Exception {
		// Only SC devices are affected, and only on 200 and 401 responses; every other packet goes
		// out unchanged.
		if ((type == TYPE_SC) && (sippacket.sign == SIPpacket.SIGN_RESPONSE)) {
			switch (sippacket.responsecode) {
			case 200:
			case 401:
				sippacket.header.replace("Server", "server", SC_SERVER_HEADER);
				break;
			}
		}
		super.sendSipPacket(sippacket, responsable, cntRetranmit, interval, mode);
	}

}
