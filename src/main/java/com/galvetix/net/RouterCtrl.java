package com.galvetix.net;

import com.galvetix.common.ProductInfo;
import com.galvetix.net.upnp.ctrlpoint.ControlResult;
import com.galvetix.net.upnp.ctrlpoint.igd.ResultGetConnectionTypeInfo;
import com.galvetix.net.upnp.ctrlpoint.igd.ResultGetExternalIPAddress;
import com.galvetix.net.upnp.ctrlpoint.igd.ResultGetGenericPortMappingEntry;
import com.galvetix.net.upnp.ctrlpoint.igd.ResultGetNATRSIPStatus;
import com.galvetix.net.upnp.ctrlpoint.igd.ResultGetSpecificPortMappingEntry;
import com.galvetix.net.upnp.ctrlpoint.igd.ResultGetStatusInfo;
import com.galvetix.net.upnp.ctrlpoint.igd.WANIPConnectionCp;

import java.net.InetAddress;
import java.util.ArrayList;

/**
 * NAT-Router control utility
 */
public class RouterCtrl {

	////
	//  valiable/constant
	////
	
	public static final int MAX_RETRY_PORT_MAPPING = 16;
	
	/**
	 * Number of consecutive external ports tried when retrying is allowed; 1 means only the
	 * requested port.
	 */
	public int nMaxRetryPortMapping = MAX_RETRY_PORT_MAPPING;

	/** UPnP client for getting router info */
	public WANIPConnectionCp upnpClient = null;

	/** port mapping list */
	public PortMapTable tablePortMapping = null;

	/** AP cache on/off flag */
	public boolean bCacheMapping = true;
	
	///
	//  internal valiable/constant
	///
	
	private boolean bActive = true;
	/**
	 * Set only by initSub; gates the UPnP and router sections of toDetailedString.
	 */
	private boolean bInitialized = false;
	
	private boolean bFlagGetDefaultGatewayAuto = true;
	
	/** default router's IP address */
	private InetAddress iaDefaultRouter = null;

	/** our own IP address for connecting to default router */
	public InetAddress iaClientPrivate = null;
	
	/** our own IP address for connecting to default router, as text */
	public String szClientPrivate = null;

	/** cached ExternalIPAddress info */
	public ResultGetExternalIPAddress resultExtIPAddr = null;


	////
	//  constructor
	////


	/** default constructor */
	public RouterCtrl() {
		// The client exists from construction on, so the timeout and retry setters can be used
		// before init.
		upnpClient = new WANIPConnectionCp();
	}
	
	public void setTimeoutSoapConnect(int timeout) {
		upnpClient.setTimeoutSoapConnect(timeout);
	}

	public void setTimeoutSoapRead(int timeout) {
		upnpClient.setTimeoutSoapRead(timeout);
	}

	public void setTimeoutDescConnect(int timeout) {
		upnpClient.setTimeoutDescConnect(timeout);
	}

	public void setTimeoutDescRead(int timeout) {
		upnpClient.setTimeoutDescRead(timeout);
	}

	public void setUseMulticast(boolean flagUseMulticast) {
		upnpClient.ctrlpoint.flagUseMulticast = flagUseMulticast;
	}
	
	public void setGetDefaultGatewayAuto(boolean bFlagGetDefaultGatewayAuto) {
		this.bFlagGetDefaultGatewayAuto = bFlagGetDefaultGatewayAuto;
	}
	
	public void setCachePortMapping(boolean bCacheMapping) {
		this.bCacheMapping = bCacheMapping;
	}
	
	public void setMaxRetryTimeOut(int maxRetry) {
		upnpClient.setMaxRetryTimeOut(maxRetry);
	}

	public void setWaitTimeRetryTimeOut(long waitTime) {
		upnpClient.setWaitTimeRetryTimeOut(waitTime);
	}
	
	public int getMaxRetryTimeOut() {
		return upnpClient.getMaxRetryTimeOut();
	}

	public long getWaitTimeRetryTimeOut() {
		return upnpClient.getWaitTimeRetryTimeOut();
	}

	////
	//  initialize/finalize
	////


