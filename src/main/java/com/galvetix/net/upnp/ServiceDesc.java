/*
 * Holds the four fields read from one UPnP service element, printed one per line by toString.
 */
package com.galvetix.net.upnp;

/**
 * Represents the service description.
 *
 */
public class ServiceDesc {

    public String serviceType = null;
    /**
     * May be absolute or relative; ControlPoint.doControl resolves a relative value against
     * URLBase or the description URL.
     */
    public String controlURL = null;
    public String eventSubURL = null;
    public String SCPDURL = null;

    public ServiceDesc() {}

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("serviceType = ");
        sb.append(this.serviceType);
        sb.append("\n");

        sb.append("controlURL = ");
        sb.append(this.controlURL);
        sb.append("\n");

        sb.append("eventSubURL = ");
        sb.append(this.eventSubURL);
        sb.append("\n");

        sb.append("SCPDURL = ");
        sb.append(this.SCPDURL);
        sb.append("\n");

        return sb.toString();
    }
}
