/*
 * Replaces the dial plan rule file with an uploaded file. The current rule file is renamed to a
 * backup name not yet in use, then the upload is renamed into its place. initDialPlan runs only
 * after both renames succeed, and a failed second rename puts the backup back. Once a file object
 * was received, the finally block deletes it whatever the outcome.
 */
package com.galvetix.sipadmin.web;

import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.sipadmin.SystemLog;
import com.galvetix.web.FileData;

import java.io.File;
import java.io.IOException;

public class DialPlanImport extends SipAdminBase {
	public static int ERROR_MAX = 21;
	public static String INVALID_FILE = "Import failed. The file was invalid.";
	public static String DELETE_FAILED = "Import failed. Delete failed for file: ";
	public static String RENAME_FAILED = "Import failed. Rename failed for file: ";
	public static String STR_SUCCESS = "Import succeeded.";
	public static String STR_UNKNOWN_ERROR = "Unknown error.";
	public static String STR_COMMENT = "Select a DialPlan Table file (.TBL).";

	public int firsterrorline = 0;
	public int errorcount = 0;
	public int successcount = 0;
	public boolean bSuccess = false;

	public DialPlanImport() {
		setCheckScope("sipadmin");
		topic_number = TOPIC_DIAL_PLAN_IMPORT;
	}

	protected boolean exec() throws IOException {
		if (message.length() > 0) {
			return true;
		}
		if (strCriticalError.length() > 0) {
			message = strCriticalError;
			return true;
		}
		
		FileData fd = getFileDataParam("uploadfile", null);
		// With no uploaded file, the page renders with no message set.
		if (fd == null) {
			return true;
		}

		File file = fd.getFile();
		
		try {

			if (file == null || !file.isFile() || file.length() == 0) {
				message = INVALID_FILE;
				return true;
			}

			// find a backup file name that is not yet used
			String strOldFileName = getRuleFileName() + ".bak";
			File backupFile = new File(strOldFileName);
			for (int i = 1; backupFile.exists(); i++) {
				strOldFileName = getRuleFileName() + '[' + i + ']' + ".bak";
				backupFile = new File(strOldFileName);
			}
	
			File oldFile = new File(getRuleFileName());
			if (!oldFile.exists()) {
				message = INVALID_FILE;
				return true;
			}

			if (!oldFile.renameTo(backupFile)) {
				message = RENAME_FAILED + getRuleFileName();
				return true;
			}
	
			// If the upload cannot be moved in, the old file is renamed back so the rule file is
			// not left missing.
			if (!file.renameTo(new File(getRuleFileName()))) {
				message = RENAME_FAILED + fd.getFileName();
				backupFile.renameTo(oldFile);
				return true;
			}

			initDialPlan();

			SystemLog.out.info(SystemLog.SETTINGS_CHANGED + " (Dial Plan) - " + getLogString());

			message = "Import was successful.  Old file was backed up to: " + strOldFileName;
			return true;

		} catch (Exception e) {
			// A message already set is kept; only when none is set is the exception logged and
			// shown.
			if(message==null || message.length()==0){
				Dump.out.error("", e);
				message = STR_UNKNOWN_ERROR + ": " + e.getMessage();
			}
			return true;
		} finally { // always remove the uploaded file
			if (file != null)
				file.delete();
		}
	}

	/**
	 * Strips one pair of surrounding double quotes: "abc" gives abc, while a lone " or an unquoted
	 * string is returned as is.
	 */
	public static String escapeDquote(String str) {
		if (str.length() > 1 && str.charAt(0) == '"' &&
			str.charAt(str.length() - 1) == '"')
			return str.substring(1, str.length() - 1);
		else
			return str;
	}

}