	/**
	 * initialize
	 * @param iaDefaultRouter use this address for default router
	 *                        if null and auto-detection is enabled, gets address automatically
	 */
	public boolean init(InetAddress iaDefaultRouter) {
		this.iaDefaultRouter = iaDefaultRouter;
		
		if (this.initSub()) {
			try {
				this.resultExtIPAddr = this.upnpClient.execGetExternalIPAddress();
				// The result is stored even when it is not acceptable; since it is then non-null,
				// getExternalAddress(true) keeps returning null until it is called with false.
				if (this.resultExtIPAddr == null || !this.resultExtIPAddr.isAcceptable()) {
					return false;
				}
				return true;
			}
			catch (Exception e) {}
		}

		return false;
	}
	
	public boolean initSub() {
		try {
			// A given router address always wins; auto-detection is only used when none was passed
			// and it is enabled.
			if (this.iaDefaultRouter == null && this.bFlagGetDefaultGatewayAuto) {
				this.iaDefaultRouter = SystemInfo.getAddrGateway();
			}
			this.iaClientPrivate = AddressCommon.getLocalInterface(this.iaDefaultRouter);
			// If no local interface was found, this throws and initSub returns false; the
			// addresses set so far are kept.
			this.szClientPrivate = this.iaClientPrivate.getHostAddress();
			
			// bInitialized is only true after the UPnP client initialised against this router;
			// toDetailedString depends on it.
			this.bInitialized = this.upnpClient.init(this.iaDefaultRouter);
			
			return this.bInitialized;
		}
		catch (Exception e) {}

		return this.bInitialized = false;
	}

	/** finalize */
	public void close() {
		// Marks the object inactive before the router cleanup, which also deletes maps marked for
		// reuse.
		this.bActive = false;
		this.deleteAllPortMapping();
	}

	/** get valid/active state */
	public boolean isActive() {
		return this.bActive;
	}


	////
	//  public method
	////

	public String getUDN() {
		if (this.upnpClient.ctrlpoint.deviceDescRoot != null) {
			return this.upnpClient.ctrlpoint.deviceDescRoot.UDN;
		}
		return null;
	}

	public String getDeviceName() {
		if (this.upnpClient.ctrlpoint.deviceDescRoot != null) {
			return this.upnpClient.ctrlpoint.deviceDescRoot.friendlyName;
		}
		return null;
	}

	public String getManufacturerName() {
		if (this.upnpClient.ctrlpoint.deviceDescRoot != null) {
			return this.upnpClient.ctrlpoint.deviceDescRoot.manufacturer;
		}
		return null;
	}

	public InetAddress getGatewayAddress() {
		return this.iaDefaultRouter;
	}

	public InetAddress getClientPrivateAddress() {
		return this.iaClientPrivate;
	}

	public InetAddress getInternalAddress() {
		return this.upnpClient.ctrlpoint.iaDevice;
	}

	public InetAddress getExternalAddress() {
		return this.getExternalAddress(true);
	}

	public InetAddress getExternalAddress(boolean useCached) {
		try {
			if (!useCached) {
				// Clearing the cache forces a new request to the router.
				this.resultExtIPAddr = null;
			}
			if (this.resultExtIPAddr == null) {
				this.resultExtIPAddr = this.upnpClient.execGetExternalIPAddress();
			}
			if (this.resultExtIPAddr == null || !this.resultExtIPAddr.isAcceptable()) {
				return null;
			}
			return InetAddress.getByName(this.resultExtIPAddr.szExternalIPAddress);
		}
		catch (Exception e) {}
		
		return null;
	}


	/**
	 * get brief info.
	 *
	 * at least internal address is always included.
	 *
	 * when the router's internal address is unknown, returns null.
	 */
	@Override
	public String toString() {

		// Without a known router internal address there is nothing to show, and null is returned.
		if (this.upnpClient.ctrlpoint.iaDevice != null) {
			StringBuilder buf = new StringBuilder(50);
			buf.append(this.upnpClient.ctrlpoint.iaDevice.getHostAddress());

			// external address may be cached
			if (this.resultExtIPAddr != null) {
				String szExternalIPAddress = this.resultExtIPAddr.szExternalIPAddress;
				if (szExternalIPAddress != null) {
					buf.append(" / ");
					buf.append(szExternalIPAddress);
				}
			}

			// friendlyName may be cached
			String szDeviceName = this.getDeviceName();
			if (szDeviceName != null) {
				buf.append(" (");
				buf.append(szDeviceName);
				buf.append(')');
			}

			return buf.toString();
		}

		return null;
	}

