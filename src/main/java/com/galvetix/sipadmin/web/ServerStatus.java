/*
 * Fills the status page fields from server info and dbinfo while the server is active. A pending
 * message or critical error skips these lookups, and the user directory shows dashes unless the
 * auth database is used.
 */
package com.galvetix.sipadmin.web;

import com.galvetix.sipadmin.SipAdminBase;

import java.io.IOException;

public class ServerStatus extends SipAdminBase
{
	public String info = "";
	public String dbinfoUserDir = "";
	public String dbinfoRegistered = "";
	
	public ServerStatus()
	{
		setCheckScope("sipadmin");
	}

	protected boolean exec() throws IOException
	{
		if (message.length() > 0)
		{
			return true;
		}
		if (strCriticalError.length() > 0)
		{
			message = strCriticalError;
			return true;
		}
		
		if (isServerActive())
		{
			info = info();
			if (useAuthDb)
			{
				dbinfoUserDir = dbinfo("userdir"); 
			}
			else
			{
				dbinfoUserDir = "------------------------";
			}
			dbinfoRegistered = dbinfo("registered");
		}
		return true;
	}

}
