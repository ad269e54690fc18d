/*
 * Holds one push notification waiting to be sent: how it is addressed (by user name, device
 * record, or service byte and device id), its payload fields and its retry count. Every
 * constructor takes the next value of a class-wide counter under the class lock, so each record
 * gets a distinct idMessage within the process. The copying constructors also give the copy a
 * fresh id rather than the original's.
 */
package com.galvetix.notification;

public class PushNotificationQueueRecord {

	public long idMessage = 0;
	/**
	 * Shared by all instances and changed only inside blocks synchronized on the class; the first
	 * record created gets id 1.
	 */
	public static long cntMessage = 0;

	public long timeStamp = 0;
	public String username = null;
	public PushNotificationDeviceRecord recordDevice = null;

	public String message = null;
	public long expires = -1;
	public short priority = -1;
	public boolean content_available = false;
	public String title = null;
	public String button = null;
	public String sound = null;
	public String image = null;
	public short counter = -1;
	public String category = null;
	public String collapsekey = null;
	public boolean dry_run = false;
	public Object custom = null;

	/**
	 * MAX_RETRY is a fixed limit; cntRetry starts at 0 and nothing in this class changes it.
	 */
	static public final int MAX_RETRY = 3;
	public int cntRetry = 0;

	public String idAppPlugin = null;
	public Object extObject = null;
	public byte idService = 0;
	public String idDevice = null;

	public PushNotificationQueueRecord(String username, String message) {

		synchronized (PushNotificationQueueRecord.class) {
			this.cntMessage++;
			this.idMessage = this.cntMessage;
		}

		this.username = username;
		this.message = message;
	}

	public PushNotificationQueueRecord(String username, String message, String button, String sound, String image,
			long expires, short counter, short priority, String custom) {

		synchronized (PushNotificationQueueRecord.class) {
			this.cntMessage++;
			this.idMessage = this.cntMessage;
		}

		this.username = username;
		this.message = message;
		this.expires = expires;
		this.priority = priority;
		this.button = button;
		this.sound = sound;
		this.image = image;
		this.counter = counter;
		this.custom = custom;
	}

	/**
	 * Addresses the message by service byte and device id instead of a user, so username and
	 * recordDevice stay null.
	 */
	public PushNotificationQueueRecord(byte idService, String idDevice, String message, String button, String sound,
			String image, long expires, short counter, short priority, String custom) {

		synchronized (PushNotificationQueueRecord.class) {
			this.cntMessage++;
			this.idMessage = this.cntMessage;
		}

		this.message = message;
		this.expires = expires;
		this.priority = priority;
		this.button = button;
		this.sound = sound;
		this.image = image;
		this.counter = counter;
		this.custom = custom;

		this.idService = idService;
		this.idDevice = idDevice;
	}

	/**
	 * Copy that keeps the same user name; the copy still gets a new idMessage.
	 */
	public PushNotificationQueueRecord(PushNotificationQueueRecord orgrec) {
		this(orgrec, orgrec.username);
	}

	/**
	 * Field-by-field copy with the user name replaced. Object fields such as recordDevice, custom
	 * and extObject are shared references, not cloned. idService, idDevice and cntRetry are not
	 * copied, so they keep their defaults.
	 */
	public PushNotificationQueueRecord(PushNotificationQueueRecord orgrec, String newname) {

		synchronized (PushNotificationQueueRecord.class) {
			this.cntMessage++;
			this.idMessage = this.cntMessage;
		}

		this.timeStamp = orgrec.timeStamp;
		this.username = newname;
		this.recordDevice = orgrec.recordDevice;

		this.message = orgrec.message;
		this.expires = orgrec.expires;
		this.priority = orgrec.priority;
		this.content_available = orgrec.content_available;
		this.title = orgrec.title;
		this.button = orgrec.button;
		this.sound = orgrec.sound;
		this.image = orgrec.image;
		this.counter = orgrec.counter;
		this.category = orgrec.category;
		this.collapsekey = orgrec.collapsekey;
		this.dry_run = orgrec.dry_run;
		this.custom = orgrec.custom;

		this.idAppPlugin = orgrec.idAppPlugin;
		this.extObject = orgrec.extObject;

	}

}