	/**
	 *  get more details ( for debugging )
	 *
	 * when not initialized, returns only the tool information.
	 */
	public String toDetailedString() {

		StringBuilder buf = new StringBuilder();

		buf.append("\n");
		buf.append("[ TOOL INFO ]");
		buf.append("=======================================");
		buf.append("\n");


		buf.append("  Tool Address:      ");
		InetAddress ia;

		ia = this.getClientPrivateAddress();
		if (ia != null) {
			buf.append(ia.getHostAddress());
			buf.append("\n");
		}
		else {
			buf.append("???\n");
		}

		buf.append("  Default GW Address:");

		ia = this.getGatewayAddress();
		if (ia != null) {
			buf.append(ia.getHostAddress());
			buf.append("\n");
		}
		else {
			buf.append("???\n");
		}
		buf.append("  Max Retry Counts:  " + this.getMaxRetryTimeOut() + "\n");
		buf.append("  Retry Wait time:   " + this.getWaitTimeRetryTimeOut() + " [ms]\n");

		// UPnP info is only available after successful initialization
		if (!this.bInitialized) {
			return buf.toString();
		}

		buf.append("\n");
		buf.append("[ UPnP INFO ]");
		buf.append("=======================================");
		buf.append("\n");

		buf.append("  Control Base URL:  " + this.upnpClient.ctrlpoint.urlControlBase + "\n");
		buf.append("  Description URL:   " + this.upnpClient.ctrlpoint.urlDescription + "\n");
		buf.append("  Device Type:       " + this.upnpClient.ctrlpoint.deviceDescRoot.deviceType + "\n");
		buf.append("  Service Type:      " + this.upnpClient.ctrlpoint.serviceDescFocus.serviceType + "\n");
		buf.append("  Service Ctrl URL:  " + this.upnpClient.ctrlpoint.serviceDescFocus.controlURL + "\n");
		buf.append("  Service Sub URL:   " + this.upnpClient.ctrlpoint.serviceDescFocus.eventSubURL + "\n");
		buf.append("  Service SCPDURL:   " + this.upnpClient.ctrlpoint.serviceDescFocus.SCPDURL + "\n");


		buf.append("\n");
		buf.append("[ ROUTER GENERAL INFO ]");
		buf.append("=============================");
		buf.append("\n");


		buf.append("  Internal Address:  ");
		ia = this.getInternalAddress();
		if (ia != null) {
			buf.append(ia.getHostAddress() + "\n");
		}
		else {
			buf.append("n/a\n");
		}

		buf.append("  External Address:  ");
		ia = this.getExternalAddress();
		if (ia != null) {
			String host = ia.getHostAddress();
			// getCanonicalHostName may do a reverse DNS lookup, so this line can block for a
			// while.
			String name = ia.getCanonicalHostName();
			buf.append(host + "\n");
			if (!host.equals(name)) {
				buf.append("  External FQDN:     " + name + "\n");
			}
		}
		else {
			buf.append("n/a\n");
		}

		buf.append("  Device Name:       " + this.getDeviceName() + "\n");
		buf.append("  Manufacturer:      " + this.getManufacturerName() + "\n");
		buf.append("  UDN:               " + this.getUDN() + "\n");
		buf.append("  Internal Server:   " + this.upnpClient.ctrlpoint.nameServer + "\n");


		buf.append("\n");
		buf.append("[ ROUTER STATUS ]");
		buf.append("===================================");
		buf.append("\n");

		try {
			ResultGetConnectionTypeInfo info = this.upnpClient.execGetConnectionTypeInfo();
			if (info != null) {
				buf.append("  Connection Type:   " + info.szConnectionType + "\n");
				buf.append("  Possible Con Types:" + info.szPossibleConnectionTypes + "\n");
			}
		}
		catch (Exception e) {
			buf.append("WARNING: GetConnectionTypeInfo: Exception\n");
		}

		try {
			ResultGetStatusInfo info = this.upnpClient.execGetStatusInfo();
			if (info != null) {
				buf.append("  Connection Status: " + info.szConnectionStatus + "\n");
				buf.append("  Connection Error:  " + info.szLastConnectionError + "\n");
				buf.append("  Uptime:            " + info.lenUptime + "\n");
			}
		}
		catch (Exception e) {
			buf.append("WARNING: GetStatusInfo: Exception\n");
		}

		try {
			ResultGetNATRSIPStatus info = this.upnpClient.execGetNATRSIPStatus();
			if (info != null) {
				buf.append("  RSIP available:    " + info.bRSIPAvailable + "\n");
				buf.append("  NAT enabled:       " + info.bNATEnabled + "\n");
			}
		}
		catch (Exception e) {
			buf.append("WARNING: GetStatusInfo: Exception\n");
		}


		return buf.toString();
	}	// toDetailedString


