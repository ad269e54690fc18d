/*
 * Applies uploaded update archives to the SIP server from the admin web page. productUpdate passes
 * an uploaded archive to updateNow, which validates its update.txt and server template properties.
 * updateNow then either installs the archive through UpdateUtil.jarUpdate or, if the archive is
 * newer than the running version, moves it to the temp directory under ACTIVATE_FILENAME so the
 * license must be activated first. exec handles the follow-up steps for that parked file according
 * to the "operation" parameter. Results reach the page through message, type and the public flags.
 * exec must run before productUpdate, because only exec sets canProductUpdate.
 */
package com.galvetix.sipadmin.web;

import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.sipadmin.SocketWrap;
import com.galvetix.sipadmin.SystemLog;
import com.galvetix.util.EasyCryptoUtil;
import com.galvetix.util.StringUtilEx;
import com.galvetix.util.project.UpdateUtil;
import com.galvetix.util.regex.RegexBatch;
import com.galvetix.web.FileData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Properties;

public class Update extends SipAdminBase {
	static public String INVALID_FILE = "Update failed. The file was invalid.";
	static public String NEEDS_ACTIVATE = "To upgrade the software, please activate your license.";
	static public String FILE_UPLOADED = "To complete the update, restart the computer the SIP Server is installed on.";
	static public String SERVER_RUNNING = "Update failed. The SIP Server status is active. <br>Please retry after shutdown of the SIP Server";
	static public String UPDATE_COMPLETED = "SIP Server was successfully updated.";
	static public String PLS_RESTART = "Please restart the computer the SIP Server is installed on.";

	static public String UPDATE_FAILED = "Some files could not be overwritten. Please retry after restarting the computer.",
					STR1 = "Select an update file. <br>You will need to restart the computer after upgrading SIP Server.<br>Note: Downgrading is not recommended. It may cause some fatal errors.";


	/**
	 * Holds the paths jarUpdate could not overwrite; an empty array means success.
	 */
	public String errorfile[] = null;
	public boolean bUploaded = false, bSuccess = false, canProductUpdate = false, bActivate = false;
	public String type = "";
	static public String ACTIVATE_FILENAME = "a.tmp";

	protected boolean exec() throws IOException {
		if (bPbx) {
			sendError(HttpURLConnection.HTTP_FORBIDDEN);
			return false;
		}
		// A message that is already set stops exec early, so that message is shown unchanged.
		if (message.length() > 0) {
			return true;
		}
		if (strCriticalError.length() > 0) {
			message = strCriticalError;
			return true;
		}
		canProductUpdate = true;
		String op = getParam("operation", "");
		if ("sd_sipserver".equals(op)) {
			//shut down the SIP Server
			stopServer(false);
			return true;
		}
		// This session key marks an archive parked for activation; its file is handled according
		// to the requested operation.
		if (getSessionValue("SIPSERVER^^ACTIVATE") != null) {
			File sfile = new File(getUploadFileNameWaitForActivating());
			// If the parked file has disappeared, the flag is cleared and exec falls through to a
			// plain page.
			if (! sfile.isFile()) {
				Dump.out.error("Could not find the file."+getTempDir()+"/"+ACTIVATE_FILENAME+" Does anybody know where it is?");
				removeSessionValue("SIPSERVER^^ACTIVATE");
			}else if ("updatenow".equals(op)) {
				return updateNow(sfile, false);
			}else if ("goactivate".equals(op)) {
				go("sipadmin.web.InputId");
				return false;
			}else if ("cancel".equals(op)) {
				// The backup is restored only when workOnActivate succeeds; the parked file and
				// the flag are dropped either way.
				if (workOnActivate()) {
					restoreUserDataAndLicenseFile();
				}
				sfile.delete();
				removeSessionValue("SIPSERVER^^ACTIVATE");
				go("sipadmin.web.Login");
				return false;
			}else {
				if (!hasLicense() || !isSipServerAllowed() || !isValid() || isExpired() || !isSipServerAllowed()) {
					sfile.delete();
					removeSessionValue("SIPSERVER^^ACTIVATE");
					restoreUserDataAndLicenseFile();
					message = "Error. Failed to activate. Please check your license." ;
					return true;
				}

				// From licensetype 2, the new license must be type 5 or 1, or type 2 with the same
				// product ID as prev_pid. For example, a new type 2 with a different ID fails.
				if (licensetype == 2) {
					short new_ltype = readLicenseType();
					String new_id = SocketWrap.getProductID();
					if (!(new_ltype==5 || new_ltype==1 || (new_ltype==2 && new_id.equals(prev_pid)))) {
						sfile.delete();
						removeSessionValue("SIPSERVER^^ACTIVATE");
						restoreUserDataAndLicenseFile();
						message = "Failed to activate. You can not continue using the evaluation version.";
						return true;
					}
				}
				// On success the new license is kept, its backup is removed, and licensetype is
				// reloaded from it.
				if (checkLicenseAndWarVersion()) {
					type="activated";
					Dump.out.debug("CheckVersion:OK - "+type);
					removeLicenseBackupFile();
					licensetype = readLicenseType();
					return true;
				}
				// When workOnActivate fails, the parked file and the session flag stay in place,
				// so the user can retry.
				if (!workOnActivate()) {
					message = "Another process might conflict the process of activation. Please try again after a few minutes." ;
					type="tryagain";
					return true;
				}

				sfile.delete();
				removeSessionValue("SIPSERVER^^ACTIVATE");
				restoreUserDataAndLicenseFile();
				message = "You might not have a software license for this version. Please check your license. Buy from here!!" ;
				return true;
			}
		}

		return true;
	}



