/*
 * Runs one control action on a pager handler chosen by name: the first parameter names the handler
 * and the second names the action. Every action looks up the handler and acts only when it is a
 * TapHandlerBase. If the lookup yields another kind of handler or none, most actions still answer
 * "OK", so "OK" does not prove anything was done. Parameters that are missing or empty are
 * rejected before any lookup, and exceptions become "Error: " plus the exception string.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.pager.handler.PagerHandlerBase;
import com.galvetix.pager.handler.TapHandlerBase;
import com.galvetix.pager.manager.PagerManager;
import com.galvetix.str.AsciiCodeUtil;

/*
  Manage the tap(pager) handlers the tap(pager) manager manages
 */
public class pagermanage extends ManagementThread {

	public String pluginMain(String[] arrParam) throws Exception {
		try {
			if (PagerManager.isInit() == false) {
				// not initialized
				return "Manager isn't initialized yet";
			}

			// check parameters
			if ((arrParam == null) || (arrParam.length < 2) || (arrParam[0] == null) || (arrParam[1] == null) || (arrParam[0].length() <= 0) || (arrParam[1].length() <= 0)) {
				// invalid param
				return "Error: No command specified";
			}

			// switch command
			if (arrParam[1].equals("logon")) {
				// logon
				PagerHandlerBase cHand = PagerManager.getHandler(arrParam[0]);
				if (cHand instanceof TapHandlerBase) {
					// tap-handler
					((TapHandlerBase)cHand).tapLogon(true);
				}

				// ok
				return "OK";
			} else if (arrParam[1].equals("logoff")) {
				// logoff
				PagerHandlerBase cHand = PagerManager.getHandler(arrParam[0]);
				if (cHand instanceof TapHandlerBase) {
					// tap-handler
					((TapHandlerBase)cHand).tapLogoff(true);
				}

				// ok
				return "OK";
			} else if (arrParam[1].equals("disconnect")) {
				// disconnect
				PagerHandlerBase cHand = PagerManager.getHandler(arrParam[0]);
				if (cHand instanceof TapHandlerBase) {
					// tap-handler
					((TapHandlerBase)cHand).disconnect("manual");
				}

				// ok
				return "OK";
			} else if (arrParam[1].equals("reconnect")) {
				// reconnect
				PagerHandlerBase cHand = PagerManager.getHandler(arrParam[0]);
				// reconnect passes 1000L to the handler.
				if (cHand instanceof TapHandlerBase) {
					// tap-handler
					((TapHandlerBase)cHand).reconnect(1000L);
				}

				// ok
				return "OK";
			} else if (arrParam[1].equals("sendraw") && (arrParam.length >= 3) && (arrParam[2] != null) && (arrParam[2].length() > 0)) {
				// send raw data
				PagerHandlerBase cHand = PagerManager.getHandler(arrParam[0]);
				// sendraw is chosen only when a non-empty third parameter is present. That
				// parameter is converted to bytes by AsciiCodeUtil before being sent; otherwise
				// the command falls through to "Invalid Param".
				if (cHand instanceof TapHandlerBase) {
					// tap-handler
					byte[] bRaw = AsciiCodeUtil.toByte(arrParam[2]);
					((TapHandlerBase)cHand).doSendTapData(bRaw);
				}

				// ok
				return "OK";
			} else if (arrParam[1].equals("clearbuf")) {
				// clear buffered data
				PagerHandlerBase cHand = PagerManager.getHandler(arrParam[0]);
				// clearbuf reports the number returned by clearStermBuffer, for example "OK:
				// size=42". For any other handler type it replies with a plain "OK".
				if (cHand instanceof TapHandlerBase) {
					// tap-handler
					int iBufSize = ((TapHandlerBase)cHand).clearStermBuffer();

					// result
					return "OK: size=" + iBufSize;
				}

				// ok
				return "OK";
			} else if (arrParam[1].equals("dumpbuf")) {
				// dump buffered data
				PagerHandlerBase cHand = PagerManager.getHandler(arrParam[0]);
				if (cHand instanceof TapHandlerBase) {
					// tap-handler
					byte[] bRaw = ((TapHandlerBase)cHand).dumpStermBuffer();
					// A null dump means the buffer is empty. Otherwise the bytes are turned back
					// into text with AsciiCodeUtil.
					if (bRaw != null) {
						return AsciiCodeUtil.toString(bRaw);
					}

					// no data
					return "OK: No data in the buffer";
				}

				// ok
				return "OK";
			} else {
				// ng
				return "Error: Invalid Param";
			}
		} catch (Exception ee) {
			// exception
			return "Error: " + ee.toString();
		}
	}
}
