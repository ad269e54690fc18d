/*
 * Imports aliases from an uploaded CSV file, one alias per line in the form Alias,Group ID,Entity.
 * exec reads the overwrite and initdelete checkboxes and optionally removes the existing aliases.
 * It then passes each line to overwrite or nooverwrite, which parse it with toRecord and write it
 * to the alias database. Lines are counted so the final message reports successes, errors and the
 * first failing line number. The uploaded file is deleted when exec finishes, whatever the
 * outcome.
 */
package com.galvetix.sipadmin.web;

import com.galvetix.lite.AryLst;
import com.galvetix.lite.LibCache;
import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.sipadmin.SystemLog;
import com.galvetix.sipadmin.alias.AliasRecord;
import com.galvetix.util.IOUtil;
import com.galvetix.util.StringUtilEx;
import com.galvetix.web.FileData;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class AliasImport extends SipAdminBase {

	public static int ERROR_MAX = 21;
	public static String INVALID_FILE = "Import failed. The file was invalid.";
	public static String STR_SUCCESS = "Import succeeded.";
	public static String STR_UNKNOWN_ERROR = "Unknown error.";

	public boolean overwrite;
	public boolean initdelete;
	public int firsterrorline = 0;
	public int errorcount = 0;
	public int successcount = 0;
	public boolean bSuccess = false;
	private String domain;

	public static String STR_COMMENT = "Select a CSV file. <BR><BR> File format: &nbsp;&nbsp;Alias,[Group ID],Entity";

	public AliasImport() {
		setCheckScope("sipadmin");
		topic_number = TOPIC_ALIAS;
	}

	protected boolean exec() throws IOException {

		if (this.message.length() > 0) {
			return true;
		}
        
        if (this.strCriticalError.length() > 0) {
            this.message = this.strCriticalError;
            return true;
        }

		FileData fd = this.getFileDataParam("uploadfile", null);
		// A checkbox counts as set only when its value is "on"; an absent parameter means false.
		overwrite = (("on".equals(getParam("overwrite", null))));
		initdelete = (("on".equals(getParam("initdelete", null))));
		if (fd == null) {
			// Without an upload, nothing is imported and no message is set.
			return true;
		}

		File file = fd.getFile();
		FileInputStream fis = null;
		DataInputStream in = null;

        // Kept in a field so that toRecord and deleteAll apply the same login domain.
        domain = this.getLoginDomain();
        
		try {
            if (file == null || !file.isFile() || file.length() == 0) {
				this.message = INVALID_FILE;
				return true;
			}

			if (initdelete) {
				// Runs before any line is read, so existing aliases are gone even if every line
				// then fails.
				this.deleteAll();
			}
            
			// open files
			fis = new FileInputStream(file);
			in = new DataInputStream(fis);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String str = null;
            int lineno = 0;
            
			// alias
			if (dbAlias == null) {
				this.message = STR_ERR_DB_ERROR;
				return true;
			}
			
			if(!this.dbAlias.isRunnig()){
				message = STR_ERR_DB_ERROR + " : " + dbAlias.getError();
				return true;
			}

			while (null != (str = reader.readLine())) {
                boolean isOk = true;
				// A plain comma split must give exactly three fields. "a,b," loses its trailing
				// empty field and fails, while "a,,c" passes. A quoted field holding a comma gives
				// more than three fields and fails, and empty lines fail here too.
				if( str.split(",").length!=3){
				  isOk = false;
				}else if (overwrite) {
					isOk = this.overwrite(str);
				} else {
					isOk = this.nooverwrite(str);
				}
                
                // lineno counts every line, so firsterrorline is the 1-based number of the first
                // failing line.
                lineno++;
                if (!isOk) {
                    if (this.errorcount == 0) {
                        this.firsterrorline = lineno;
                    }
                    this.errorcount++;
                }
			}
            
            SystemLog.out.info(SystemLog.SETTINGS_CHANGED + " (Alias) - " + getLogString());

			if(!this.dbAlias.isRunnig()){
				message = STR_ERR_DB_ERROR + " : " + dbAlias.getError();
				return true;
			}
			this.message = STR_SUCCESS + " -- updated "
					+ this.successcount + "; error "
					+ this.errorcount + (this.errorcount > 0 ? (". First error line no. " + this.firsterrorline) : ".");

			return true;

		} catch (Exception e) {
            // A message set before the exception, such as the one from deleteAll, is kept instead
            // of the generic text.
            if (this.message == null || this.message.length() == 0) {
                Dump.out.error("", e);
                this.message = STR_UNKNOWN_ERROR + ": " +  e.getMessage();
            }
			return true;
		} finally {
			// delete the uploaded temporary file
			if (file != null) {
				// Removes the temporary upload even after an error or an early return.
				file.delete();
			}
			IOUtil.close(fis);
			IOUtil.close(in);
		}
	}

	private void deleteAll() throws Exception {
		try {
			// removeAll receives the login domain when there is one, otherwise it is called
			// without arguments.
			if (domain != null) {
				this.dbAlias.removeAll(domain);
			} else {
				this.dbAlias.removeAll();
			}
			if(!this.dbAlias.isRunnig()){
				message = STR_ERR_DB_ERROR + " : " + dbAlias.getError();
			}
		} catch (Exception e) {
			message = STR_ERR_DB_ERROR + " : " + e.getMessage();
			Dump.out.error("", e);
			// Rethrown carrying the message, so exec's catch aborts the import but keeps this
			// text.
			throw new Exception(message);
		}

	}

	/**
	 * Strips one enclosing pair of double quotes, so a value "abc" with its quotes gives abc. A
	 * lone quote character or unquoted text is returned unchanged.
	 */
	public static String escapeDquote(String str) {
		if (str.length()>1 && str.charAt(0) == '\"' && str.charAt(str.length() - 1) == '\"') {
			return str.substring(1, str.length() - 1);
		} else {
			return str;
		}
	}

	/* csv to record */
	public AliasRecord toRecord(String str) {
		// The list comes from a shared cache, which is why the paths below clear it before
		// returning.
		AryLst result = LibCache.getAryLstLCache(0);
		StringUtilEx.separateByCommaAndEscape(result, str);
		int cnt = result.size();
		if (cnt == 0) {
			result.clear();
			return null;
		}

		AliasRecord rc = new AliasRecord();
		rc.alias_name = escapeDquote((String) result.get(0));
        // Same domain rule as the edit page: a bare name gets "@domain", and a name with another
        // domain makes the line fail.
        if (domain == null || rc.alias_name.endsWith("@" + domain)) {
            // do nothing: domain check is not required 
        } else if (rc.alias_name.indexOf('@') >= 0) {
            // domain check is required and domain does not match
            return null;
        } else {
            // domain check is required and domain does not exist
            // add domain to the alias_name
            rc.alias_name += ("@" + domain);
        }
		rc.entity_name = "";
		rc.group_id = "";
		if (rc.alias_name.length() == 0) {
			result.clear();
			return null;		
		}
		// A missing group or entity field stays an empty string.
		if (cnt == 1) {
			result.clear();
			return rc;
		}
		rc.group_id = escapeDquote((String) result.get(1));
		if (cnt == 2) {
			result.clear();
			return rc;
		}
		rc.entity_name = escapeDquote((String) result.get(2));
		result.clear();
		return rc;
	}

	public boolean overwrite(String str) throws Exception {
		if (str.length() == 0) {
			return true;
		}

		AliasRecord rc = this.toRecord(str);
		if (rc == null) {
			return false;
		}

		// Removes the record for this alias and group, then inserts; successcount grows only when
		// the insert succeeds.
		this.dbAlias.remove(rc.alias_name, rc.group_id);

		boolean res = this.dbAlias.append(rc);

		if (res) {
			this.successcount++;
		}

		return res;
	}

	public boolean nooverwrite(String str) throws Exception {
		if (str.length() == 0) {
			return true;
		}

		AliasRecord rc = this.toRecord(str);
		if (rc == null) {
			return false;
		}

		AliasRecord rcAlias;

		// An existing alias, looked up by name only, is left untouched and counts as neither a
		// success nor an error.
		rcAlias = this.dbAlias.lookup(rc.alias_name);

		if (rcAlias != null) {
			return true;
		}

		boolean res = this.dbAlias.append(rc);

		if (res) {
			this.successcount++;
		}

		return res;
	}

}
