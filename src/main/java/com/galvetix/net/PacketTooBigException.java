package com.galvetix.net;

/**
 * This exception occurs when received packet exceeded maximum packet size.
 *
 */
public class PacketTooBigException extends Exception {
	/**
	 * The message becomes the exception's detail message unchanged.
	 */
	public PacketTooBigException(String msg) {
		super(msg);
	}
}
