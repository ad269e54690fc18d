/*
 * Runs a UPnP control point in three stages over shared public fields. doDiscovery finds a device
 * by SSDP and stores its description URL, server header and address. doDescription reads the XML
 * description into a DeviceDesc tree and records the service whose type equals szFocusServiceType.
 * doControl resolves that service's control URL and invokes a SOAP action, retrying connection
 * failures. Each stage reads what the previous one wrote, so they must run in that order.
 */
package com.galvetix.net.upnp.ctrlpoint;

import com.galvetix.common.ProductInfo;
import com.galvetix.format.xml.XmlParser;
import com.galvetix.net.AddrPort;
import com.galvetix.net.soap.SoapClient;
import com.galvetix.net.soap.SoapResult;
import com.galvetix.net.ssdp.Discover;
import com.galvetix.net.upnp.DeviceDesc;
import com.galvetix.net.upnp.ServiceDesc;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.util.HashMap;

public class ControlPoint {

    // time out to re-try control
    public static final int MAX_RETRY_TIMEOUT = 8;
    /**
     * Counts total SOAP attempts, not extra retries: with 8, a device that keeps refusing
     * connections gets 8 attempts and 8 one-second sleeps, then doControl returns null; zero or
     * less makes no attempt at all.
     */
    public int nMaxRetryTimeout = MAX_RETRY_TIMEOUT;

    // time to wait before retry by time out
    // 1 sec
    public static final long WAIT_FOR_RETRY_TIMEOUT = 1000;
    /**
     * Milliseconds slept after each connection failure in doControl, including the last one.
     */
    public long timeWaitRetryTimeout = WAIT_FOR_RETRY_TIMEOUT;

    // static field
    public static final int TIMEOUT_SOAP_CONNECT = 2000;
    public static final int TIMEOUT_SOAP_READ = 2000;
    public static final int TIMEOUT_DESC_CONNECT = 2000;
    public static final int TIMEOUT_DESC_READ = 2000;

    public static final String ADDR_MULTICAST = "239.255.255.250";
    public static final int PORT_UDP = 1900;
    public static final int PORT_TCP = 2869;

    // device
    public InetAddress iaDevice = null;

    // soap access
    public int timeoutSoapConnect = TIMEOUT_SOAP_CONNECT;
    public int timeoutSoapRead = TIMEOUT_SOAP_READ;

    // discovery
    public boolean flagUseMulticast = true;
    /**
     * Only a positive value is passed to Discover; -1 or any other non-positive value leaves
     * Discover's own receiving timeout in force.
     */
    public int     timeoutDiscover = -1;
    /**
     * The LOCATION header from discovery; non-null means discovery succeeded, and doControl also
     * uses it as the base for relative control URLs when no URLBase was given.
     */
    public String  urlDescription = null;
    public String  nameServer = null;

    // description
    public DeviceDesc deviceDescRoot = null;
    public int timeoutDescConnect = TIMEOUT_DESC_CONNECT;
    public int timeoutDescRead = TIMEOUT_DESC_READ;

    // control
    public String urlControlBase = null;
    public String szFocusServiceType = null;
    /**
     * Set while parsing when a service's type equals szFocusServiceType; if several services
     * match, the last one parsed is kept.
     */
    public ServiceDesc serviceDescFocus = null;

    //  ------------------------------------------------------------------------
    //  -- Constructors ------------------------------------------------------
    //  ------------------------------------------------------------------------

    // simple constructor
    public ControlPoint() {
    }

    // constructor
    public ControlPoint(String szServiceType) {
        this.szFocusServiceType = szServiceType;
    }

    //  ------------------------------------------------------------------------
    //  -- Initialization methods --------------------------------------------
    //  ------------------------------------------------------------------------

    // execute SSDP discovery
    public boolean doDiscovery() throws Exception {
        // With no interface only the multicast search can run, so clearing flagUseMulticast makes
        // this overload always return false.
        return doDiscovery(this.szFocusServiceType, null);
    }

    // execute SSDP discovery
    public boolean doDiscovery(InetAddress iaInterface)
            throws Exception {
        return doDiscovery(this.szFocusServiceType, iaInterface);
    }

