/*
 * Answers one management request by reading one SIP packet and replying in session mode with a
 * fixed-width text table of the current subscriptions. run hands any failure, or null, to close,
 * so errors from receiving or from building the reply are not thrown out of the thread. makeList
 * holds SubscribeTable's lock for the whole walk, so the table cannot change while rows are being
 * built.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.subscribe.SubscribeRecord;
import com.galvetix.net.sip.subscribe.SubscribeTable;

import java.util.Enumeration;

/**
 * send subscribe list by using session mode
 */
public class subsclist extends ManagementThread {

	public void run() {
		log.println("subsclist: processing.", loglevel, 1);

		Throwable anyFailure = null;
		try {
			SIPpacket packetRequest = receive();

			sendResponseSession(packetRequest, null, makeList());
		} catch (Throwable t) {
			anyFailure = t;
		}
		close(anyFailure);
	}

	/**
	 * make subscribe list
	 * @return subscribe list as string
	 */
	public static String makeList() {
		StringBuilder b = new StringBuilder();
		b.append("SRID  Event       ID       SubStat      Remain[sec]\n");
		synchronized (SubscribeTable.getLock()) {
			Enumeration enu = SubscribeTable.elements();
			long currentT = System.currentTimeMillis();
			while (enu.hasMoreElements()) {
				SubscribeRecord r = (SubscribeRecord)enu.nextElement();
				// Appending spaces and then cutting to a fixed width pads short values and
				// truncates long ones: srid 7 becomes "7    " and 123456 becomes "12345".
				b.append((r.srid + "    ").substring(0, 5));
				b.append(' ');
				b.append((r.event + "           ").substring(0, 11));
				b.append(' ');
				if (r.id != null) {
					b.append((r.id + "       ").substring(0, 8));
					b.append(' ');
				} else {
					b.append("-        ");
				}
				b.append((r.substate + "            ").substring(0, 12));
				b.append(' ');
				// Integer division turns remaining milliseconds into whole seconds, so 2500 ms
				// left prints 2, and an already expired entry prints 0 or a negative number.
				b.append((r.timeExpired - currentT) / 1000);
				b.append('\n');
			}
		}
		return b.toString();
	}
}