	/**
	 * make UDP and TCP port-map
	 *
	 * @param	owner			port-mappping owner
	 * @param	portListen		listen TCP/UDP port
	 * @param	bNoRetry		port number retry option
	 *								false: retry different port numbers
	 *								true:  no retry
	 * @return	port-mapped port number
	 *			-1 if error
	 */
	public int makePortMapping(Object owner, int portListen, boolean bNoRetry) {
		try {
			if (this.iaClientPrivate == null) {
				return -1;
			}

			// With retries, up to nMaxRetryPortMapping consecutive ports are tried starting at
			// portListen.
			int nTryCnt = bNoRetry ? 1 : this.nMaxRetryPortMapping;
			AddrPort apInternal = new AddrPort(this.iaClientPrivate, portListen);

			return makePortMapping(owner, portListen, nTryCnt, apInternal, 0);
		}
		catch (Exception e) {}

		return -1;
	}

	/**
	 * make UDP and TCP port-map
	 *
	 * @param	owner			port-mappping owner
	 * @param	portListen		listen TCP/UDP port
	 * @param	nTryCnt			maximum retry count
	 *								1: no retry
	 * @param	apInternal		port-map internal address
	 * @param	duration		ignored; the mappings are always made static (0)
	 * @return	port-mapped port number
	 *			-1 if error
	 */
	public int makePortMapping(Object owner, int portListen, int nTryCnt, AddrPort apInternal, int duration) {
		try {
			String nameAp = ProductInfo.getProductName();

			int port = portListen;
			for (; nTryCnt > 0; --nTryCnt) {
				// Ports wrap from 65535 back to 1, so starting at 65534 with four tries probes
				// 65534, 65535, 1 and 2.
				if (port > 65535) port = 1;

				// UDP is mapped first and TCP only at the same external port, so both protocols
				// always share one number; the duration argument is never passed on and mappings
				// are always requested with 0.
				ControlResult result = this.upnpClient.execAddPortMapping("UDP", port, apInternal, nameAp, 0);
				// A null result means the router gave no answer, so the whole attempt stops
				// instead of trying the next port.
				if (result == null) return -1;
				if (result.isSucceed()) {
					// map the same port for both protocols
					ControlResult result2 = this.upnpClient.execAddPortMapping("TCP", port, apInternal, nameAp, 0);
					// When the TCP request gets no answer, the UDP mapping just made is removed so
					// no half pair stays on the router.
					if (result2 == null) {
						this.upnpClient.execDeletePortMapping("UDP", port);
						return -1;
					}

					if (result2.isSucceed()) {
						if (this.tablePortMapping == null) {
							this.tablePortMapping = new PortMapTable();
						}

						this.tablePortMapping.add(new PortMap(owner, "UDP", port, apInternal));
						this.tablePortMapping.add(new PortMap(owner, "TCP", port, apInternal));

						return port;
					}
					else {
						// TCP was refused at this port, so the UDP mapping is undone before the
						// loop moves to the next port.
						this.upnpClient.execDeletePortMapping("UDP", port);
					}
				}

				++port;
			}
		}
		catch (Exception e) {}

	
		return -1;
	}


