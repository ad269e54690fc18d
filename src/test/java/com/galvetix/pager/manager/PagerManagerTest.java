package com.galvetix.pager.manager;

import static org.junit.jupiter.api.Assertions.*;

import com.galvetix.common.Envrnmt;
import com.galvetix.pager.PagerResult;
import com.galvetix.pager.handler.TapHandlerTCP;

import org.junit.jupiter.api.Test;

import standin.tap.TapTerminal;

/**
 * A16: a page through PagerManager and TapHandlerTCP to the TAP terminal stand-in.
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
		} finally {
			PagerManager.close();
			term.close();
		}
	}
}
