package com.galvetix.pager.manager;

import static org.junit.jupiter.api.Assertions.*;

import com.galvetix.common.Envrnmt;
import com.galvetix.pager.PagerResult;
import com.galvetix.pager.handler.TapHandlerTCP;

import org.junit.jupiter.api.Test;

import standin.tap.TapTerminal;

/**
 * A page through PagerManager and TapHandlerTCP to the TAP terminal stand-in.
 */
class PagerManagerTest {

	@Test
	void pagesTapTerminal() throws Exception {
		TapTerminal term = new TapTerminal(0);
		term.start();
		try {
			Envrnmt env = new Envrnmt();
			env.setStr("pager.handler.1", TapHandlerTCP.class.getName() + ",127.0.0.1:" + term.getPort() + ",,Default,");
			env.setInt("pager.tap.response.timeout", 3000);
			env.setFlag("file.log.pager.enable", false);
			PagerManager.init(env, null);
			PagerResult r = PagerManager.doSendMessage("1234", "Call from 200", 5000);
			assertEquals(0, r.code, r.toString());
			assertEquals("[1234:Call from 200]", term.pages.toString());
			assertTrue(PagerManager.makeHandlerList(false).contains("Ready"), PagerManager.makeHandlerList(false));
			// a page whose caller was told it timed out is not sent afterwards
			assertEquals(PagerResult.RESULT_INTERNAL_CONNECTION_TIMEOUT, PagerManager.doSendMessage("1111", "too late", 0).code);
			assertEquals(0, PagerManager.doSendMessage("5678", "Call from 300", 5000).code);
			assertEquals("[1234:Call from 200, 5678:Call from 300]", term.pages.toString());
		} finally {
			PagerManager.close();
			term.close();
		}
	}
}
