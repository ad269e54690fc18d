/*
 * Wraps a ControlPoint focused on one service type and runs discovery followed by description in
 * init. Its setters and getters read and write the wrapped object's timeout and retry fields
 * directly, so they take effect on the next call that uses them.
 */
package com.galvetix.net.upnp.ctrlpoint;

import java.net.InetAddress;

public class ControlPointImpl {

    public ControlPoint ctrlpoint = null;

    // constructor
    public ControlPointImpl(String szServiceType) {
        // A name without the "urn:" prefix gets the standard UPnP service prefix, so
        // "WANIPConnection:1" becomes "urn:schemas-upnp-org:service:WANIPConnection:1"; the
        // argument must be non-null.
        if (!szServiceType.startsWith("urn:")) {
            szServiceType = "urn:schemas-upnp-org:service:" + szServiceType;
        }
        this.ctrlpoint = new ControlPoint(szServiceType);
    }


    public boolean init() throws Exception {
        return init(null);
    }

    public boolean init(InetAddress iaInterface) throws Exception {
        // Description is attempted only after discovery finds a location; either stage failing
        // returns false, while their exceptions propagate to the caller.
        if (this.ctrlpoint.doDiscovery(iaInterface)) {
            if (this.ctrlpoint.doDescription()) {
                return true;
            }
        }
        return false;
    }

    public void setTimeoutSoapConnect(int timeout) {
        this.ctrlpoint.timeoutSoapConnect = timeout;
    }
    public void setTimeoutSoapRead(int timeout) {
        this.ctrlpoint.timeoutSoapRead = timeout;
    }
    public void setTimeoutDescConnect(int timeout) {
        this.ctrlpoint.timeoutDescConnect = timeout;
    }
    public void setTimeoutDescRead(int timeout) {
        this.ctrlpoint.timeoutDescRead = timeout;
    }
    public void setMaxRetryTimeOut(int nRetryCount) {
    	this.ctrlpoint.nMaxRetryTimeout = nRetryCount;
    }
    public void setWaitTimeRetryTimeOut(long timeMsecWait) {
    	this.ctrlpoint.timeWaitRetryTimeout = timeMsecWait;
    }
    public int getMaxRetryTimeOut() {
    	return this.ctrlpoint.nMaxRetryTimeout;
    }
    public long getWaitTimeRetryTimeOut() {
    	return this.ctrlpoint.timeWaitRetryTimeout;
    }
}
