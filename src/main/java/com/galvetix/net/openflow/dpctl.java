/*
 * Command-line client that reads leading options for timeout and verbosity, then hands the
 * remaining arguments to the management interpreter and prints its reply. It exits with 0 on
 * success and 1 when anything is thrown.
 */
package com.galvetix.net.openflow;

import com.galvetix.common.LoggingConsole;
import com.galvetix.net.openflow.handler.OpenFlowManageInterpreter;

//Simple OpenFlow Datapath Management client
public class dpctl {
	static public void main(String[] args) {
		if (args == null || args.length <= 0) {
			System.out.println("Error: Insufficient argument");
			return;
		}
		int timeout = 3000; //milli-second
		boolean verbose = false;
		int i = 0;
		// Options end at the first argument that does not start with '-'. Unknown options are
		// ignored, and a timeout that cannot be parsed leaves the 3000 ms default.
		for (; i < args.length; i++) {
			if (args[i] == null || args[i].charAt(0) != '-') {
				break;
			}
			if (args[i].startsWith("-t=") || args[i].startsWith("--timeout=")) {
				try {
					timeout = Integer.parseInt(args[i].substring(args[i].indexOf('=') + 1));
				} catch (Exception e) {
				}
			} else if (args[i].equals("-v") || args[i].equals("--verbose")) {
				verbose = true;
			}
		}
		// At least two arguments must remain after the options; for "-v show", i is 1 and 1+1 < 2
		// fails, so an error is printed.
		if (i + 1 < args.length) {
			try {
				String[] wks = new String[args.length - i];
				System.arraycopy(args, i, wks, 0, wks.length);
				System.out.println(OpenFlowManageInterpreter.dispatch(wks, null, timeout, verbose ? new LoggingConsole() :null));
				System.exit(0);
			} catch (Throwable e) {
				System.out.println("Error: " + e.getMessage());
				if (verbose) e.printStackTrace();
				System.exit(1);
			}
		} else {
			System.out.println("Error: Insufficient argument");
		}
	}
}
