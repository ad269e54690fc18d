/*
 * Checked exception that Console.gets throws when input reaches end of stream.
 */
package com.galvetix.common;

public class ConsoleInterruptException extends Exception
{
	public ConsoleInterruptException()
	{
		super();
	}

	public ConsoleInterruptException(String s)
	{
		super(s);
	}
}
