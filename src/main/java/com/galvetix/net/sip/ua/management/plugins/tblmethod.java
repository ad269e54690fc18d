/*
 * Lists the SIP method names recorded as sent and received by one handler. pluginMain resolves the
 * first argument the same way as the session dump, with an 's' prefix for a subscription id and
 * otherwise a thread id, and answers "failed" on any lookup or parse problem. dumpTableMethod then
 * prints both tables.
 */
package com.galvetix.net.sip.ua.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.ua.SIPuaListener;
import com.galvetix.net.sip.ua.handler.HandlerPlugin;
import com.galvetix.net.sip.ua.handler.SubscribeFrame;

import java.util.Enumeration;

public class tblmethod extends ManagementThread
{
    public String pluginMain(String[] argv) throws java.lang.Exception {
	try {
        if (!(listener instanceof SIPuaListener)) {
            return "failed";
        }
	    if ((argv == null) || (argv[0] == null)) {
	    	return "failed";
	    }
	    String strTID = argv[0];

	    // find HandlerPlugin
	    HandlerPlugin handler = null;
		// E.g. "s3" finds subscription 3 and "57" finds thread 57; "x" fails parseLong and answers
		// "failed".
		if (strTID.charAt(0) == 's') {
	    	// subscribe
	    	int srid = Integer.parseInt(strTID.substring(1));
	    	handler = SubscribeFrame.getSubscribeHandler(srid);
	    }
		else {
	    	// session
	    	long tid = Long.parseLong(strTID);
	    	handler = ((SIPuaListener)listener).getHandler(tid);
	    }
	    if (handler == null) {
	    	return "failed";
	    }

        return dumpTableMethod(handler);
	}
    catch (Exception e) {
        return  "failed";
    }
	}

	public static String dumpTableMethod(HandlerPlugin handler)
	{
		StringBuilder str = new StringBuilder();
		str.append("tblSentMethod ====================== \n");
		// Only keys are printed, in the table's enumeration order, and null keys are skipped; each
		// list is closed by a line of equals signs.
		for (Enumeration eSent = handler.tblSentMethod.keys(); eSent.hasMoreElements();) {
			String mtd = (String)eSent.nextElement();
			if (mtd != null) {
				str.append(mtd);
				str.append("\n");
			}
		}
		str.append("==================================== \n");
		str.append("tblRecvMethod ====================== \n");
		for (Enumeration eRecv = handler.tblRecvMethod.keys(); eRecv.hasMoreElements();) {
			String mtd = (String)eRecv.nextElement();
			if (mtd != null) {
				str.append(mtd);
				str.append("\n");
			}
		}
		str.append("==================================== \n");
		return str.toString();
	}
}
