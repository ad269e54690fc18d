/*
 * Management command front end for the push-notification manager held by the listener. pluginMain
 * dispatches on the exact subcommand in arg[0] (stat, add, send, remove, update, get, getall,
 * exist, feedback, conlist, plglist, test). Each subcommand parses its positional arguments, calls
 * the matching manager method, and either returns that method's text directly or records a boolean
 * in bRet. bRet becomes "Succeeded: " or "Error:". makeDeviceList formats device records for get
 * and getall. Every parse or manager exception, including the "Invalid Parameter" exceptions
 * thrown here, is caught and returned as "Error: " followed by a newline and the exception
 * message.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.common.ObjectStat;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.notification.PushNotificationDeviceRecord;
import com.galvetix.notification.PushNotificationQueueRecord;
import com.galvetix.str.StrDate;

import java.util.ArrayList;

public class pnmanage
	extends ManagementThread
{
	public pnmanage()
	{
		super();
	}


	public String pluginMain(String arg[])
		throws Exception
	{
		String ret = "Error:";
		ArrayList<PushNotificationDeviceRecord> list;
		int i;
		boolean bRet;

		// The manager check comes before the argument check, so a server without push
		// notifications answers "Status: Inactive" even when given no arguments.
		if (SIPsvListener.listener.mgrPushNotification == null) {
			return "Status: Inactive\r\n";
		}
		else if ((arg == null)
			|| (arg.length < 1))
		{
			return "Error: No parameters";
		}

		bRet = false;

		try {

		// Matching is exact and case-sensitive, unlike dbinfo's prefix matching. For example
		// "Stat" falls through to "Invalid Parameter".
		if (arg[0].equals("stat")) {
			return SIPsvListener.listener.mgrPushNotification.status();
		}
		else if (arg[0].equals("add")) {
			// Seven or more args fill both short slots from arg[5] and arg[6]. Six args default
			// the second to -1, five args default both to -1, and any extra args are ignored.
			// Example: "add u 1 a d 3" calls with 3 and then -1.
			if (arg.length >= 7) {
				bRet = SIPsvListener.listener.mgrPushNotification.addDeviceRecord(
					arg[1],
					Byte.parseByte(arg[2]),
					arg[3],
					arg[4],
					Short.parseShort(arg[5]),
					null,
					null,
					null,
					null,
					Short.parseShort(arg[6]),
					null,
					"[pnmanage]"	//extObject
				);
			}
			else if (arg.length >= 6) {
				bRet = SIPsvListener.listener.mgrPushNotification.addDeviceRecord(
					arg[1],
					Byte.parseByte(arg[2]),
					arg[3],
					arg[4],
					Short.parseShort(arg[5]),
					null,
					null,
					null,
					null,
					(short)-1,	//sound
					null,
					"[pnmanage]"	//extObject
				);
			}
			else if (arg.length >= 5) {
				bRet = SIPsvListener.listener.mgrPushNotification.addDeviceRecord(
					arg[1],
					Byte.parseByte(arg[2]),
					arg[3],
					arg[4],
					(short)-1,
					null,
					null,
					null,
					null,
					(short)-1,
					null,
					"[pnmanage]"	//extObject
				);
			}
			else {
				// This exception is caught below, so the caller sees "Error: " plus a newline and
				// the message. The update, get, exist and feedback branches instead return "Error:
				// Invalid Parameter" directly.
				throw new Exception("Error: Invalid Parameter");
			}
		}
		else if (arg[0].equals("send")) {
			if (arg.length >= 4) {

				String msg;
				String notiText, notiSnd;
				long lifeTime;
				short askRetry;
				short variance;

				msg = arg[3];
				notiText = null;
				notiSnd = null;
				lifeTime = -1;
				askRetry = -1;
				variance = -1;

				// The optional fields are positional and nested, so a later one can only be given
				// when every earlier one is present. Unset values stay null or -1.
				if (arg.length >= 5) {  //text
					notiText = arg[4];
					if (arg.length >= 6) {  //sound
						notiSnd = arg[5];
						if (arg.length >= 7) {  //lifeTime
							lifeTime = Long.parseLong(arg[6]);
							if (arg.length >= 8) {  //retry
								askRetry = Short.parseShort(arg[7]);

								if (arg.length >= 9) {  //variance
									variance = Short.parseShort(arg[8]);
								}
							}
						}
					}
				}

				// Queues to a username and notification group (arg[1], arg[2]) with arg[3] as the
				// message body.
				PushNotificationQueueRecord msgrec = new PushNotificationQueueRecord(
					arg[1],  //username
					arg[2],  //Notification Group
					msg,
					notiText,
					notiSnd,
					lifeTime,
					askRetry,
					variance,
					null
				);
				msgrec.extObject = "[pnmanage]";

				bRet = SIPsvListener.listener.mgrPushNotification.queueNotification(msgrec);
			}
			else if (arg.length >= 3) {
				// With exactly three args only the username and group are given. The record's
				// other fields are left to that constructor.
				PushNotificationQueueRecord msgrec = new PushNotificationQueueRecord(
					arg[1],  //username
					arg[2]   //Notification Group
				);
				// The extObject tag marks the record as created by this plugin.
				msgrec.extObject = "[pnmanage]";

				bRet = SIPsvListener.listener.mgrPushNotification.queueNotification(msgrec);
			}
			else {
				throw new Exception("Error: Invalid Parameter");
			}
		}
		else if (arg[0].equals("remove")) {
			// Three args remove by service id (parsed as a byte) and arg[2]. Two args use the
			// one-argument overload with arg[1] alone.
			if (arg.length >= 3) {
				bRet = SIPsvListener.listener.mgrPushNotification.removeDeviceRecord(
					Byte.parseByte(arg[1]),
					arg[2]
				);
			}
			else if (arg.length >= 2) {
				bRet = SIPsvListener.listener.mgrPushNotification.removeDeviceRecord(
					arg[1]
				);
			}
			else {
				throw new Exception("Error: Invalid Parameter");
			}
		}
		else if (arg[0].equals("update")) {
			if (arg.length >= 4) {
				bRet = SIPsvListener.listener.mgrPushNotification.updateDeviceID(
					Byte.parseByte(arg[1]),  //Notification Service
					arg[2],  //AppID
					arg[3]  //new DeviceID
				);
			}
			else {
				return "Error: Invalid Parameter";
			}
		}
		else if (arg[0].equals("get")) {
			if (arg.length >= 2) {
				// The result goes straight into makeDeviceList, which turns a null list into
				// "Error: No record".
				list = SIPsvListener.listener.mgrPushNotification.getDeviceRecords(
					arg[1]
				);

				return makeDeviceList(list, false);
			}
			else {
				return "Error: Invalid Parameter";
			}
		}
		else if (arg[0].equals("getall")) {
			list = SIPsvListener.listener.mgrPushNotification.getAllDeviceRecords();
			return makeDeviceList(list, true);
		}
		else if (arg[0].equals("exist")) {
			if (arg.length >= 2) {
				bRet = SIPsvListener.listener.mgrPushNotification.isExistingUser(
					arg[1]
				);

				return (bRet ? "exist" : "not exist");
			}
			else {
				return "Error: Invalid Parameter";
			}
		}
		else if (arg[0].equals("feedback")) {
			if (arg.length >= 3) {
				// The boolean result feeds bRet, so the caller sees only "Succeeded: " or
				// "Error:", not any feedback content.
				bRet = SIPsvListener.listener.mgrPushNotification.checkFeedbackService(
					Byte.parseByte(arg[1]),  //Notification Service
					arg[2]  //AppID
				);
			}
			else {
				return "Error: Invalid Parameter";
			}
		}
		else if (arg[0].equals("conlist")) {
			return SIPsvListener.listener.mgrPushNotification.listConnections();
		}
		else if (arg[0].equals("plglist")) {
			return SIPsvListener.listener.mgrPushNotification.listPlugins();
		}
		else if (arg[0].equals("test")) {
				// Load test: arg[1] gives the number of notifications queued with fixed
				// button/sound/image text and a 10-second lifetime. Each call's return value is
				// ignored and bRet is set true afterwards. A negative or zero count queues
				// nothing.
				if (arg.length < 4) {
					return "Error: Invalid Parameter";
				}
				int n = Integer.parseInt(arg[1]);
				for (int ind = 0; ind < n; ind++) {
					SIPsvListener.listener.mgrPushNotification.queueNotification(
						arg[2],  //username
						arg[3],  //Notification Group
						"btn",
						"snd",
						"img",
						10L,	//lifeTime(sec)
						(short)-1,	//askRetry
						(short)-1,	//variance
						null
					);
				}

				bRet = true;
		}
		else {
			return "Error: Invalid Parameter";
		}

		} //try
		catch( Exception e ) {
			// Catches both the argument checks thrown above and NumberFormatException from the
			// Byte, Short, Integer and Long parsers. For example, "add u x a d" reports the
			// exception message for the bad byte "x".
			ret = "Error: \n"+ObjectStat.getExceptionMessage(e);
			return ret;
		}

		if (bRet) {
			ret = "Succeeded: ";
		}
		else {
			ret = "Error:";
		}

		return ret;
	}

	/**
	 * Builds a CSV-like listing with a "#" header line. When bAgent is true (getall), User-Agent
	 * and IP-Address columns are added. An empty list yields only the header.
	 */
	String makeDeviceList(ArrayList<PushNotificationDeviceRecord> list, boolean bAgent)
	{
		StringBuilder sb = new StringBuilder();

		// Returns before any header is written, so a null list cannot reach the loop below.
		if (list == null) {
			return "Error: No record";
		}
		else {
			if (bAgent) {
				sb.append("#Username,");
				sb.append("ServiceID,");
				sb.append("AppID,");
				sb.append("DeviceID,");
				sb.append("AppPlugin,");
				sb.append("User-Agent,");
				sb.append("IP-Address,");
				sb.append("TimeUpdate\r\n");
			}
			else {
				sb.append("#Username,");
				sb.append("ServiceID,");
				sb.append("AppID,");
				sb.append("DeviceID,");
				sb.append("AppPlugin,");
				sb.append("TimeUpdate\r\n");
			}
		}

		for (PushNotificationDeviceRecord rec : list) {
			sb.append(rec.username);
			sb.append(", ");
			sb.append(rec.idService);
			sb.append(", ");
			sb.append(rec.idApp);
			sb.append(", ");
			sb.append(rec.idDevice);
			sb.append(", ");

			// Null optional fields leave an empty cell while the ", " separators are still
			// written, so every row keeps the header's column count.
			if (rec.pluginApplication != null) {
				sb.append(rec.pluginApplication);
			}

			sb.append(", ");

			if (bAgent) {
				if (rec.useragent != null) {
					sb.append(rec.useragent);
				}

				sb.append(", ");
				if (rec.ipAddr != null) {
					sb.append(rec.ipAddr);
				}
				sb.append(", ");
			}

			// Data cells are separated by ", " while the header uses a bare ",".
			sb.append(StrDate.dateSimple(rec.timeUpdate));
			sb.append("\r\n");
		}

		return sb.toString();
	}
}