	/**
	 * make port-map for specified protocol
	 *
	 * @param	owner			port-mappping owner
	 * @param	szProtocol		protocol to use
	 * @param	portListen		listen TCP/UDP port
	 * @param	bNoRetry		port number retry option
	 *								false: retry different port numbers
	 *								true:  no retry
	 * @return	port-map
	 *			null if error
	 */
	public PortMap makePortMapping(Object owner, String szProtocol, int portListen, boolean bNoRetry) {
		int nTryCnt = bNoRetry ? 1 : this.nMaxRetryPortMapping;
		return this.makePortMapping(owner, szProtocol, portListen, nTryCnt);
	}

	/**
	 * make port-map for specified protocol
	 *
	 * @param	owner			port-mappping owner
	 * @param	szProtocol		protocol to use
	 * @param	portListen		listen TCP/UDP port
	 * @param	nTryCnt			maximum retry count
	 *								1: no retry
	 * @return	port-map
	 *			null if error
	 */
	public PortMap makePortMapping(Object owner, String szProtocol, int portListen, int nTryCnt) {
		try {
			if (this.iaClientPrivate == null) {
				return null;
			}

			AddrPort apInternal = new AddrPort(this.iaClientPrivate, portListen);

			return makePortMapping(owner, szProtocol, portListen, nTryCnt, apInternal, 0);
		}
		catch (Exception e) {}

		return null;
	}

	/**
	 * make port-map for specified protocol
	 *
	 * @param	owner			port-mappping owner
	 * @param	szProtocol		protocol to use
	 * @param	portListen		listen TCP/UDP port
	 * @param	bNoRetry		port number retry option
	 *								false: retry different port numbers
	 *								true:  no retry
	 * @param	apInternal		port-map internal address
	 * @return	port-map
	 *			null if error
	 */
	public PortMap makePortMapping(Object owner, String szProtocol, int portListen, boolean bNoRetry, AddrPort apInternal) {

		int nTryCnt = bNoRetry ? 1 : this.nMaxRetryPortMapping;
		return this.makePortMapping(owner, szProtocol, portListen, nTryCnt, apInternal, 0);
	}

	/**
	 * make port-map for specified protocol
	 *
	 * @param	owner			port-mappping owner
	 * @param	szProtocol		protocol to use
	 * @param	portListen		listen TCP/UDP port
	 * @param	nTryCnt			maximum retry count
	 *								1: no retry
	 * @param	apInternal		port-map internal address
	 * @param	duration		port-mapping lifetime
	 *								0: static (depend on router)
	 *								otherwise: seconds
	 * @return	port-map
	 *			null if error
	 */
	public PortMap makePortMapping(Object owner, String szProtocol, int portListen, int nTryCnt, AddrPort apInternal, int duration) {

		try {
			String nameAp = ProductInfo.getProductName();

			int port = portListen;
			for (; nTryCnt > 0; --nTryCnt) {
				// Same wrap as the UDP/TCP variant: past 65535 the search restarts at 1.
				if (port > 65535) port = 1;
	
				ControlResult result = this.upnpClient.execAddPortMapping(szProtocol, port, apInternal, nameAp, duration);
				// No answer from the router aborts the whole search; a refused port only moves on
				// to the next one.
				if (result == null) return null;
				if (result.isSucceed()) {
					if (this.tablePortMapping == null) {
						this.tablePortMapping = new PortMapTable();
					}

					PortMap portmap = new PortMap(owner, szProtocol, port, apInternal);
					tablePortMapping.add(portmap);
					return portmap;
				}
	
				// Each try moves one port up, so tries are consecutive external ports.
				++port;
			}
		}
		catch (Exception e) {}

	
		return null;
	}


