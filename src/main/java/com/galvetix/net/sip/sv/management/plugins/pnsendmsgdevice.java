/*
 * Management plugin that queues one push notification to a single device. The message body is the
 * management request content, arg[0] is the notification service id, and arg[1] is the device id.
 * Optional fields follow in fixed positions. The queue result decides between "Succeeded:" and
 * "Error:".
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.content.Content;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.notification.PushNotificationQueueRecord;

public class pnsendmsgdevice
	extends ManagementThread
{
	public pnsendmsgdevice()
	{
		super();
	}


	public String pluginMain(String arg[])
		throws Exception
	{
		String ret = "Error:";
		int i;
		boolean bRet;

		// The checks run in this order: manager present, any arguments given, then request content
		// present. Each returns its own error text.
		if (SIPsvListener.listener.mgrPushNotification == null) {
			return "Error: PushNotificationManager is not running";
		}
		else if ((arg == null)
			|| (arg.length == 0))
		{
			return "Error: No parameters";
		}

		// The content's toString() becomes the notification message. Without content nothing is
		// queued.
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

			// Both the service and device ids must be non-empty. Otherwise the result stays
			// "Error:".
			if ((arg.length >= 2)
			 && (arg[0].length() > 0)
			 && (arg[1].length() > 0))
			{
				// A non-numeric or out-of-byte-range service id throws NumberFormatException.
				// There is no catch here, so it propagates out of pluginMain.
				byte notiService = Byte.parseByte(arg[0]);
				String deviceID = arg[1];

				// Each optional field is taken only if every earlier position exists. An empty
				// string skips a field but keeps its position. Example: args "1","dev","","Hi"
				// leave title null and set the text to "Hi".
				if (arg.length >= 3) {  //title
					if (arg[2].length() > 0)
						title = arg[2];

					if (arg.length >= 4) {  //text
						if (arg[3].length() > 0)
							notiText = arg[3];

						if (arg.length >= 5) {  //sound
							if (arg[4].length() > 0)
								notiSnd = arg[4];

							if (arg.length >= 6) {  //identifier
								if (arg[5].length() > 0)
									notiIdentifier = arg[5];

								if (arg.length >= 7) {  //lifeTime
									if (arg[6].length() > 0)
										lifeTime = Long.parseLong(arg[6]);

									if (arg.length >= 8) {  //askRetry
										if (arg[7].length() > 0)
											askRetry = Short.parseShort(arg[7]);

										if (arg.length >= 9) {  //variance
											if (arg[8].length() > 0)
												variance = Short.parseShort(arg[8]);
										}
									}
								}
							}
						}
					}
				}

				PushNotificationQueueRecord msgrec = new PushNotificationQueueRecord(
					notiService,
					deviceID,
					c.toString(),
					notiText,
					notiSnd,
					notiIdentifier,
					lifeTime,
					askRetry,
					variance,
					null
				);
				// The title is set on the record after construction rather than passed to the
				// constructor.
				msgrec.title = title;
				msgrec.extObject = "[pnsendmsgdevice]";

				bRet = SIPsvListener.listener.mgrPushNotification.queueNotification(msgrec);
			}
			else {
				ret = "Error:";
			}
		  }

		// bRet is true only when queueNotification accepted the record. Otherwise the "Error:" set
		// at the start is returned.
		if (bRet) {
			ret = "Succeeded:";
		}

		return ret;
	}
}
