/*
 * Checked exception with an optional message and no state or behavior beyond Exception.
 */
package com.galvetix.net.sip.sv.registrar;

public class RegisteredDBCanNotOpenException extends Exception
{
	public RegisteredDBCanNotOpenException()
	{
		super();
	}

	public RegisteredDBCanNotOpenException(String message)
	{
		super(message);
	}
}
