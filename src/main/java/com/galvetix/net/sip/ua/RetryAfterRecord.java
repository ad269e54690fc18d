/*
 * Remembers until when requests to a target URI should be held back, turning a Retry-After value
 * in seconds into an absolute expiry in milliseconds.
 */
package com.galvetix.net.sip.ua;

public class RetryAfterRecord {
    public String uriTarget = null;
    public long lenRetryAfter = -1;
    public long timeExpired = -1;

    public RetryAfterRecord(String uriTarget, long lenRetryAfter) {
        this.uriTarget = uriTarget;
        this.lenRetryAfter = lenRetryAfter; // msec
        timeExpired = System.currentTimeMillis() + this.lenRetryAfter;
    }

    // 10  parameters, comments and \r\n
    // 10;duration=3600   parameters, comments and \r\n
    // 10 (comment)   parameters, comments and \r\n

    public RetryAfterRecord(String uriTarget, String strRetryAfter) {
        this.uriTarget = uriTarget;
        // A malformed value makes the parser throw NumberFormatException out of this constructor.
        lenRetryAfter = anayzeRetryAfter(strRetryAfter); // msec
        timeExpired = System.currentTimeMillis() + lenRetryAfter;
    }

    public static long anayzeRetryAfter(String strRetryAfter) {
        int indexSEMICOLON = strRetryAfter.indexOf(';');
        int indexSPACE = strRetryAfter.indexOf(' ');
        // Cuts at whichever of ';' or ' ' comes first, e.g. "10;duration=3600" and "10 (comment)"
        // both leave "10", giving 10000 ms; a ';' at index 0 is ignored.
        int index = (indexSEMICOLON > 0 && (indexSEMICOLON < indexSPACE || indexSPACE < 0)) ? indexSEMICOLON : indexSPACE;
        if (index >= 0) strRetryAfter = strRetryAfter.substring(0, index);
        return Long.parseLong(strRetryAfter)*1000L; // msec
    }
}
