/*
 * Wraps the actions of a WANIPConnection:1 service as typed Java calls. Each exec method builds an
 * optional map of named string arguments and sends the named action through the inherited
 * ctrlpoint's doControl. It then copies the reply's rescode and errorcode into a new result object
 * and fills any extra fields from named reply values. A null reply gives a null return, while
 * missing or unparseable values leave the result object's field defaults. Strings are trimmed,
 * flags are true only for exactly "1" after trimming, and numbers are parsed as received.
 */
package com.galvetix.net.upnp.ctrlpoint.igd;

import com.galvetix.net.AddrPort;
import com.galvetix.net.soap.SoapResult;
import com.galvetix.net.upnp.ctrlpoint.ControlPointImpl;
import com.galvetix.net.upnp.ctrlpoint.ControlResult;

import java.net.InetAddress;
import java.util.HashMap;

public class WANIPConnectionCp extends ControlPointImpl {
	
	/**
	 * Handed to the ControlPointImpl constructor by the constructor below.
	 */
	public static final String SERVICE_TYPE = "WANIPConnection:1";
	
	public WANIPConnectionCp() {
		super(SERVICE_TYPE);
	}

	/**
	 * Takes no arguments. The two returned strings are trimmed, and either one stays null when the
	 * reply omits it.
	 */
	public ResultGetConnectionTypeInfo execGetConnectionTypeInfo() throws Exception {
		SoapResult result = ctrlpoint.doControl("GetConnectionTypeInfo");
		if (result != null) {
			ResultGetConnectionTypeInfo ret = new ResultGetConnectionTypeInfo();
			ret.rescode = result.rescode;
			ret.errorcode = result.errorcode;
			String str;
			if ((str=result.getValue("NewConnectionType")) != null) {
				ret.szConnectionType = str.trim();
			}
			if ((str=result.getValue("NewPossibleConnectionTypes")) != null) {
				ret.szPossibleConnectionTypes = str.trim();
			}
			return ret;
		}
		return null;
	}

	/**
	 * NewUptime is parsed without trimming, so a missing value, one padded with spaces, or
	 * non-numeric text leaves lenUptime at -1.
	 */
	public ResultGetStatusInfo execGetStatusInfo() throws Exception {
		SoapResult result = ctrlpoint.doControl("GetStatusInfo");
		if (result != null) {
			ResultGetStatusInfo ret = new ResultGetStatusInfo();
			ret.rescode = result.rescode;
			ret.errorcode = result.errorcode;
			String str;
			if ((str=result.getValue("NewConnectionStatus")) != null) {
				ret.szConnectionStatus = str.trim();
			}
			if ((str=result.getValue("NewLastConnectionError")) != null) {
				ret.szLastConnectionError = str.trim();
			}
			if ((str=result.getValue("NewUptime")) != null) {
				try {
					ret.lenUptime = Long.parseLong(str);
				}catch (Exception ex) {
				}
			}
			return ret;
		}
		return null;
	}

	/**
	 * Each flag keeps its default of true when the reply lacks it. When present, only "1" after
	 * trimming gives true, so "0" or any other text gives false.
	 */
	public ResultGetNATRSIPStatus execGetNATRSIPStatus() throws Exception {
		SoapResult result = ctrlpoint.doControl("GetNATRSIPStatus");
		if (result != null) {
			ResultGetNATRSIPStatus ret = new ResultGetNATRSIPStatus();
			ret.rescode = result.rescode;
			ret.errorcode = result.errorcode;
			String str;
			if ((str=result.getValue("NewRSIPAvailable")) != null) {
				ret.bRSIPAvailable = (str.trim().equals("1"));
			}
			if ((str=result.getValue("NewNATEnabled")) != null) {
				ret.bNATEnabled = (str.trim().equals("1"));
			}
			return ret;
		}
		return null;
	}

