/*
 * Management plugin that queues one push notification to a user rather than a device. arg[0] is
 * the username and the request content is the message body. It uses the same positional optional
 * fields as pnsendmsgdevice, each shifted one place left because no service id is given. The queue
 * result selects "Succeeded:" or "Error:".
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.content.Content;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.notification.PushNotificationQueueRecord;

public class pnsendmsguser
	extends ManagementThread
{
	public pnsendmsguser()
	{
		super();
	}


	public String pluginMain(String arg[])
		throws Exception
	{
		String ret = "Error:";
		boolean bRet;

		if (SIPsvListener.listener.mgrPushNotification == null) {
			return "Error: PushNotificationManager is not running";
		}
		else if ((arg == null)
			|| (arg.length == 0))
		{
			return "Error: No parameters";
		}

		// The request body is required and its toString() becomes the message. A request without
		// content is rejected before any argument parsing.
		Content c = getContent();
		if (c == null) {
			return "Error: No message";
		}

		bRet = false;

		  {
			String title, msg;
			String notiText, notiSnd, notiIdentifier;
			long lifeTime;
			short askRetry;
			short variance;

			title = null;
			msg = null;
			notiText = null;
			notiSnd = null;
			notiIdentifier = null;
			lifeTime = -1;
			askRetry = -1;
			variance = -1;

			// An empty username leaves bRet false, so the result is "Error:".
			if (arg[0].length() > 0) {
				String username = arg[0];

				// Fields are nested by position, so for example a lifetime in arg[5] requires args
				// 1 to 4 to be present, even if they are empty strings. Empty strings leave the
				// defaults of null or -1.
				if (arg.length >= 2) {  //title
					if (arg[1].length() > 0)
						title = arg[1];

					if (arg.length >= 3) {  //text
						if (arg[2].length() > 0)
							notiText = arg[2];

						if (arg.length >= 4) {  //sound
							if (arg[3].length() > 0)
								notiSnd = arg[3];

							if (arg.length >= 5) {  //identifier
								if (arg[4].length() > 0)
									notiIdentifier = arg[4];

								if (arg.length >= 6) {  //lifeTime
									// Unparseable numbers throw NumberFormatException out of
									// pluginMain, because this method has no catch.
									if (arg[5].length() > 0)
										lifeTime = Long.parseLong(arg[5]);

									if (arg.length >= 7) {  //askRetry
										if (arg[6].length() > 0)
											askRetry = Short.parseShort(arg[6]);

										if (arg.length >= 8) {  //variance
											if (arg[7].length() > 0)
												variance = Short.parseShort(arg[7]);
										}
									}
								}
							}
						}
					}
				}

				// Uses the username-based constructor, which takes no notification group. The
				// title and extObject tag are set on the record afterwards.
				PushNotificationQueueRecord msgrec = new PushNotificationQueueRecord(
					username,
					c.toString(),
					notiText,
					notiSnd,
					notiIdentifier,
					lifeTime,
					askRetry,
					variance,
					null
				);
				msgrec.title = title;
				msgrec.extObject = "[pnsendmsguser]";

				bRet = SIPsvListener.listener.mgrPushNotification.queueNotification(msgrec);
			}
			else {
				ret = "Error:";
			}
		  }

		if (bRet) {
			ret = "Succeeded:";
		}

		return ret;
	}
}