	/**
	 * make couple port-map for specified protocol
	 *
	 * maps external ports port and port + 1 to the internal ports
	 * apInternal.port and apInternal.port + 1.
	 *
	 * @param	owner			port-mappping owner
	 * @param	szProtocol		protocol to use
	 * @param	portListen		listen TCP/UDP port
	 * @param	nTryCnt			maximum retry count
	 *								1: no retry
	 * @param	apInternal		port-map internal address
	 * @return	first port-map of the couple
	 *			null if error
	 */
	public PortMap makeCouplePortMapping(Object owner, String szProtocol, int portListen, int nTryCnt, AddrPort apInternal) {

		try {
			// The second internal port is apInternal.port + 1 on the same address, matching the
			// external port + 1.
			AddrPort apInternal2 = new AddrPort(apInternal.szAddr, apInternal.port + 1);
			String nameAp = ProductInfo.getProductName();

			int port = portListen;
			for (; nTryCnt > 0; --nTryCnt) {
				// The pair needs port + 1 to be at most 65535, so the wrap happens past 65534 and
				// restarts at 2; starting at 65533, the tries are 65533/65534, then 2/3.
				if (port > 65534) port = 2;
	
				ControlResult result = this.upnpClient.execAddPortMapping(szProtocol, port, apInternal, nameAp, 0);
				if (result == null) return null;
				if (result.isSucceed()) {
					// The second mapping is only tried after the first succeeded; any failure of
					// it undoes the first.
					ControlResult result2 = this.upnpClient.execAddPortMapping(szProtocol, port + 1, apInternal2, nameAp, 0);
					if (result2 == null) {
						this.upnpClient.execDeletePortMapping(szProtocol, port);
						return null;
					}
					if (result2.isSucceed()) {
						if (this.tablePortMapping == null) {
							this.tablePortMapping = new PortMapTable();
						}

						PortMap portmap = new PortMap(owner, szProtocol, port, apInternal);
						PortMap portmap2 = new PortMap(owner, szProtocol, port + 1, apInternal2);
						// Each half of the couple points at the other, so a holder of either map
						// can reach its partner.
						portmap.pair = portmap2;
						portmap2.pair = portmap;
						tablePortMapping.add(portmap);
						tablePortMapping.add(portmap2);

						return portmap;
					}
					else {
						this.upnpClient.execDeletePortMapping(szProtocol, port);
					}
				}
	
				// Steps by two so a new couple never overlaps the pair just tried.
				port += 2;
			}
		}
		catch (Exception e) {}


		return null;
	}


	/**
	 * delete port-map
	 * @param	portmap		port-mapping info
	 * @return	true:  succeeded
	 *			false: failed or already deleted
	 */
	public boolean deletePortMapping(PortMap portmap) {
		// Deletes only the protocol recorded in portmap, not the other protocol at the same port,
		// and not its pair.
		return this.deletePortMapping(portmap.protocol, portmap.portEx);
	}

	/**
	 * delete port-map
	 *
	 * this method deletes both UDP and TCP port-mappings of the external port.
	 *
	 * @param	portEx		port-mapped external port number
	 * @return	true:  the router answered both requests
	 *			false: failed
	 */
	public boolean deletePortMapping(int portEx) {
		try {
			// Table entries for both protocols are removed before asking the router, so they are
			// gone even if the router calls fail.
			if (this.tablePortMapping != null) {
				this.tablePortMapping.delete("UDP", portEx);
				this.tablePortMapping.delete("TCP", portEx);
			}

			ControlResult resultUdp = this.upnpClient.execDeletePortMapping("UDP", portEx);
			ControlResult resultTcp = this.upnpClient.execDeletePortMapping("TCP", portEx);

			// Only checks that the router answered both requests, not whether either deletion
			// succeeded.
			if (resultUdp != null && resultTcp != null) {
				return true;
			}
		}
		catch (Exception e) {}

		return false;
	}

	/**
	 * delete port-map
	 * @param	szProtocol	protocol to use
	 * @param	portEx		port-mapped external port number
	 * @return	true:  succeeded
	 *			false: failed or already deleted
	 */
	public boolean deletePortMapping(String szProtocol, int portEx) {
		try {
			// The table entry is removed first, so a false return still leaves the table without
			// it.
			if (this.tablePortMapping != null) {
				this.tablePortMapping.delete(szProtocol, portEx);
			}

			ControlResult result = this.upnpClient.execDeletePortMapping(szProtocol, portEx);
			// Succeeds only when the router answered and accepted the deletion.
			if (result != null && result.isSucceed()) {
				return true;
			}
		}
		catch (Exception e) {}

		return false;
	}


