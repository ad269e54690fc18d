/*
 * Lets a java.util.Timer start the feedback monitor on its schedule. Each run calls
 * startFeedbackMonitor with the application record, manager and log given to the constructor.
 */
package com.galvetix.notification.plugins.service.apn;

import com.galvetix.common.Logging;
import com.galvetix.notification.PushNotificationManager;

import java.util.TimerTask;

public class ApnFeedbackTimerTask extends TimerTask
{
	ApnApplicationRecord ar = null;

	private Logging log = null;

	protected PushNotificationManager  mgr = null;

	//---------------------------------------------------------------- 

	/**
	 * Constructor
	 */

	public ApnFeedbackTimerTask (ApnApplicationRecord r
							   , PushNotificationManager mgr
							   , Logging log
							   )
	{
		this.ar          = r;
		this.mgr         = mgr;
		this.log         = log;
	}

	//---------------------------------------------------------------- polling

   /**
    * run
    */

	public void run()
	{
		startFeedbackMonitor( ar, mgr, log );
	}

	//---------------------------------------------------------------- polling

   /**
    * startFeedbackMonitor
    */

	public static boolean  startFeedbackMonitor (ApnApplicationRecord ar
											   , PushNotificationManager  mgr
											   , Logging log
											   )
	{
		try {

			// The check and the set happen under the same class lock that close uses, so two timer
			// runs cannot both start a monitor. The socket opens while the lock is held.
			synchronized (ApnFeedbackMonitor.class)
			{
				if (ApnFeedbackMonitor.flagRunning == false)
				{
					ApnFeedbackMonitor.flagRunning = true;
					
					ApnFeedbackMonitor thread = new ApnFeedbackMonitor (ar, mgr, log);
					thread.start();

					return (true);
				}
			}
		}
		catch (Throwable e)
		{
			// A failed connect resets the flag so the next run can try again. false is returned
			// both here and when a monitor is already running.
			synchronized (ApnFeedbackMonitor.class)
			{
				ApnFeedbackMonitor.flagRunning = false;
			}

			if (log != null)
			{
				StringBuilder  sb = new StringBuilder();
				sb.append ("pn: apn: feedback: error: appid=").append (ar.idApp);
				sb.append (" gateway=").append (ar.gateway);
				sb.append (" exception=").append (e.toString());

				log.filewriteln(sb.toString());
			}
		}

		return (false);
	}

}