	/**
	 * Looks up one mapping by protocol and external port. NewRemoteHost is put with a null value,
	 * as in the add and delete calls.
	 */
	public ResultGetSpecificPortMappingEntry execGetSpecificPortMappingEntry(
					String szProtocol, int portExternal) throws Exception {
		HashMap<String,String> argset = new HashMap<String,String>();
		argset.put("NewRemoteHost", null);
		argset.put("NewExternalPort", Integer.toString(portExternal));
		argset.put("NewProtocol", szProtocol);
		SoapResult result = ctrlpoint.doControl("GetSpecificPortMappingEntry", argset);
		if (result != null) {
			ResultGetSpecificPortMappingEntry ret = new ResultGetSpecificPortMappingEntry();
			ret.rescode = result.rescode;
			ret.errorcode = result.errorcode;
			String str;
			if ((str=result.getValue("NewInternalPort")) != null) {
				try {
					// Parsed untrimmed. On failure portInternal stays 0, the same as when the
					// value is absent, so 0 does not tell a missing port from a bad one.
					ret.portInternal = Integer.parseInt(str);
				}catch (Exception ex) {
				}
			}
			if ((str=result.getValue("NewInternalClient")) != null) {
				ret.szClientInternal = str.trim();
			}
			if ((str=result.getValue("NewEnabled")) != null) {
				ret.bEnabled = (str.trim().equals("1"));
			}
			if ((str=result.getValue("NewPortMappingDescription")) != null) {
				ret.szDescription = str.trim();
			}
			// The lease stays -1 when the value is absent or fails to parse.
			if ((str=result.getValue("NewLeaseDuration")) != null) {
				try {
					ret.lenDuration = Long.parseLong(str);
				}catch (Exception ex) {
				}
			}
			return ret;
		}
		return null;
	}

	/**
	 * Splits the AddrPort into its address and port and delegates, so all argument building
	 * happens in the other overload.
	 */
	public ControlResult execAddPortMapping(String szProtocol, int portExternal,
				AddrPort clientInternal, String szDescription, int sessionTimeout)
				throws Exception {
		return execAddPortMapping(szProtocol, portExternal,
					clientInternal.getInetAddr(), clientInternal.port,
					szDescription, sessionTimeout);
	}

	/**
	 * Requests a mapping from the external port and protocol to the internal address and port. The
	 * reply carries only rescode and errorcode, so a plain ControlResult is returned.
	 */
	public ControlResult execAddPortMapping(String szProtocol, int portExternal,
				InetAddress addrClientInternal, int portClientInternal,
				String szDescription, int sessionTimeout) throws Exception {
		// A negative timeout is sent as 0: for example, -30 goes out as "0" while 3600 goes out as
		// "3600".
		if (sessionTimeout < 0) {
			sessionTimeout = 0;
		}
		HashMap<String,String> argset = new HashMap<String,String>();
		argset.put("NewRemoteHost", null);  // field "NewRemoteHost" may be null
		argset.put("NewExternalPort", Integer.toString(portExternal));
		argset.put("NewProtocol", szProtocol);
		argset.put("NewInternalPort", Integer.toString(portClientInternal));
		argset.put("NewInternalClient", addrClientInternal.getHostAddress());
		argset.put("NewEnabled", "1");  //always enable;
		argset.put("NewPortMappingDescription", szDescription);
		argset.put("NewLeaseDuration", Integer.toString(sessionTimeout));
		SoapResult result = ctrlpoint.doControl("AddPortMapping", argset);
		if (result != null) {
			ControlResult ret = new ControlResult();
			ret.rescode = result.rescode;
			ret.errorcode = result.errorcode;
			return ret;
		}
		return null;
	}

	/**
	 * Removes the mapping keyed by protocol and external port, the same key that
	 * execGetSpecificPortMappingEntry looks up.
	 */
	public ControlResult execDeletePortMapping(String szProtocol, int portExternal)
				throws Exception {
		HashMap<String,String> argset = new HashMap<String,String>();
		argset.put("NewRemoteHost", null);  // field "NewRemoteHost" may be null
		argset.put("NewExternalPort", Integer.toString(portExternal));
		argset.put("NewProtocol", szProtocol);
		SoapResult result = ctrlpoint.doControl("DeletePortMapping", argset);
		if (result != null) {
			ControlResult ret = new ControlResult();
			ret.rescode = result.rescode;
			ret.errorcode = result.errorcode;
			return ret;
		}
		return null;
	}

	public ResultGetExternalIPAddress execGetExternalIPAddress() throws Exception {
		SoapResult result = ctrlpoint.doControl("GetExternalIPAddress");
		if (result != null) {
			ResultGetExternalIPAddress ret = new ResultGetExternalIPAddress();
			ret.rescode = result.rescode;
			ret.errorcode = result.errorcode;
			String str;
			if ((str=result.getValue("NewExternalIPAddress")) != null) {
				ret.szExternalIPAddress = str.trim();
			}
			return ret;
		}
		return null;
	}