	/**
	 * delete all port-maps owned by owner
	 *
	 * when caching is enabled and the cache is not full,
	 * the port-maps are only marked for reuse.
	 *
	 * @param	owner		port-mapping owner
	 */
	public void deletePortMapping(Object owner) {

		if (this.tablePortMapping != null) {

			// While caching is on and the cache has room, the owner's maps stay on the router and
			// are only marked for reuse; nothing is deleted here.
			if (this.bCacheMapping && tablePortMapping.cntCache < PortMapTable.sizeCache) {
				this.tablePortMapping.setcache(owner);
				return;
			}

			synchronized (this.tablePortMapping) {
				// Walks from the end of the table because entries can be deleted during the walk.
				for (int i = this.tablePortMapping.size() - 1; i >= 0; --i) {
					PortMap portmap = this.tablePortMapping.get(i);
					if (portmap != null && portmap.owner == owner) {
						this.deletePortMapping(portmap.protocol, portmap.portEx);
					}
				}
			}
		}
	}


	/**
	 * delete port-maps owned by owner whose internal port is outside the range
	 *
	 * @param	owner		port-mapping owner
	 * @param	portMin		port range: minimum
	 * @param	portMax		port range: maximum
	 */
	public void deletePortMapping(Object owner, int portMin, int portMax) {

		if (this.tablePortMapping != null) {
			synchronized (this.tablePortMapping) {
				for (int i = this.tablePortMapping.size() - 1; i >= 0; --i) {
					PortMap portmap = this.tablePortMapping.get(i);
					if (portmap != null && portmap.owner == owner) {
						// Only maps whose internal port lies outside portMin..portMax are deleted;
						// both bounds count as inside.
						if (portmap.apInternal.port < portMin || portmap.apInternal.port > portMax) {
							this.deletePortMapping(portmap.protocol, portmap.portEx);
						}
					}
				}
			}
		}
	}


	/**
	 * delete all port-maps
	 *
	 */
	public void deleteAllPortMapping() {

		if (this.tablePortMapping != null) {
			synchronized (this.tablePortMapping) {
				boolean bErrorDetected = false;
				for (int i = this.tablePortMapping.size() - 1; i >= 0; --i) {
					PortMap portmap = this.tablePortMapping.get(i);
					if (portmap != null) {
						// The entry leaves the table even when the router request below is skipped
						// or fails, so the table always ends up empty.
						this.tablePortMapping.remove(i);

						// no more router requests once the router failed to answer
						if (bErrorDetected) continue;

						// delete
						try {
							ControlResult result = this.upnpClient.execDeletePortMapping(portmap.protocol, portmap.portEx);
							// A null result means the router stopped answering; the remaining
							// entries are then dropped from the table without further requests.
							// Exceptions do not set this flag.
							if (result == null) {
								bErrorDetected = true;
							}
						}
						catch (Exception e2) {}
					}
				}
			}
		}
	}


	/**
	 * get internal address by protocol and external port number
	 * @param	szProtocol		protocol to use
	 *							(accept case-insensitive)
	 * @param	portEx			port-map external port number
	 */
	public AddrPort getPortMapEntry(String szProtocol, int portEx) {
		try {
			ResultGetSpecificPortMappingEntry result = this.upnpClient.execGetSpecificPortMappingEntry(szProtocol.toUpperCase(), portEx);

			if (result != null && result.szClientInternal != null) {
				return new AddrPort(result.szClientInternal, result.portInternal);
			}
		}
		catch (Exception e) {}

		return null;
	}


	/**
	 * get internal address by protocol and external port number
	 * @param	szProtocol		protocol to use
	 *							(accept case-insensitive)
	 * @param	portEx			port-map external port number
	 * @param	result			receives the port-mapping entry
	 */
	public AddrPort getPortMapEntry(String szProtocol, int portEx, ResultGetSpecificPortMappingEntry result) {
		try {
			// The caller's result object is filled in place; a null result makes the call throw,
			// which is caught and gives null.
			result.set(this.upnpClient.execGetSpecificPortMappingEntry(szProtocol.toUpperCase(), portEx));

			if (result != null && result.szClientInternal != null) {
				return new AddrPort(result.szClientInternal, result.portInternal);
			}
		}
		catch (Exception e) {}

		return null;
	}


	/**
	 * delete reuse-marked port-maps from the table and on the router
	 */
	public void deleteCachedPortMapping() {

		if (this.tablePortMapping != null) {
			synchronized (this.tablePortMapping) {

				// Walks from the end because remove(i) shifts later entries down.
				for (int i = this.tablePortMapping.size() - 1; i >= 0; --i) {
					PortMap portmap = this.tablePortMapping.get(i);

					if (portmap != null && portmap.bCached) {
						// Only maps marked for reuse are removed, from both the table and the
						// router; router failures are ignored.
						this.tablePortMapping.remove(i);
						try {
							this.upnpClient.execDeletePortMapping(portmap.protocol, portmap.portEx);
						}
						catch (Exception e2) {}
					}
				}
			}
		}

	}


