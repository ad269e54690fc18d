/*
 * Looks up one UPnP port mapping on the router by protocol and external port. It formats the
 * result as "external-address:port -> internal-client:port", followed by the description in
 * parentheses when one is present.
 */
package com.galvetix.net.sip.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.util.Util;
import com.galvetix.net.upnp.ctrlpoint.igd.ResultGetSpecificPortMappingEntry;

public class portmapentry extends ManagementThread {

	public String pluginMain(String[] params) throws Exception {
		if (params == null || params.length < 2) {
			return "please set specific protocol and port number.";
		}
		// The protocol is upper-cased before the query; the port must parse as an integer, or a
		// usage message is returned instead.
		String szProt = params[0].toUpperCase();
		int port = 0;
		try {
			port = Integer.parseInt(params[1]);
		}
		catch (Exception ex) {
			return "please set specific port number.";
		}
		try {
			if (Util.routerCtrl == null) {
				return "no router ctrl.";
			}
			ResultGetSpecificPortMappingEntry result = Util.routerCtrl.upnpClient.execGetSpecificPortMappingEntry(szProt, port);
			// A null result, a failed call or a missing internal client each give "no entry".
			if ((result == null) || !result.isSucceed() || (result.szClientInternal == null)) {
				return "no entry";
			}
			StringBuilder out = new StringBuilder();
			// A dash is printed when the router's external address is unknown.
			String szExternalIPAddress = Util.routerCtrl.resultExtIPAddr.szExternalIPAddress;
			if (szExternalIPAddress != null) {
				out.append(szExternalIPAddress);
			}
			else {
				out.append('-');
			}
			out.append(':');
			out.append(port);
			out.append(" -> ");
			out.append(result.szClientInternal);
			out.append(':');
			out.append(result.portInternal);
			if (result.szDescription != null) {
				out.append("  (");
				out.append(result.szDescription);
				out.append(')');
			}
			return(out.toString());
		}
		catch (Exception ex) {
		}
		return RESULT_FAILED;
	}
}
