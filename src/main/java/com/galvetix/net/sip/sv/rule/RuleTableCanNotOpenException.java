package com.galvetix.net.sip.sv.rule;

/**
 * Exception when can't open rule table file
 */
public class RuleTableCanNotOpenException extends Exception {

	/**
	 * @param e Description of exception
	 */
	public RuleTableCanNotOpenException(String e) {
		// The given text becomes the exception message unchanged.
		super(e);
	}

}
