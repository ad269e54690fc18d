/*
 * Wraps a recording's integer result code in CoreResult. ResultCode lists the codes: negative for
 * error and disconnect, 0 for complete.
 */
package com.galvetix.tel;

public class RecordResult extends CoreResult {
	public RecordResult(int nResult) {
		super(nResult);
	}
	public static interface ResultCode {
		public static final int ERROR = -10;
		public static final int DISCONNECT = -1;
		public static final int COMPLETE = 0;
		public static final int DTMF = 1;
		public static final int TIMEOUT = 3;
		public static final int SILENT = 4;
		/** 録音時間終了 */
		public static final int OVERTIME = 12;
	}
}
