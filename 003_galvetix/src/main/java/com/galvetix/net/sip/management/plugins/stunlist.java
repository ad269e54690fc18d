/*
 * Answers a management request with a text listing of the STUN client's cache table, or a fixed
 * notice when no STUN client is set. The request is received and answered once, and close is then
 * given any throwable caught along the way.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.management.ManagementThread;

//| Response 객체에 STUN데이터 리스트출력
/**
 * <p>STUN에 저장된 데이터 리스트를 출력하는 WebInterFace기능을 처리하는 쓰레드기능입니다.</p>
 */
//.........................................................................#

public class stunlist extends ManagementThread {

//  ==========================================================================
	public void run() {
		log.println("stunlist: processing.", loglevel, 1);

		String responseStr = null;
		Throwable eToC = null;
		try {

			SIPpacket ppReq = receive();

			// The static client is null when STUN is not running; the notice string then takes the
			// place of the list.
			if (com.galvetix.net.sip.util.Util.stunClient != null)
			{
				responseStr = com.galvetix.net.sip.util.Util.stunClient.cacheTable.makeList();
			}
			else
				responseStr = "STUNclient is not working.\n";
			sendResponseSession(ppReq, null, responseStr);

		} catch (Throwable e) { eToC = e; }

		close(eToC);
	}

//  ==========================================================================
}
//.............................................................................#
