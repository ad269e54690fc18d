package com.galvetix.net.sip.ua.management;

/**
 * Thrown when a MANAGEMENT request gets an error response (an unknown or refused command).
 */
public class UnknownCommandException extends Exception
{
    public UnknownCommandException(String message)
    {
	super(message);
    }
}
