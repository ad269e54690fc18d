package com.galvetix.net.stun;

/** STUN wrapper exception */

public class STUNexception extends Exception {

	public STUNexception(String s) {
		super(s);
	}
}
