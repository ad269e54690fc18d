package com.galvetix.net.content;

/**
 * ContentCanNotLoadException
 */
public class ContentCanNotLoadException extends Exception
{
	public ContentCanNotLoadException()
	{
	}

	public ContentCanNotLoadException(String message)
	{
		super(message);
	}
}
