package com.galvetix.net.usrdir;

/**
 * Checked error raised by user directory code, carrying only a message.
 */
public class UserDirException extends Exception {

    public UserDirException(String message){
	super(message);
    }
}
