/*
 * Sits in front of a wrapped thread. It logs a dump of each received packet at level 16 when the
 * dump log levels allow it, then forwards the packet to the wrapped thread. The loop ends when
 * either thread stops running, and a wrapped thread still running then gets toOnDeathbed.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.sip.SIPpacket;

//| dump 정보 로그출력
/**
 * <p> Trans 으로 송신과 출력정보를 로그에 기록합니다. </p>
 */
//.........................................................................#

public class wrap_dump extends com.galvetix.net.sip.management.WrappingThread {

//  ==========================================================================
	public void runImple() {
		try {

			com.galvetix.common.LogLevel ll_p =
				new com.galvetix.common.LogLevel(
					env.getInt("dump.loglevel.console", 0),
					env.getInt("dump.loglevel.file", 16));
			int loglevel_print = 16;

			SIPpacket ppReq = null;
			while (isRunning() && thWrapped.isRunning()) {

				ppReq = receive();

				if (ppReq != null && ll_p.Require(loglevel_print)) {
					log.print("dump: ", ll_p, loglevel_print);
					log.println(ppReq.packetDump(), ll_p, loglevel_print);
				}

				// Null packets are forwarded too; only the dump is skipped for them.
				thWrapped.put(ppReq);
			}

			if (thWrapped.isRunning())
				thWrapped.toOnDeathbed();

		} catch (Throwable e) {
			try {
				log.print(e, loglevel, 8);
			} catch (Throwable e2) {}
		}

		close();
	}

//  ==========================================================================
}
