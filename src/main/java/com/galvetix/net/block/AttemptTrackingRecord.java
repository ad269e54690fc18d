/*
 * Holds one counter of repeated activity, for an address (type 0) or a username (type 1), that is
 * valid until timeExpire in epoch milliseconds.
 */
package com.galvetix.net.block;

public class AttemptTrackingRecord {
	public static final int ACTIVITY_AUTH_FAILED = 0;
	public static final int ACTIVITY_NOT_FOUND = 1;
	public static final int ACTIVITY_MULTI_ACCESS = 2;
	public static final int ACTIVITY_PREFIX_SCAN = 3;
	public static final int ACTIVITY_MALFORMED_PACKET = 4;
	public static final int ACTIVITY_MULTI_TRANSPORT = 5;

	public int type = 0;  // Address=0; Username=1
	public long timeExpire = 0;
	public int counter = 0;
	public String param = null;
}