	public Update() {
		setCheckScope("sipadmin");
		topic_number = TOPIC_UPDATE_SOFTWARE;
	}

	public boolean productUpdate() throws IOException {
		if (!canProductUpdate) {
			return true;
		}
		// With no upload under "updatejar", nothing happens and the page renders normally.
		FileData fd = getFileDataParam("updatejar",null);
		if (fd != null) {
			try {
				bUploaded = true;
				return updateNow(fd.getFile(), true);
			}catch(Exception e) {
				message = STR_ERR_UNKNOWN+":"+e.getMessage();
				Dump.out.error("", e);
			}finally {
				// The upload path is deleted on every exit. After a successful renameTo, nothing
				// is left at that path.
				File file = fd.getFile();
				if (file != null) {
					file.delete();
				}
			}
		}
		return true;
	}


	//chkVer: compare the update's version with the running one
	public boolean updateNow(File file, boolean chkVer) throws IOException {
		// chkVer is false when a parked archive is applied after activation, so the version gate
		// is skipped.
		if (file == null) {
			message  = INVALID_FILE;
			return true;
		}
		String spec = UpdateUtil.getText(file, "update.txt");
		if(spec == null) {
			message = INVALID_FILE;
			return true;
		}
		RegexBatch rb = UpdateUtil.toRegexBatch(spec);
		String brkk_msg = UpdateUtil.getMessage(rb);
// for sipServer only
		spec = UpdateUtil.getText(file, "WEB-INF/work/pbx/tmpl/c.properties");
		// An archive that carries the pbx template is rejected; only archives with the sv template
		// pass.
		if(spec != null) {
			message = INVALID_FILE;
			return true;
		}
		spec = UpdateUtil.getText(file, "WEB-INF/work/sv/tmpl/c.properties");
		if(spec == null) {
			message = INVALID_FILE;
			Dump.out.debug("It is pbx file !");
			return true;
		}
		Properties pro = new Properties();
		pro.load(new ByteArrayInputStream(spec.getBytes("UTF8")));
		String pdt = pro.getProperty("PDT");
		if(pdt == null) {
			message = INVALID_FILE;
			Dump.out.debug("It is not the product file !"+pdt);
			return true;
		}else {
			// The decoded PDT value must equal this class's PDT, or the archive is rejected as
			// belonging to another product.
			pdt = EasyCryptoUtil.dec(pdt);
			if (!PDT.equals(pdt)) {
				message = INVALID_FILE;
				Dump.out.debug("It is not the product file !"+pdt);
				return true;
			}
		}
		String ver;
		if (chkVer) {
			ver = pro.getProperty("VER");
			ver = ver == null ? null : EasyCryptoUtil.dec(ver);
			String cver = SocketWrap.getVer();
			// If compareVersionNumber ranks the running version below the update's version, for
			// example "2.3.0" against "2.4.1", the archive is parked and activation is requested
			// instead of installing it.
			if (cver != null && ver != null && StringUtilEx.compareVersionNumber(cver, ver) < 0) {
				// Any earlier parked file is deleted first, so only one parked archive exists at a
				// time.
				File tmp = new File(getTempDir()+"/"+ACTIVATE_FILENAME);
				tmp.delete();
				if (! file.renameTo(tmp)) {
					message = STR_FILE_WRITE_ERROR +"(Temporary File)";
				}else {
					bActivate = true;
					message = NEEDS_ACTIVATE;
					if (brkk_msg != null && brkk_msg.length() > 0) {
						message += "<BR>"+brkk_msg;
					}
				}
				return true;
			}
			if (ver != null && StringUtilEx.compareVersionNumber("2.2.7.4", ver) > 0) {
				message = INVALID_FILE;
				return true;
			}
		}
		// Locking SipAdminBase.class keeps the server-active check and the file overwrite
		// together, against other code that locks the same class.
		synchronized(SipAdminBase.class) {
			if (isServerActive()) {
				message = SERVER_RUNNING;
				return true;
			}
			// When canUpdateSystem is false, no files are written, and the empty errorfile is
			// reported as success.
			if (canUpdateSystem()) {
				errorfile = UpdateUtil.jarUpdate(file, new File(rootPath()), new File(getUpdateTempDir()) , rb);
			}else {
				errorfile = new String[0];
				Dump.out.error("Dummy update .."+file.getAbsolutePath()+"\n"+rootPath()+"\n"+getUpdateTempDir()+"/u");
			}

			if (errorfile.length == 0) {
				bSuccess = true;
				// Setting strCriticalError makes later exec calls on this object show the restart
				// notice instead of handling operations.
				strCriticalError = PLS_RESTART;
				message = strCriticalError;
				SystemLog.out.info(SystemLog.SIPSERVER_UPDATED+" - "+getLogString());
				return true;
			}

			StringBuffer sb = new StringBuffer(1000);
			sb.append(UPDATE_FAILED);
			sb.append("<br>\n");
			int ecount = errorfile.length;
			for (int i = 0;i < errorfile.length; i++) {
				sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
				sb.append(errorfile[i]);
				sb.append("<br>\n");
			}
			message = sb.toString();
		}
		return true;
	}
}
