package com.galvetix.common;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Console
{
	private static final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

	/**
		Wait key input.

		@return Input key code.
	*/
	public static int getch()
	{
		int ch = 0;
		try
		{
			// Returns the first char of the line. End of input gives -1, and an I/O error gives 0.
			ch = in.read();
			// skip the rest of the line, stopping at end of input
			int rest;
			while ((rest = in.read()) != '\n' && rest != -1);
		}
		catch (Exception e)
		{ }
		return ch;
	}

	/**
		Wait String input.

		@return Input String.
	*/
	public static String gets() throws Exception
	{
		String s = null;
		try
		{
			s = in.readLine();
		}
		catch (Exception e)
		{ }

		// End of input or a read error both arrive here as null.
		if (s == null) throw new ConsoleInterruptException();

		return s;
	}

	/**
		Wait number input.

		@return Input number.
	*/
	public static int getNum() throws Exception
	{
		return Integer.parseInt(gets().trim());
	}

	/**
		Wait number input.

		@return Input number.
	*/
	public static int getNum(int def) throws Exception
	{
		int n;
		try
		{
			n = Integer.parseInt(gets().trim());
		}
		catch (Exception e)
		{
			// Empty input, non-numeric input and end of input all fall back to def.
			n = def;
		}
		return n;
	}

}
