package com.galvetix.net.usrdir;

import java.util.Hashtable;

/**
 * Checked error raised by user directory code. It may carry a SIP response code with which
 * the request is rejected (0: none) and headers for that response.
 */
public class UserDirException extends Exception {

    private int code = 0;
    private Hashtable headers = null;

    public UserDirException(String message){
	super(message);
    }

    /**
     * @param code SIP response code to reject the request with
     */
    public UserDirException(int code){
	super("rejected with " + code);
	this.code = code;
    }

    /**
     * @param code SIP response code to reject the request with
     * @param headers headers for the response (name to value)
     */
    public UserDirException(int code, Hashtable headers){
	this(code);
	this.headers = headers;
    }

    public int getCode() {
	return code;
    }

    public Hashtable getHeaders() {
	return headers;
    }
}
