/*
 * Holds one GCM application's settings as public mutable fields with defaults. The connection code
 * in GcmConnectionBase reads sizeQueue for its queue capacity, and retryIfFail and
 * lenRetryAfterFail to drive its reopen loop.
 */
package com.galvetix.notification.plugins.service.gcm;

/**
 * <p>Title: GcmApplicationRecord</p>
 * <p>Description: GCM application settings and state</p>
 */
public class GcmApplicationRecord
{
	/**
	 * properties
	 */
	public String idApp = null;
	public String keyAPI = null;

	public long cntMessage = 0;
	public boolean flagLogDumpMessage = false;
	public int format = 0;
	public boolean flagUseNotificationKey = true;
	public boolean flagUseDataKey = false;
	public String nameKeyMessage = null;
	public String namePackageRestricted = null;
	public String nameCollapsekey = null;
	public String nameTitle = null;
	public long lenExpires = 0;
	public short priority = 10;
	public boolean flagDryRun = false;
	public boolean flagDelayWhileIdle = false;
	public boolean flagDeliveryReceiptRequested = false;

	/**
	 * state
	 */
	public GcmConnectionBase connIndex = null;

	/**
	 * connection properties
	 */
	public int    maxConnections       = 0;
	public String serverConnection     = "https://gcm-http.googleapis.com/gcm/send";
	public int    protocol             = 0;
	public static int DEFAULT_SIZE_QUEUE = 128;
	/**
	 * Capacity of each connection's LinkedBlockingQueue; once it is full, queueNotification's
	 * offer does not add the record.
	 */
	public int    sizeQueue            = DEFAULT_SIZE_QUEUE;
	public long   lenAllowedRemainInQueue = 3000; // 3 sec
	public int    timeoutConnect       = 1000; // 1 sec
	public int    timeoutRead          = 1000; // 1 sec
	public int    sizeRecvBuffer       = 500; // 500 bytes
	/**
	 * The base reopen wait, multiplied by 2, 4 and so on up to 64, e.g. 5000 ms gives 10 s and
	 * then 20 s.
	 */
	public long   lenRetryAfterFail    = 5000; // 5 sec
	/**
	 * The reopen loop runs for retry 0 through this value inclusive, so 15 allows 16 attempts.
	 */
	public int    retryIfFail          = 15; // 15 times
}

/* end of file */
