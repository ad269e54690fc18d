package com.galvetix.util.regex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RegexBatchTest {

	@Test
	void runsABatchWithLabelsAndCallsToAnotherBatch() {
		RegexBatchManager rm = new RegexBatchManager();
		new RegexBatch("tel", "^0(\\d+)$ +81$1\n^.*$ ?", rm, null);
		RegexBatch main = new RegexBatch("main",
				"# user part of a SIP URI\n"
				+ "^sip:([^@]*)@(.*)$ &&tel($1)/&host($2)\n"
				+ "^.*$ none\n"
				+ "host:\n"
				+ "^(.*)\\.example\\.com$ $1\n"
				+ "^.*$ other\n",
				rm, new RegexBatchStringReplacer() {
					public String replace(String text) {
						return "[" + text + "]";
					}
				});

		assertEquals("[+81312345/pbx]", main.execute("sip:0312345@pbx.example.com"));
		assertEquals("[?/other]", main.execute("sip:alice@example.org"));
		assertEquals("[none]", main.execute("tel:0312345"));
		assertEquals("[pbx]", main.execute("pbx.example.com", "host"));
		assertSame(main, rm.get("main"));
	}

	@Test
	void expandsEveryLabelCallAfterAShorterResult() {
		RegexBatch b = new RegexBatch("initials", "^(\\w+)-(\\w+)$ &first($1)&first($2)\nfirst:\n^(.)\\w*$ $1\n");
		assertEquals("JS", b.execute("John-Smith"));
	}

	@Test
	void stopsABatchThatCallsItself() {
		RegexBatch b = new RegexBatch("self", "^(.*)$ &&self($1)", new RegexBatchManager(), null);
		assertEquals("x", b.execute("x"));
	}

	@Test
	void batchesThatCallEachOtherRunOnTwoThreads() throws Exception {
		RegexBatchManager rm = new RegexBatchManager();
		RegexBatch a = new RegexBatch("a", "^x$ &&b(y)\n^.*$ A", rm, null);
		RegexBatch b = new RegexBatch("b", "^y$ &&a(z)\n^.*$ B", rm, null);
		Thread[] t = { new Thread(() -> { for (int i = 0; i < 20000; i++) a.execute("x"); }),
				new Thread(() -> { for (int i = 0; i < 20000; i++) b.execute("y"); }) };
		for (Thread th : t) { th.setDaemon(true); th.start(); }
		for (Thread th : t) { th.join(10000); assertFalse(th.isAlive(), "deadlock"); }
		assertEquals("A", a.execute("x"));
	}
}
