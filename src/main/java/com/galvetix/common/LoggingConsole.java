package com.galvetix.common;

/** A Logging that writes to the console (standard out) only, each message once. */
public class LoggingConsole extends Logging {

	public LoggingConsole() {
		super();
	}

	synchronized public void filewrite(String msg) {
		System.out.print(msg);
	}

	public void print(String msg) {
		filewrite(msg == null ? "" : msg);
	}

	public void println(String msg) {
		filewrite((msg == null ? "" : msg) + System.lineSeparator());
	}
}
