package com.galvetix.net;

/** The hosts table file could not be opened. */
public class HostTableCanNotOpenException extends Exception {
	private static final long serialVersionUID = 1L;

	public HostTableCanNotOpenException(String msg) {
		super(msg);
	}
}