	/**
	 * re-alloc reuse-marked port-map to new owner
	 *
	 * @param	owner		new owner
	 * @return	new portMap owned by owner
	 */
	public PortMap reallocCachedPort(Object owner) {
		// Without any mapping made so far there is no table and no cached map to hand out.
		if (this.tablePortMapping != null) {
			return this.tablePortMapping.reallocCachedPort(owner);
		}
		else {
			return null;
		}
	}


	/**
	 * re-alloc reuse-marked port-map to new owner
	 *
	 * @param	owner		new owner
	 * @param	ipTo		target IP address
	 * @param	portTo		target port number
	 * @return	new portMap owned by owner
	 */
	public PortMap reallocCachedPort(Object owner, InetAddress ipTo, int portTo) {
		if (this.tablePortMapping != null) {
			return this.tablePortMapping.reallocCachedPort(owner, ipTo, portTo);
		}
		else {
			return null;
		}
	}



	/**
	 * get list of port-mapping
	 * @return	list of port-mapping
	 */
	public ArrayList getPortMappingList() {
		ArrayList list = new ArrayList();
		try {
			ResultGetGenericPortMappingEntry resultPrev = null;
			// Indices run from 0 up to 65535 at most; an exception ends the walk and returns the
			// entries read so far.
			for (int i = 0; i < 65536; ++i) {
				ResultGetGenericPortMappingEntry result = this.upnpClient.execGetGenericPortMappingEntry(i);
				// The first index with no entry, or with no internal client, ends the list.
				if (result == null || result.szClientInternal == null) break;

				// some routers may reply same info as previous
				if (resultPrev != null && resultPrev.portExternal == result.portExternal && resultPrev.szProtocol.equals(result.szProtocol)) {
					break;
				}
				resultPrev = result;
				list.add(result);
			}
		}
		catch (Exception e) {}

		return list;
	}


	/**
	 * get list of port-mapping
	 * @return	list of port-mapping, one line per entry
	 */
	public String getPortMappingListString() {

		ArrayList list = this.getPortMappingList();
		int size = list.size();
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < size; ++i) {
			ResultGetGenericPortMappingEntry resultPrev = (ResultGetGenericPortMappingEntry)list.get(i);
			buf.append(resultPrev.szProtocol);
			buf.append(' ');
			buf.append(resultPrev.portExternal);
			buf.append("  -->  ");
			buf.append(resultPrev.szClientInternal);
			buf.append(':');
			buf.append(resultPrev.portInternal);
			buf.append("  \"");
			buf.append(resultPrev.szDescription);
			buf.append("\" (");
			buf.append(resultPrev.lenDuration);
			buf.append(')');
			buf.append('\n');
		}

		return buf.toString();
	}


	/**
	 * delete port-mapping by list
	 *
	 * this method may delete what we didn't make.
	 * you can use this method for cleaning-up if necessity.
	 */
	public void deletePortMappingByList() {
		try {
			ResultGetGenericPortMappingEntry resultPrev = null;
			for (int i = 0; i < 65536; ++i) {
				ResultGetGenericPortMappingEntry result = this.upnpClient.execGetGenericPortMappingEntry(i);
				// Unlike getPortMappingList, an entry without an internal client does not end the
				// walk here.
				if (result == null) break;

				// some routers may reply same info as previous
				if (resultPrev != null && resultPrev.portExternal == result.portExternal && resultPrev.szProtocol.equals(result.szProtocol)) {
					break;
				}
				resultPrev = result;

				// Deletes every listed mapping, including ones made by other hosts or programs.
				ControlResult resultDel = this.upnpClient.execDeletePortMapping(result.szProtocol, result.portExternal);
				// After a deletion the later entries move down one index, so the same index is read again.
				if (resultDel != null && resultDel.isSucceed()) --i;
			}
		}
		catch (Exception e) {}

		return;
	}



	
}