	/**
	 * RequestConnection, RequestTermination and ForceTermination all take no arguments and return
	 * only the status codes.
	 */
	public ControlResult execRequestConnection() throws Exception {
		SoapResult result = ctrlpoint.doControl("RequestConnection");
		if (result != null) {
			ControlResult ret = new ControlResult();
			ret.rescode = result.rescode;
			ret.errorcode = result.errorcode;
			return ret;
		}
		return null;
	}

	public ControlResult execRequestTermination() throws Exception {
		SoapResult result = ctrlpoint.doControl("RequestTermination");
		if (result != null) {
			ControlResult ret = new ControlResult();
			ret.rescode = result.rescode;
			ret.errorcode = result.errorcode;
			return ret;
		}
		return null;
	}

	public ControlResult execForceTermination() throws Exception {
		SoapResult result = ctrlpoint.doControl("ForceTermination");
		if (result != null) {
			ControlResult ret = new ControlResult();
			ret.rescode = result.rescode;
			ret.errorcode = result.errorcode;
			return ret;
		}
		return null;
	}

	/**
	 * Parsed as an int without trimming, so lenAutoDisconnectTime stays -1 when the value is
	 * missing or is not a plain integer.
	 */
	public ResultGetAutoDisconnectTime execGetAutoDisconnectTime() throws Exception {
		SoapResult result = ctrlpoint.doControl("GetAutoDisconnectTime");
		if (result != null) {
			ResultGetAutoDisconnectTime ret = new ResultGetAutoDisconnectTime();
			ret.rescode = result.rescode;
			ret.errorcode = result.errorcode;
			String str;
			if ((str=result.getValue("NewAutoDisconnectTime")) != null) {
				try {
					ret.lenAutoDisconnectTime = Integer.parseInt(str);
				}catch (Exception ex) {
				}
			}
			return ret;
		}
		return null;
	}

	/**
	 * The timeout is sent unchanged, so unlike in execAddPortMapping a negative value is not
	 * clamped.
	 */
	public ControlResult execSetAutoDisconnectTime(int timeout) throws Exception {
		HashMap<String,String> argset = new HashMap<String,String>();
		argset.put("NewAutoDisconnectTime", Integer.toString(timeout));
		SoapResult result = ctrlpoint.doControl("SetAutoDisconnectTime", argset);
		if (result != null) {
			ControlResult ret = new ControlResult();
			ret.rescode = result.rescode;
			ret.errorcode = result.errorcode;
			return ret;
		}
		return null;
	}

	/**
	 * Reads one mapping by its position, sent as NewPortMappingIndex. Unlike the specific lookup,
	 * every field, including remote host, external port and protocol, comes from the reply.
	 */
	public ResultGetGenericPortMappingEntry execGetGenericPortMappingEntry(int index)
					throws Exception {
		HashMap<String,String> argset = new HashMap<String,String>();
		argset.put("NewPortMappingIndex", Integer.toString(index));
		SoapResult result = ctrlpoint.doControl("GetGenericPortMappingEntry", argset);
		if (result != null) {
			ResultGetGenericPortMappingEntry ret = new ResultGetGenericPortMappingEntry();
			ret.rescode = result.rescode;
			ret.errorcode = result.errorcode;
			String str;
			if ((str=result.getValue("NewRemoteHost")) != null) {
				ret.szRemoteHost = str.trim();
			}
			// Both ports default to 0 and the lease to -1, and each keeps its default when its
			// value is missing or fails to parse. Strings stay null when absent.
			if ((str=result.getValue("NewExternalPort")) != null) {
				try {
					ret.portExternal = Integer.parseInt(str);
				}catch (Exception ex) {
				}
			}
			if ((str=result.getValue("NewProtocol")) != null) {
				ret.szProtocol = str.trim();
			}
			if ((str=result.getValue("NewInternalPort")) != null) {
				try {
					ret.portInternal = Integer.parseInt(str);
				}catch (Exception ex) {
				}
			}
			if ((str=result.getValue("NewInternalClient")) != null) {
				ret.szClientInternal = str.trim();
			}
			if ((str=result.getValue("NewEnabled")) != null) {
				ret.bEnabled = (str.trim().equals("1"));
			}
			if ((str=result.getValue("NewPortMappingDescription")) != null) {
				ret.szDescription = str.trim();
			}
			if ((str=result.getValue("NewLeaseDuration")) != null) {
				try {
					ret.lenDuration = Long.parseLong(str);
				}catch (Exception ex) {
				}
			}
			return ret;
		}
		return null;
	}

}
