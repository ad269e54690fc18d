/*
 * Shows the domain list page and handles its delete and on/off save actions. Domains are stored in
 * a properties file as domainN.* keys, read from index 0 upward until a name is missing or empty.
 * exec sends domain administrators and edit or new requests to DomainEdit. Otherwise it runs a
 * delete or save when the sync token check passes, then reads the file again so the page shows the
 * result.
 */
package com.galvetix.sipadmin.web;

import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.sipadmin.SystemLog;
import com.galvetix.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class Domain extends SipAdminBase {

	public DomainInfo[] info;
	public boolean disp = false;
	public boolean onoff = false;

	public Domain() {
		setCheckScope("sipadmin");
		topic_number = TOPIC_CONFIGURATION_DOMAINS;
	}

	protected boolean exec() throws IOException {
		// A database-open error does not stop the page; the domain list is still read from the
		// properties file.
		if( ( message.length() > 0 ) && ( message.equals( STR_ERROR_DATABASE_OPEN ) == false ) )
		{
			return true;
		}
		if( strCriticalError.length() > 0 )
		{
			message = strCriticalError;
			if( message.equals( STR_ERROR_DATABASE_OPEN ) == false )
			{
				return true;
			}
		}

		// When getLoginDomain returns a domain, the user is sent to DomainEdit instead of the
		// list.
		if (getLoginDomain() != null) { // domain administrator
			go("sipadmin.web.DomainEdit");
			return false;
		}

		String operation = getParam("operation", "");
		if ("edit".equals(operation) || "new".equals(operation)) {
			go("sipadmin.web.DomainEdit");
			return false;
		} else if ("delete".equals(operation)) {
			// Delete and save run only when checkSyncToken passes; otherwise the list is shown
			// unchanged.
			if (checkSyncToken()) {
				deleteDomain(getParam("domain", ""));
			}
		} else if ("save".equals(operation)) {
			if (checkSyncToken()) {
				writeOnOff();
			}
		}

		readDomain();
		disp = true;
		return disp;
	}

	public void deleteDomain(String domain) throws IOException {
		if (domain == null) {
			return;
		}
		domain = domain.trim();
		if (domain.length() == 0) {
			return;
		}

		// A missing file leaves an empty list and nothing to delete.
		Properties properties = faccess.loadPropertiesNullIfNotExist(getDomainPropertiesFileName());
		if (properties == null) {
			info = new DomainInfo[0];
			return;
		}

		int i;

		int indDelete = -1;
		// Scans domain0, domain1 and so on until a name is missing or empty, stopping at the first
		// exact match.
		for (i = 0; true; ++i) {
			String name = properties.getProperty("domain" + i + ".name");
			if (name == null || name.length()==0) {
				break;
			} else if (name.equals(domain)) {
				indDelete = i;
				break;
			}
		}
		if (indDelete < 0) {
			return;
		}

		// copy all entries, dropping the deleted domain and renumbering the ones after it
		Properties newProp = new Properties();
		for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry)it.next();
			String key = (String)entry.getKey();
			// The index is taken from the key's part before the '.', with the domain prefix
			// removed; when that does not parse, toInt gives -1 and the key is copied unchanged.
			// Example: deleting domain1 of three drops the domain1 keys and renames domain2.name
			// to domain1.name.
			int ind = StringUtil.toInt(
					StringUtil.removeHead(StringUtil.getLeft(key, "."), "domain"), -1);
			if (ind < 0) {
				newProp.setProperty(key, (String)entry.getValue());
			} else if (ind == indDelete) {
				// skip the deleted domain
			} else if (ind < indDelete) {
				newProp.setProperty(key, (String)entry.getValue());
			} else {
				key = "domain" + (ind - 1) + "." +
						StringUtil.getRight(key, ".");
				newProp.setProperty(key, (String)entry.getValue());
			}
		}

		
		faccess.saveProperties( getDomainPropertiesFileName(), newProp, "" );


		// The running server is updated too, but only while it is active.
		if (isServerActive()) {
			mergeRunningPropertiesAndDomainAndUpdate();
		}
	
		SystemLog.out.info(SystemLog.SETTINGS_CHANGED + " (Domain) - " + getLogString());
	}

	public void readDomain() throws IOException {

		Properties properties = faccess.loadPropertiesNullIfNotExist(getDomainPropertiesFileName());
		if (properties == null) {
			info = new DomainInfo[0];
			return;
		}
		ArrayList vecinfo = new ArrayList();
		for (int i = 0; true; ++i) {
			String name = properties.getProperty("domain" + i + ".name");
			if (name == null || name.length()==0) {
				break;
			}
			DomainInfo dominfo = new DomainInfo();
			// Defaults from DomainEdit fill the fields the file leaves unset.
			DomainEdit.defaultValue(dominfo);

			dominfo.name = name;
			dominfo.password = properties.getProperty("domain" + i + ".password");
			dominfo.realm = properties.getProperty("domain" + i + ".realm");

			dominfo.register = properties.getProperty("domain" + i + ".register", dominfo.register);
			dominfo.register_authuser = properties.getProperty("domain" + i + ".register_authuser", dominfo.register_authuser);
			dominfo.invite = properties.getProperty("domain" + i + ".invite", dominfo.invite);
			dominfo.invite_authuser = properties.getProperty("domain" + i + ".invite_authuser", dominfo.invite_authuser);
			dominfo.disabled = StringUtil.toBoolean(properties.getProperty("domain" + i + ".disabled", "false"),false);

			vecinfo.add(dominfo);
		}
		info = new DomainInfo[vecinfo.size()];
		vecinfo.toArray(info);

		// onoff is a file-wide flag, read as false when missing.
		onoff = StringUtil.toBoolean(properties.getProperty("onoff", "false"),false);
	}

	public void writeOnOff()throws IOException{
		// Stores true only when the form's onoff parameter is exactly on; an absent parameter
		// stores false.
		faccess.saveProperty( getDomainPropertiesFileName(), "onoff",  
				String.valueOf("on".equals(getParam("onoff", "false"))),"" );
		SystemLog.out.info(SystemLog.SETTINGS_CHANGED + " (Domain) - " + getLogString());
	}
}
