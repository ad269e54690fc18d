/*
 * Holds the fields read from one UPnP device element, maps of its services and embedded devices,
 * and a recursive search that finds a service by type anywhere in this device tree.
 */
package com.galvetix.net.upnp;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Represents a device description.
 *
 */
public class DeviceDesc {

    public String deviceType = null;
    public String friendlyName = null;
    public String manufacturer = null;
    public String UDN = null;

    /**
     * Filled by the description parser, keyed by serviceType and deviceType; same-typed entries
     * overwrite each other, and each map stays null when its XML list element is absent.
     */
    public HashMap serviceList = null;
    public HashMap deviceList = null;

    public DeviceDesc() {}

    /**
     * Depth-first search that checks this device's own services before each embedded device in
     * HashMap iteration order; the first match wins, and null means no device in the subtree
     * offers the type.
     */
    public com.galvetix.net.upnp.ServiceDesc getServiceDesc(String szDeviceType) {
        if (this.serviceList != null) {
            ServiceDesc ret = (ServiceDesc) this.serviceList.get(szDeviceType);
            if (ret != null) {
                return ret;
            }
        }

        if (this.deviceList != null) {
            Iterator it = this.deviceList.values().iterator();
            while (it.hasNext()) {
                DeviceDesc subDev = (DeviceDesc) it.next();
                if (subDev != null) {
                    ServiceDesc ret = subDev.getServiceDesc(szDeviceType);
                    if (ret != null) {
                        return ret;
                    }
                }
            }
        }

        return null;
    }
    

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("deviceType = ");
        sb.append(this.deviceType);
        sb.append("\n");

        sb.append("friendlyName = ");
        sb.append(this.friendlyName);
        sb.append("\n");

        sb.append("manufacturer = ");
        sb.append(this.manufacturer);
        sb.append("\n");

        sb.append("UDN = ");
        sb.append(this.UDN);
        sb.append("\n");

        return sb.toString();
    }
}