    // execute SSDP discovery
    public boolean doDiscovery(String szServiceType) throws Exception {
        return doDiscovery(szServiceType, null);
    }

    // execute SSDP discovery
    public boolean doDiscovery(String szServiceType, InetAddress iaInterface)
            throws Exception {

        // A null type searches for any root device rather than a specific service.
        if (szServiceType == null) {
            szServiceType = "upnp:rootdevice";
        }
        Discover discover = null;

        // discover IP of the device unicasting
        if (iaInterface != null) {
            // Searches from the given local interface first; any failure here is swallowed after
            // closing, so control falls through to the multicast search.
            try {
                AddrPort self = new AddrPort(iaInterface, PORT_UDP);
                discover = new Discover(self, szServiceType);
                if (this.timeoutDiscover > 0) {
                    discover.setReceivingTimeout(this.timeoutDiscover);
                }
                discover.doDiscover();
                discover.close();
            } catch (Exception e) {
                if (discover != null) {
                    try {
                        discover.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }

        // discover IP of the device multicasting
        if (this.flagUseMulticast &&
            (discover == null || !discover.isDiscovered())) {
            AddrPort dest = new AddrPort(ADDR_MULTICAST, PORT_UDP);
            discover = new Discover(dest, szServiceType);
            try {
                if (this.timeoutDiscover > 0) {
                    discover.setReceivingTimeout(this.timeoutDiscover);
                }
                discover.doDiscover();
            } finally {
                discover.close();
            }
        }

        // get discovered IP
        if (discover != null && discover.isDiscovered()) {
            this.urlDescription = discover.getResponseHeader("location");
            this.nameServer = discover.getResponseHeader("server");
            this.iaDevice = discover.getDiscoveredAddress();

            if (this.urlDescription != null) {
                return true;
            }
        }
        return false;
    }

    // execute XML description
    public boolean doDescription(String strFile) throws Exception {

        // Lines are joined with no separator, so text split across lines in the file is
        // concatenated directly before parsing.
        FileReader fis = new FileReader(strFile);
        LineNumberReader lnr = new LineNumberReader(fis);
        StringBuilder sb = new StringBuilder();
        String str;
        while ((str = lnr.readLine()) != null) {
            sb.append(str);
        }
        lnr.close();
        fis.close();

        String xml = sb.toString();
        XmlParser xmlParser = new XmlParser(xml);
        return parseDescription(xmlParser);
    }

    // execute XML description
    public boolean doDescription() throws Exception {
        // Only a URL beginning with "http" is fetched; anything else, or a null URL, returns false
        // without a request.
        if (this.urlDescription != null &&
            this.urlDescription.startsWith("http")) {

            URL url = new URL(this.urlDescription);
            HttpURLConnection httpConn = (HttpURLConnection) url
                                              .openConnection();
            httpConn.setDoInput(true);
            httpConn.setRequestMethod("GET");
            httpConn.setConnectTimeout(this.timeoutDescConnect);
            httpConn.setReadTimeout(this.timeoutDescRead);

            // set User-Agent
            String userAgent = ProductInfo.getProductName();
            if (userAgent != null && userAgent.length() > 0) {
                httpConn.setRequestProperty("User-Agent", userAgent);
            }

            // execute
            InputStream is = null;
            // An HTTP error status makes getInputStream throw, so the error body is read instead;
            // the exception is rethrown only if there is no error body either.
            try {
                is = httpConn.getInputStream();
            } catch (IOException e) {
                is = httpConn.getErrorStream();
                if (is == null) {
                    throw e;
                }
            }
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String str;
            try {
                while ((str = br.readLine()) != null) {
                    sb.append(str);
                }
            } finally {
                br.close();
                isr.close();
                is.close();
            }

            // parse
            int resultCode = httpConn.getResponseCode();
            if (resultCode >= 200 && resultCode <= 299) {
                String xml = sb.toString();
                XmlParser xmlParser = new XmlParser(xml);
                return parseDescription(xmlParser);
            }
        }
        return false;
    }

    // parse description
    private boolean parseDescription(XmlParser xml) {
        // An index of zero or less is treated as not found. URLBase overwrites urlControlBase only
        // when present, so an earlier value survives a description without one.
        int idxRoot = xml.getIndexContent("root");
        if (idxRoot > 0) {
            // urlBase
            String vURLBase = xml.get(idxRoot, "URLBase");
            if (vURLBase != null) {
                this.urlControlBase = vURLBase.trim();
            }

            int idxDevice = xml.getIndexContent(idxRoot, "device");
            if (idxDevice > 0) {
                this.deviceDescRoot = parseDeviceDesc(xml, idxDevice);
                return true;
            }
        }
        return false;
    }

    /**
     * True once discovery has stored a location, even if no description has been fetched.
     */
    public boolean isDiscoverySucceed() {
        return this.urlDescription != null;
    }

    public boolean isDescriptionSucceed() {
        return this.deviceDescRoot != null;
    }

    // parse device description
    private DeviceDesc parseDeviceDesc(XmlParser xml, int idxRoot) {

        // Called recursively for each embedded device, so the returned tree mirrors the XML
        // nesting.
        DeviceDesc thisDeviceDesc = new DeviceDesc();

        // deviceType
        String vdeviceType = xml.get(idxRoot, "deviceType");
        if (vdeviceType != null) {
            thisDeviceDesc.deviceType = vdeviceType.trim();
        }
        // friendlyName
        String vfriendlyName = xml.get(idxRoot, "friendlyName");
        if (vfriendlyName != null) {
            thisDeviceDesc.friendlyName = vfriendlyName.trim();
        }
        // manufacturer
        String vmanufacturer = xml.get(idxRoot, "manufacturer");
        if (vmanufacturer != null) {
            thisDeviceDesc.manufacturer = vmanufacturer.trim();
        }
        // UDN
        String vUDN = xml.get(idxRoot, "UDN");
        if (vUDN != null) {
            thisDeviceDesc.UDN = vUDN.trim();
        }

        // serviceList
        int idxServiceList = xml.getIndexContent(idxRoot, "serviceList");
        if (idxServiceList > 0) {
            thisDeviceDesc.serviceList = new HashMap();

            // The first service is found with getIndex and the rest with getNextIndex from the
            // previous one; each is parsed from its content index, and one with no serviceType is
            // stored under a null key.
            int idxService = xml.getIndex(idxServiceList, "service");
            if (idxService > 0) {
                int idx = xml.getIndexContent(idxService);
                if (idx > 0) {
                    ServiceDesc desc = parseServiceDesc(xml, idx);
                    thisDeviceDesc.serviceList.put(desc.serviceType, desc);
                }

                while ((idxService = xml.getNextIndex(idxService, "service")) > 0) {
                    idx = xml.getIndexContent(idxService);
                    if (idx > 0) {
                        ServiceDesc desc = parseServiceDesc(xml, idx);
                        thisDeviceDesc.serviceList.put(desc.serviceType, desc);
                    }
                }
            }
        }

        // deviceList
        int idxDeviceList = xml.getIndexContent(idxRoot, "deviceList");
        if (idxDeviceList > 0) {
            // Embedded devices are keyed by deviceType, so two embedded devices of the same type
            // keep only the later one.
            thisDeviceDesc.deviceList = new HashMap();

            int idxDevice = xml.getIndex(idxDeviceList, "device");
            if (idxDevice > 0) {
                int idx = xml.getIndexContent(idxDevice);
                if (idx > 0) {
                    DeviceDesc desc = parseDeviceDesc(xml, idx);
                    thisDeviceDesc.deviceList.put(desc.deviceType, desc);
                }

                while ((idxDevice = xml.getNextIndex(idxDevice, "device")) > 0) {
                    idx = xml.getIndexContent(idxDevice);
                    if (idx > 0) {
                        DeviceDesc desc = parseDeviceDesc(xml, idx);
                        thisDeviceDesc.deviceList.put(desc.deviceType, desc);
                    }
                }
            }
        }

        return thisDeviceDesc;
    }

    // parse service description
    private ServiceDesc parseServiceDesc(XmlParser xml, int idxRoot) {
        ServiceDesc desc = new ServiceDesc();

        String val;

        // serviceType
        val = xml.get(idxRoot, "serviceType");
        if (val != null) {
            desc.serviceType = val.trim();
        }

        // controlURL
        val = xml.get(idxRoot, "controlURL");
        if (val != null) {
            desc.controlURL = val.trim();
        }

        // eventSubURL
        val = xml.get(idxRoot, "eventSubURL");
        if (val != null) {
            desc.eventSubURL = val.trim();
        }

        // SCPDURL
        val = xml.get(idxRoot, "SCPDURL");
        if (val != null) {
            desc.SCPDURL = val.trim();
        }

        // save focused service
        if (this.szFocusServiceType != null &&
            this.szFocusServiceType.equals(desc.serviceType)) {
            this.serviceDescFocus = desc;
        }

        return desc;
    }

    //  ------------------------------------------------------------------------
    //  -- Control methods ---------------------------------------------------
    //  ------------------------------------------------------------------------

    // get focused service description
    public ServiceDesc getServiceDesc() {
        return this.serviceDescFocus;
    }

    // get specified service description
    public ServiceDesc getServiceDesc(String szServiceType) {

        // focused service
        if (szServiceType.equals(this.szFocusServiceType) &&
            this.serviceDescFocus != null) {

            return this.serviceDescFocus;
        }

        // others
        if (this.deviceDescRoot != null) {
            return this.deviceDescRoot.getServiceDesc(szServiceType);
        }

        return null;
    }

    // execute a control
    public SoapResult doControl(String szActionName) throws Exception {
        return doControl(null, szActionName, null);
    }

    // execute a control
    public SoapResult doControl(String szActionName, HashMap mapParams)
            throws Exception {
        return doControl(null, szActionName, mapParams);
    }

    // execute a control
    public SoapResult doControl(String szServiceType, String szActionName,
                                HashMap mapParams) throws Exception {

        ServiceDesc desc;
        // A null service type means the focus service, and the focus type is also the type passed
        // to the SOAP invocation.
        if (szServiceType == null) {
            // default
            desc = this.serviceDescFocus;
            szServiceType = this.szFocusServiceType;
        } else {
            // others
            desc = getServiceDesc(szServiceType);
        }
        // Returns null without touching the network when the service is unknown or has no control
        // URL.
        if (desc == null || desc.controlURL == null) {
            return null;
        }

        // construct control URL
        String urlControl = null;
        if (desc.controlURL.startsWith("http")) {
            urlControl = desc.controlURL;
        } else {
            if (this.urlControlBase != null) {
                urlControl = this.urlControlBase + desc.controlURL;
            } else {
                int idxPath = this.urlDescription.indexOf('/', 8);
                if (idxPath > 0) {
                    urlControl = this.urlDescription.substring(0, idxPath) +
                                 desc.controlURL;
                } else {
                    urlControl = this.urlDescription + desc.controlURL;
                }
            }
        }

        // execution; connection failures are retried, the rest are rethrown
        int counter = this.nMaxRetryTimeout;
        while (counter > 0) {
            try {

                SoapClient soapClient = new SoapClient(
                                                urlControl,
                                                this.timeoutSoapConnect,
                                                this.timeoutSoapRead);
                return soapClient.invoke(szServiceType, szActionName, mapParams);
            } catch (Exception e) {
                // ConnectException is a subclass of SocketException, so only socket-level failures
                // are retried; SOAP faults and other errors leave at once.
                if (!(e instanceof ConnectException ||
                      e instanceof SocketException)) {
                    throw e;
                }
                counter--;
                Thread t = Thread.currentThread();
                if (t != null) {
                    // Delay
                    try {
                        // An interrupt during the delay restores the thread's interrupt flag and
                        // gives up with null instead of retrying.
                        Thread.sleep(timeWaitRetryTimeout);
                    } catch (InterruptedException ex) {
                        t.interrupt();
                        return null;
                    } catch (Exception ex) {
                    }
                }
            }
        }
        // Reached only when every attempt failed with a socket error.
        return null;
    }
}
