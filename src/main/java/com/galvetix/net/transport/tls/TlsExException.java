package com.galvetix.net.transport.tls;

public class TlsExException
	extends Exception
{
    /**
     * Create an exception
     * 
     * @param msg Description of exception
     */
	public TlsExException(String msg)
	{
		super(msg);
	}
}
