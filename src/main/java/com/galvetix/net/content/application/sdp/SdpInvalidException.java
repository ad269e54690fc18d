package com.galvetix.net.content.application.sdp;

/**
 * SdpInvalidException: the SDP body can not be used.
 */
public class SdpInvalidException extends Exception
{
	public SdpInvalidException()
	{
	}

	public SdpInvalidException(String message)
	{
		super(message);
	}
}
