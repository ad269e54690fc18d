/*
 * Handles the product ID entry page for licensing the SIP server. It first reports any problem
 * with an existing license. Unless an activation is in progress, or the request carries "reenter"
 * or "inputid", it sends the user through the login page with "inputid" set so that the next
 * request passes. The "operation" parameter then either stops the server, takes a typed ID, or
 * reuses the current one. A 16-character ID (after dashes are removed) is written as user data and
 * leads on to ServerActivator.
 */
package com.galvetix.sipadmin.web;

import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.util.IOUtil;
import com.galvetix.util.StringUtil;
import com.galvetix.util.project.UpdateUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

public class InputLicense extends SipAdminBase {
	public static String WRONG_LICENSE = "Invalid Product ID.";
	public String reenter = "";
	public String pid = "";

	private String PROBLEM_USERDATA() {
		return "An Error occurred while processing the ID.  Please check the Product ID.";
	}

	/**
	 * During an activation, reads the license text from the uploaded file; otherwise, or if that
	 * fails, it reads work/sv/license.txt, and it returns null if both reads fail.
	 */
	public String getLicenseString() {
		try {
			if (getSessionValue("SIPSERVER^^ACTIVATE") != null) {
				File f = new File(getUploadFileNameWaitForActivating());
				if (f.isFile())
					return UpdateUtil.getText(f, "WEB-INF/work/sv/license.txt");
			}
			return IOUtil.readStringFromFile(new File(workPath()
					+ "/sv/license.txt"), "UTF8");
		} catch (Exception x) {
			try {
				return IOUtil.readStringFromFile(new File(workPath()
						+ "/sv/license.txt"), "UTF8");
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Accepts only a 16-character ID, the same length exec requires after stripping dashes.
	 */
	public String getCurrentPID() {
		String pid = getPID();
		return (pid != null && pid.length() == 16) ? pid : null;
	}

	protected boolean exec() throws IOException {
		if (bPbx) {
			sendError(HttpURLConnection.HTTP_NOT_FOUND);
			return false;
		}
		if (strCriticalError.length() > 0) {
		}

		if (getSessionValue("SIPSERVER^^ACTIVATE") != null)
			this.restoreUserDataAndLicenseFile();

		// These messages only annotate the page; processing continues below.
		if (hasLicense()) {
			if (!isSipServerAllowed()) {
				message = "License is not valid for SIP Server.";
			} else if (isExpired()) {
				message = "Your current license has expired.";
			} else if (!isValid()) {
				message = "Your machine signature does not match your license.";
			}
		}
		reenter = getParam("reenter", "false");
		if (getSessionValue("SIPSERVER^^ACTIVATE") == null && !"true".equals(reenter)
				&& !"true".equals(getParam("inputid", ""))) {
			setParam("inputid", "true");
			go("sipadmin.web.Login");
			return false;
		}
		if (!hasScope("sipadmin") && !"true".equals(getParam("inputid", ""))) {
			setParam("inputid", "true");
			go("sipadmin.web.Login");
			return false;
		}
		if (!"true".equals(reenter) && !"true".equals(getParam("inputid", ""))) {
			setParam("inputid", "true");
			login("^^^^osslicense");
			go("sipadmin.web.Login");
			return false;
		}

		String operation = getParam("operation", "");
		if ("sd_sipserver".equals(operation)) {
			stopServer(false);
			return true;
		} else if ("input".equals(operation)) {
			pid = getParam("pid", null);
		} else if ("keep".equals(operation)) {
			// The isMs path writes user data without a product ID and returns to login rather than
			// going to activation.
			if (isMs()) {
				if (newUserDataFile2()) {
					go("sipadmin.web.Login");
					return false;
				} else {
					message = PROBLEM_USERDATA();
					try {
						Thread.sleep(2000);
					} catch (Exception e) {
					}
					return true;
				}
			} else {
				pid = getCurrentPID();
				if (pid == null) {
					Dump.out
							.error("Error . pid=null could not find pid.");
					sendError(HttpURLConnection.HTTP_INTERNAL_ERROR);
					return false;
				}
			}
		} else {
			pid = "";
			String msg = getParam("message", "");
			if (msg.length() != 0)
				message = msg;
			return true;
		}

		// "AAAA-BBBB-CCCC-DDDD" becomes the 16-character "AAAABBBBCCCCDDDD" and passes the length
		// check.
		pid = StringUtil.removeString(pid, "-");
		if (pid.length() != 16) {
			message = "Wrong product ID";
			return true;
		}
		if (newUserDataFile(pid, false)) {

			go("sipadmin.web.ServerActivator");
			return false;
		} else {
			message = PROBLEM_USERDATA();
			;
			try {
				Thread.sleep(2000);
			} catch (Exception e) {
			}
			return true;
		}
	}
}
