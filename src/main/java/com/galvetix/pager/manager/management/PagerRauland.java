/*
 * Handles one incoming SIP request per run. Only INVITE requests are accepted. The caller's From
 * header is turned into pager text by doConvertMessage and sent through PagerManager to the pager
 * ID, which is the user part of the To header. The caller then gets a SIP response whose
 * X-Pager-Response header carries the pager outcome. The destination, dialback mode, forced-404
 * replies and send timeout are read from env on every request.
 */
package com.galvetix.pager.manager.management;

import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.pager.PagerResult;
import com.galvetix.pager.manager.PagerManager;
import com.galvetix.str.StrDate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PagerRauland extends Pager 
{
	private static final long TIMEOUT = 120000;

	public void run() 
	{
		SIPpacket spk = null;
		SIPpacket sres = null;
		PagerResult proc = null;

		try {
			spk = receive();
			if (spk == null) return;

			// Only requests go on; a packet of any other sign is dropped without a reply.
			if (proc != null || spk.sign != SIPpacket.SIGN_REQUEST) return;
		
			// Until PagerManager is initialised every request is refused with 503, and any
			// non-INVITE request gets 406.
			if (!PagerManager.isInit()) {
				sendResponse(spk, 503, null, null);
				return;
			}
			if (spk.hashrequest != SIPheader.REQ_INVITE) {
				sendResponse(spk, 406, null, null);
				return;
			}

			String user_from = spk.header.get("From", "from");
			String user_to = SIPprotocol.getUserPart(spk.header.get("To", "to"));
			String dest = env.getStrTrim("pager.destination");
			boolean dialback = env.getFlag("pager.dialback", false);
			// response404 defaults to true, so unless it is turned off every delivered page is
			// answered 404 and doConvertResponse is bypassed.
			boolean response404 = env.getFlag("pager.response404", true);
			long timeout = env.getLong("pager.timeout", TIMEOUT);

			String msg = doConvertMessage(user_from, dialback);

			boolean flg = PagerManager.isLogDebug();
			if (flg) 
				log.filewriteln("PagerRauland: SIP-Request: "
				+"method=" +spk.requestmethod
				+" remote=" +spk.apRemote.toString()
				+" rule=" +rulematch.rulename
				+" time=" +StrDate.dateSimple()
				+"\r\nPagerRauland: Pager-Send: "
				+"DialBack=" +dialback
				+" PagerID=\"" +user_to +"\""
				+" message=\"" +msg +"\""
				+" dest=" +dest
				);

			proc = null;
			// A send failure is caught here so the caller still gets a reply: proc stays null and
			// the 500 branch below is taken.
			try {
				proc = PagerManager.doSendMessage(dest, user_to, msg, timeout);

				if (flg && proc != null) 
					log.filewriteln("PagerRauland: Pager-Result: [" +proc.toString() +']');

			} catch (Exception ex) {
				if (flg) log.filewriteln(
					"PagerRauland: Pager-Result: Failed: ex=" +ex.toString()
				);
			}

			sres = null;
			// With a result, the header carries the result text; without one, the code is 500 and
			// the header value is "n/a".
			if (proc != null) {
				int code = (response404) ? 404 : doConvertResponse(proc);
				sres = composeResponsePacket(spk, code, null,null);
				sres.header.add("X-Pager-Response", proc.toString());

			} else {
				sres = composeResponsePacket(spk, 500, null, null);
				sres.header.add("X-Pager-Response", "n/a");
			}

			if (flg) log.filewriteln("PagerRauland: SIP-Response: "
				+"rescode=" +sres.responsecode
				);
			try {
				sendSipPacket(sres, spk.apResponsable, true);
			} catch (Exception ex) {
				if (flg) log.filewriteln(
					"PagerRauland: SIP-Response: Failed: ex=" +ex.toString()
				);
			}

		} catch (Exception e) {
			if (loglevel.Require(64)) log.filewriteln(
				"PagerRauland: Failed: ex=" +e.toString()
				);
			return;
		}
	}

	/**
	 * convert SIP From header to pager message
	 */
	static Pattern pat1 = Pattern.compile(" [1-9]\\d* *(.+)<");
	/**
	 * pat1 needs a space and a number with no leading zero, then captures the text up to '<'. pat2
	 * splits the text before '<' into a leading part and a part that starts with such a number.
	 */
	static Pattern pat2 = Pattern.compile("^(.+) +([1-9]\\d* *.+)<");

	/**
	 * Both modes need "<sip:" after index 0 and return null if no shape matches. In dialback mode
	 * "12_Doe Ann <sip:12@h>" yields the URI user "12" plus the words after the first space past
	 * '_', giving "12 Ann"; normal mode yields "12:Doe Ann".
	 */
	public static String doConvertMessage(String usr, boolean edir) {
		int ip1 = 0;
		int i1 = 0;
		int i2 = 0;
		int i3 = 0;

		if (edir) {
			// Dialback mode => need English name at the beginning
			// and exten id(number) at the end.

			if (((ip1 = usr.indexOf("<sip:")) > 0)
			&& (i1 = usr.indexOf('@', ip1+5)) > 0) {
				// for "sip:<exten-id>@domain"
				if (((i2 = usr.indexOf('_')) > 0) 
				&& (i2 < ip1)
				) {
					// With '_' before the URI but no space between it and "<sip:", nothing returns
					// here and the result is null.
					if ((i3 = usr.indexOf(' ', i2+1)) > 0
					&& (i3 < ip1)
					) {
						// found "<exten-id>_LastName"
						return (usr.substring(ip1+5, i1)
						+' '
						+usr.substring(i3, ip1).trim()
						);
					}

				} else {
					// found "LastName <exten-id>"
					Matcher mat = pat1.matcher(usr);
					// For "Doe 12 Ann <sip:12@h>" the capture is "Ann ", so the result is "12
					// Ann".
					if (mat.find()) {
						return (usr.substring(ip1+5, i1)
						+' '
						+mat.group(1).trim()
						);
					}
				}
			}

		} else {
			// Normal mode => need exten id(number) at the beginning
			// and English name at the end.

			if ((ip1 = usr.indexOf("<sip:")) > 0) {
				if (((i2 = usr.indexOf('_')) > 0) && (i2 < ip1)) {
					return (usr.substring(0, i2).trim()
					+ ':' + usr.substring(i2+1, ip1).trim()
					);

				} else {
					// "ABC DEF" => "ABC:DEF"
					Matcher mat = pat2.matcher(usr);
					// For example, "Doe 12 Ann <sip:12@h>" gives "Doe:12 Ann".
					if (mat.find()) {
						return (mat.group(1).trim()
						+':'
						+mat.group(2).trim()
						);
					}
				}
			}
		}
		return null;
	}

	/**
	 * for debug mode
	 */
	public static void main(String[] args) 
	{
		String str = null;

		if (args != null && args.length > 0) {
			str = args[0];
		} else {
			return;
		}
		if (str == null || str.length() <= 0)
			return;

		str = PagerRauland.doConvertMessage(str, true);
		System.out.println("IN   : " +args[0].trim());
		System.out.println("OUT-E: " +PagerRauland.doConvertMessage(args[0], true));
		System.out.println("OUT-D: " +PagerRauland.doConvertMessage(args[0], false));
	}
}
