package com.galvetix.net.content;

/**
 * UnsupportDataException
 */
public class UnsupportDataException extends Exception
{
	public UnsupportDataException()
	{
	}

	public UnsupportDataException(String message)
	{
		super(message);
	}
}
