/*
 * Wraps an integer result code and groups the code constants by operation in nested interfaces,
 * which InputResult and PlayResult extend with their own data. A number means the same outcome in
 * every group here, for example -1 is DISCONNECT and 3 is TIMEOUT throughout. Codes from one group
 * can therefore be compared with constants from another.
 */
package com.galvetix.tel;

public class CoreResult {
	
	protected int rescode;
	
	public CoreResult(int code) {
		rescode = code;
	}
	
	public int getResultCode() {
		return rescode;
	}

	public interface ResultCall {
		public static final int ERROR		= -10;
		public static final int STOP		= -2;
		public static final int DISCONNECT	= -1;
		public static final int OK			= 0;
		public static final int TIMEOUT		= 3;
		public static final int NO_TONE		= 6;
		public static final int BUSY		= 5;
		public static final int INVALID		= 7;
	}

	public interface ResultCodeWaitCall {
		public static final int ERROR		= -10;
		public static final int STOP		= -2;
		public static final int DISCONNECT	= -1;
		public static final int OK			= 0;
		public static final int TIMEOUT		= 3;
	}


	public interface ResultRecord  {
		public static final int ERROR		= -10;
		public static final int DISCONNECT	= -1;
		public static final int COMPLETE	= 0;
		public static final int DTMF		= 1;
		public static final int TIMEOUT		= 3;
		public static final int SILENT		= 4;
		public static final int OVERTIME	= 12;
	}

	/**
	 * The union of all the codes; OK and COMPLETE share 0, so a switch can list only one of them.
	 */
	public interface CoreResultCode {
		public static final int LICENSEERROR= -12;
		public static final int CRITICALERROR=-11;
		public static final int ERROR		= -10;
		public static final int STOP		= -2;
		public static final int DISCONNECT	= -1;
		public static final int OK			= 0;
		public static final int COMPLETE	= 0;
		public static final int DTMF		= 1;
		public static final int VOICE		= 2;
		public static final int TIMEOUT		= 3;
		public static final int SILENT		= 4;
		public static final int BUSY		= 5;
		public static final int NO_TONE		= 6;
		public static final int INVALID		= 7;
				
		public static final int OVERTIME	= 12;
	}
}
