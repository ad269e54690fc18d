/*
 * Starts, stops and restarts the SIP server from the admin page, guarding a stop against active
 * sessions. A stop or restart goes ahead when enforce is true or the session count is zero,
 * otherwise it sets a warning. A start or restart then runs only with zero sessions, waits for the
 * ports to free up and starts the server if it is not already running.
 */
package com.galvetix.sipadmin.web;

import com.galvetix.sipadmin.SipAdminBase;

public class ServerInvoker
extends SipAdminBase
{
	/**
	 * Pause in milliseconds after each stop, each failed port check and each start.
	 */
	public static int WAIT_AFTER_COMMAND = 2000;

	public int sessioncount = 0;
	/**
	 * Set to 1 when a stop was refused for active sessions or when the request reports an earlier
	 * warning.
	 */
	public int warned = 0;

	public ServerInvoker()
	{
		setCheckScope ( "sipadmin" );
		topic_number = TOPIC_INVOKER;
	}

	protected boolean exec()
	throws java.io.IOException
	{
		if( message.length() > 0 ){
			// A database-open error still lets the operation run, since the server itself may be
			// started or stopped.
			if( !message.equals( STR_ERROR_DATABASE_OPEN) )
				return true;
		}
		if( strCriticalError.length() > 0 ){
			message = strCriticalError;
			if( !message.equals( STR_ERROR_DATABASE_OPEN) )
				return true;
		}

		String operation = getParam( "operation", "");

		//聞くだけ聞く
		if( isServerActive() )
		{
			sessioncount = sessioncount();
		}

		if( "stop".equals(operation) || "restart".equals(operation) )
		{
			if( getParam("warned","0").equals("1") )
			{
				warned = 1;
			}
			
			if( "true".equals(getParam("enforce","false")) )
			{
				stopServer( false );

				try
				{ Thread.sleep( WAIT_AFTER_COMMAND ); }
				catch( Exception e2 )
				{ }

				// Recounted after the enforced stop, and a restart continues to the start step
				// only if this count is zero.
				sessioncount = sessioncount();
			}
			else
			{
				if( sessioncount == 0 )
				{
					//----------------------------------
					//sessionが0だったので強制も何もなくstopする
					//----------------------------------

					stopServer( false );
	
					try
					{ Thread.sleep( WAIT_AFTER_COMMAND ); }
					catch( Exception e2 )
					{ }
				}
				else
				{
					message = "Active Sessions detected.";
					warned = 1;
				}
			}
		}

		// With sessions still counted a restart is left stopped-only, or not stopped at all
		// without enforce.
		if( sessioncount == 0 )
		{
			if( "start".equals(operation) || "restart".equals(operation) )
			{
				//
				//	ポートが使えるようになるまで3回までRetryする
				//

				int retry = 3;
				boolean ret = false;

				// Up to three checks; each failure sleeps WAIT_AFTER_COMMAND, so three failures
				// take about 6 seconds before strPortNotReady is reported.
				do
				{
					ret = checkAllPorts();
					if(ret==false){
						--retry;
						try
						{ Thread.sleep( WAIT_AFTER_COMMAND ); }
						catch( Exception e2 )
						{ }
					}
				}while( (retry>0)&&(ret==false) );

				if( ret == true )
				{
					// A server already active is left running and the message stays as it was.
					if( isServerActive() == false )
					{
						if( startServer() )
						{
							message = "SIP Server started successfully.";
						}
						else
						{
							message = strReasonOfServerNotLive;
						}

						//
						//起動後しばらく待つ
						//
						try
						{ Thread.sleep( WAIT_AFTER_COMMAND ); }
						catch( Exception e2 )
						{ }
					}
				}
				else
				{
					message = this.strPortNotReady;
				}

			}
		}

		return true;
	}
}
