/*
 * Holds a result code and error code; success means rescode is in the 200 to 299 range.
 */
package com.galvetix.net.upnp.ctrlpoint;

public class ControlResult {

    public int rescode = 0;
    public int errorcode = 0;

    public ControlResult() {
    }

    public boolean isSucceed() {
        return this.rescode >= 200 && this.rescode <= 299;
    }

    public static boolean isSucceed(int code) {
        return code >= 200 && code <= 299;
    }
}
