package com.galvetix.net.sip.sv.registrar.waittable;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.sv.registrar.RegisteredRecord;
import java.util.Timer;
import org.junit.jupiter.api.Test;

class WaitingTableTest {
	@Test
	void listWhileAUserWakesUp() throws Exception {
		WaitingTable tbl = new WaitingTable(new Timer(true), 10);
		SIPpacket p = new SIPpacket();
		p.header.add("From", "<sip:a@h>");
		WaitingUserRecord u = tbl.putRequest("u@h", p, 60000).recUser;
		Thread list = new Thread(tbl::makelist);
		list.setDaemon(true);
		Thread wake = new Thread(() -> {
			synchronized (u) {
				list.start();
				while (list.getState() != Thread.State.BLOCKED) { Thread.onSpinWait(); }
				tbl.wakeup(new RegisteredRecord("sip:u@h", "sip:u@h", 60, 0));
			}
		});
		wake.setDaemon(true);
		wake.start();
		wake.join(3000);
		assertFalse(wake.isAlive(), "makelist and wakeup wait for each other");
	}
}
