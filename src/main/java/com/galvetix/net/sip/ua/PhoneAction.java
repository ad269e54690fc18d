/*
 * Plain mutable record of one phone action: a type code from the TYPE_ constants, plus action and
 * attribute strings.
 */
package com.galvetix.net.sip.ua;

public class PhoneAction {

	public final static int TYPE_UNKNOWN = 0;
	public final static int TYPE_DTMF = 1;
	public final static int TYPE_MESSAGE = 2;
	public final static int TYPE_KEY = 3;
	
	public final static String ACT_FLASHHOOK = "flashhook";	
	
	/**
	 * Stays TYPE_UNKNOWN until a caller assigns another code.
	 */
	public int type = TYPE_UNKNOWN;
	public String action = null;
	public String attrib = null;
	
	public PhoneAction(){}

}
