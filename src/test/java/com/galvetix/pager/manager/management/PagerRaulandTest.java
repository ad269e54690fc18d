package com.galvetix.pager.manager.management;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** PagerRauland "<From>": prints the pager message made from a From header in dialback (E) and normal (D) mode. */
class PagerRaulandTest {

	static String run(String from) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			PagerRauland.main(new String[]{from});
		} finally {
			System.setOut(old);
		}
		return out.toString("UTF-8").replace("\r", "");
	}

	@Test
	void mainPrintsBothMessageLayouts() throws Exception {
		assertEquals("IN   : 305_Smith John <sip:305@host>\nOUT-E: 305 John\nOUT-D: 305:Smith John\n",
				run("305_Smith John <sip:305@host>"));
		assertEquals("IN   : Nurse 12 Desk A <sip:305@host>\nOUT-E: 305 Desk A\nOUT-D: Nurse:12 Desk A\n",
				run("Nurse 12 Desk A <sip:305@host>"));
	}
}
