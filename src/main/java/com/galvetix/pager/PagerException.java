/*
 * Checked exception for the pager code that carries either its own message or a wrapped cause.
 * When a cause is wrapped, it reports the cause's class name and message in place of its own.
 */
package com.galvetix.pager;

/**
 * Exception in PagerHandler
 */
public class PagerException extends Exception
{
	protected Throwable rootException = null;

	public PagerException (String errmsg)
	{
		super(errmsg);
	}

	public PagerException (Throwable t)
	{
		rootException = t;
	}

	public Throwable getRootCause ()
	{
		return rootException;
	} 

	public String getMessage()
	{
		if (rootException == null) {
			return super.getMessage();
		}
		// With a cause, the message reads as "class: message", and a cause without a message gives
		// "class: null".
		String cname = rootException.getClass().getName();
		String errmsg = rootException.getMessage();
		StringBuilder sb = new StringBuilder(cname.length() + (errmsg != null ? errmsg.length() : 4) + 1);
		sb.append(cname);
		sb.append(": ");
		sb.append(errmsg);
		return sb.toString();
	} 

	public void printStackTrace()
	{
		super.printStackTrace();
		if (rootException != null) {
			rootException.printStackTrace();
		}
	}
}
