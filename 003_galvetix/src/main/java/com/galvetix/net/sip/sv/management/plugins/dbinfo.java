/*
 * Management command that reports the connection state of the SQL-backed registration store or
 * user directory, chosen by the Param value, and sends the text back as the session response. Any
 * throwable is handed to close().
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.registrar.RegisteredDB;
import com.galvetix.net.sip.sv.registrar.Registrar;
import com.galvetix.net.sip.sv.registrar.plugins.RegisteredSqlDB;
import com.galvetix.net.usrdir.plugins.SqlUserDir;

public class dbinfo extends ManagementThread {

	public void run() {
		RegisteredSqlDB regdb;
		SqlUserDir udir;
		String return_ret;
		log.println("session: processing.", loglevel, 1);
		Throwable thrown = null;
		try {
			SIPpacket packetin = receive();
			// Without the server listener there is nothing to query, so the reply is a failure
			// with an empty second line.
			if (!(listener instanceof SIPsvListener)) {
				return_ret =
					RESULT_FAILED
						+ "\r\n"
						+ ""
						+ "\r\n";
			} else {
				String str_param = packetin.getValue("Param");
				if (str_param == null || str_param.length() <= 0) {
					return_ret =
						RESULT_FAILED
							+ "\r\n"
							+ " No argument userdir|registered"
							+ "\r\n";
				} else {
					// Param is matched as a prefix, so "r", "reg" or "registered" select the
					// registration store and "u" or "user" select the user directory.
					if ("registered".startsWith(str_param)) {
						RegisteredDB regobj = Registrar.getRegisteredDB();
						if (regobj instanceof RegisteredSqlDB) {
							regdb = (RegisteredSqlDB) regobj;
							// The reply reads like Status:Connected;Error:3;Last Error:text, and
							// it ends in a bare ';' when no error text is stored.
							return_ret ="Status:"+(regdb.isRunnig()?"Connected":"Disconnected")+";"+"Error:"+regdb.getErrorCount()+(regdb.getError().length()>0?";Last Error:"+regdb.getError():";");
						} else {
							// Other store types report only that a plugin is in use.
							return_ret = "Status:"+"User Plugin"+";\r\n";
						}
					} else if ("userdir".startsWith(str_param)) {
						if (((SIPsvListener) listener).auth.usrdir instanceof SqlUserDir) {
							udir = (SqlUserDir) ((SIPsvListener) listener).auth.usrdir;
							return_ret = "Status:"+(udir.isRunnig()?"Connected":"Disconnected")+";"+"Error:"+udir.getErrorCount()+(udir.getError().length()>0?";Last Error:"+udir.getError():";");
						} else {
							return_ret = "Status:"+"User Plugin"+";\r\n";
						}
					} else {
						return_ret =
							RESULT_FAILED + "\r\n" + "Unknown argument " + str_param + "\r\n";
					}
				}
			}
			sendResponseSession(packetin, null, return_ret);
		} catch (Throwable e) {
			thrown = e;
		}
		close(thrown);
	}
}
