/*
 * Runs the admin login form. A critical error is reported first, and license type 2 with no days
 * left goes to license input. A request without userid logs out and shows either the form or the
 * license page. Matching credentials log in, ping the server if it is inactive and forward to the
 * server invoker.
 */
package com.galvetix.sipadmin.web;

import com.galvetix.sipadmin.SipAdminBase;

import java.io.IOException;

public class Login extends SipAdminBase
{
	public static String USERID = "sa";
	public static String PASSWORD = "sa";
	
	public String userid = "";
	public String passwd = "";
	
	public Login()
    {	
    }

	/** days left of the evaluation license */
	protected long evalDates()
	{
		return getDaysLeft();
	}

	protected boolean exec() throws IOException
	{
		message = "";
		
		if (strCriticalError.length() > 0)
		{
			message = strCriticalError;
			return true;
		}

		if (licensetype == 2)
		{
			if (evalDates() <= 0)
			{
				setParam("reenter", "true");
				go("sipadmin.web.InputLicense");
				return false;
			}
		}
			
		userid = getParam("userid", null);
		if (userid == null)
		{
			logout("sipadmin");
			userid = "";
			// Shows the form unless the license type is -1 and the osslicense scope is absent, in
			// which case license input comes first.
			if (! (licensetype == -1 && (! hasScope("^^^^osslicense"))))
			{
				return true;
			}
			else
			{
				go("sipadmin.web.InputLicense");
				return false;
			}
		}
		
		passwd =  getParam("passwd", null);
		if (USERID.equals(userid) && PASSWORD.equals(passwd))
		{
			login("sipadmin");
			if (!isServerActive())
				ping();
			go("sipadmin.web.ServerInvoker");
			return false;
		}
		logout("sipadmin");
		passwd = "";
		message = "Login failed. Please enter the correct password.";
		if ("sa".equals(PASSWORD))
		{
			message += "<br>The default User ID is \"sa\" with a password \"sa\". ";
		}
		Dump.out.error("Login failed. " + getRequest().getRemoteAddr());

		// A failed attempt holds the response for four seconds before the form is shown again.
		try
		{ Thread.sleep(4000); }
		catch (Exception e){}
		return  true;
	}

}
