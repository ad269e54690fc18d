/*
 * Holds the outcome of one pager send: a status code, a phrase, the protocol, three timestamps and
 * a retry count, plus a message id taken from a class-wide counter in the constructor. toString
 * prints only the fields that have been set, which gives a compact line for logs.
 */
package com.galvetix.pager;

import com.galvetix.str.StrDate;

/**
 * Pager Result
 * 
 * Mainly for return of doSendMessage() in PagerHandler
 * 
 * @see com.galvetix.pager.handler.PagerHandlerBase#doSendMessage(String, byte[], long)
 */
public class PagerResult 
{
	/**
	 * Success is the byte 0; the failure codes are shorts, and each one fits the short code field.
	 */
	public static final byte RESULT_SUCCEEDED = (byte)0;
	public static final short RESULT_TIMEOUT = (short)101;
	public static final short RESULT_TEMP_NOT_DELIVER = (short)102;
	public static final short RESULT_NOT_FOUND = (short)103;
	public static final short RESULT_TEMP_UNAVAILABLE = (short)104;
	public static final short RESULT_INVALID_LOGON = (short)105;
	public static final short RESULT_INVALID_PAGER_ID = (short)106;
	public static final short RESULT_UNEXPECTED_CHAR = (short)107;
	public static final short RESULT_CHECKSUM_ERROR = (short)108;
	public static final short RESULT_FORMAT_ERROR = (short)109;
	public static final short RESULT_EXCEED_CHAR_LEN = (short)110;
	public static final short RESULT_OTHER_PROTOCOL_ERROR = (short)111;
	public static final short RESULT_INTERNAL_CONNECTION_TIMEOUT = (short)212;
	public static final short RESULT_INTERNAL_CONNECTION_ERROR = (short)213;
	public static final short RESULT_OTHER_INTERNAL_ERROR = (short)214;
	
	/**
	 * Stays -1 until a handler sets it; toString prints N/A for any negative code.
	 */
	public short code = -1;

	public String resultphrase = null;

	public String protocol = null;

	/**
	 * The three times are only printed when above zero, so 0 means not recorded;
	 * StrDate.dateSimple formats them for display.
	 */
	public long timeQueued = 0;

	public long timeSentMsg = 0;

	public long timeRecvRes = 0;

	public int cntRetry = 0;

	public long mid = 0;
	
	/**
	 * Shared by all instances and only read or incremented while the PagerResult class lock is
	 * held, so ids are unique within the class loader and start at 1.
	 */
	private static long midLast = 0;

	public PagerResult ()
	{
		synchronized(PagerResult.class) {
			++midLast;
			mid = midLast;
		}
	}

	public String toString ()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("MID=");
		sb.append(mid);
		if (protocol != null) {
			sb.append(" protocol=");
			sb.append(protocol);
		}
		sb.append(" code=");
		if (code < 0) {
			sb.append("N/A");
		}
		else {
			sb.append(code);
		}
		if (resultphrase != null) {
			sb.append(" phrase=\"");
			sb.append(resultphrase);
			sb.append('"');
		}
		if (timeQueued > 0) {
			sb.append(" timeQueued=");
			sb.append(StrDate.dateSimple(timeQueued));
		}
		if (timeSentMsg > 0) {
			sb.append(" timeSentMsg=");
			sb.append(StrDate.dateSimple(timeSentMsg));
		}
		if (timeRecvRes > 0) {
			sb.append(" timeRecvRes=");
			sb.append(StrDate.dateSimple(timeRecvRes));
		}
		if (cntRetry > 0) {
			sb.append(" retry=");
			sb.append(cntRetry);
		}
		return sb.toString();
	}
}
