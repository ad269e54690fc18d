package com.galvetix.sipadmin.alias;

/**
 * Failure to reach the alias database.
 */
public class AliasDBException extends Exception
{
	public AliasDBException(String message)
	{
		super(message);
	}
}
