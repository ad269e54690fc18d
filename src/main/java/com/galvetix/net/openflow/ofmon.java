/*
 * Interactive monitor that opens a log, starts an OpenFlowManager and then reads console commands
 * in an endless loop. Each command goes to dispatch: "stat" prints the manager's status, with "-d"
 * for the detailed form; "quit" exits; any other command goes to the management interpreter with
 * the manager's handler. The static fields mgr, log and cmdPrevious are shared across calls, and
 * message needs log to be set first.
 */
package com.galvetix.net.openflow;

import com.galvetix.common.Console;
import com.galvetix.common.Logging;
import com.galvetix.net.openflow.handler.OpenFlowManageInterpreter;
import com.galvetix.net.openflow.handler.OpenFlowManager;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrUtil;

//Simple OpenFlow Datapath Monitor
public class ofmon {
	final static String VERSION = "0.1";
	static OpenFlowManager mgr = null;
	static Logging log = null;
	static String cmdPrevious = null;

	public static void main(String[] args) {
		String cmd = null;

		try {
			log = new Logging("log", "of");
		} catch (Exception e1) {
			e1.printStackTrace();
			System.exit(1);
		}
		message("======== OpenFlow Monitor ver " + VERSION + " =======");
		
		try {
			mgr = new OpenFlowManager(null, log);
			mgr.start();
			message("OpenFlowManager: started");
		} catch (Throwable e) {
			message("OpenFlowManager: Failed: exception=" + e.toString());
			log.filewrite(e);
			System.exit(1);
		}

		try {
			// The loop ends only when something is thrown, and its stack trace is then printed.
			while (true) {
				cmd = Console.consoleInput("command");
				dispatch(cmd);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	} // main
	
	static void message(String s) {
		int length;
		String datetime = StrDate.dateSimple();
		// The extra 6 characters cover '[', ": " and "]\r\n", which are 1 + 2 + 3 characters.
		length = datetime.length() + s.length() + 6;
		StringBuilder sb = new StringBuilder(length);
		sb.append('[').append(datetime).append(": ").append(s).append("]\r\n");
		System.out.print(sb);
		log.filewrite(sb);
	}
	
	static void dispatch(String cmdline) throws Throwable {
		if (cmdline == null || cmdline.length() == 0) {
			return;
		}

		//replace keyword !! with cmdPrevious
		if (cmdPrevious != null) {
			// Only the first "!!" is replaced; with a previous command of "stat -d", the line "!!
			// x" becomes "stat -d x".
			int idx = cmdline.indexOf("!!");
			if (idx >= 0) {
				StringBuilder sb = new StringBuilder();
				sb.append(cmdline.substring(0, idx))
					.append(cmdPrevious)
					.append(cmdline.substring(idx + 2));
				cmdline = sb.toString();
			}
		}
		
		String[] wks = StrUtil.split(cmdline, ' ');

		if (wks.length == 0) {
			return;
		}
		// The expanded line is stored, so a later "!!" repeats the full command, and lines that
		// split into no words leave the previous command in place.
		cmdPrevious = cmdline;
		
		if (wks[0].equals("stat")) {
			if (wks.length >= 2 && wks[1].equals("-d")) {
				System.out.println(mgr.status(true));
			} else {
				System.out.println(mgr.status(false));
			}
		} else if (wks[0].equals("quit")) {
			System.exit(0);
		} else {
			// Passes -1 as the timeout and no logger, unlike the dpctl client.
			System.out.println(OpenFlowManageInterpreter.dispatch(wks, mgr.getHandler(), -1, null));
		}
	}
}
