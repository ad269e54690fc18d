/*
 * Lets an administrator view or replace the raw text of the user configuration properties file.
 * Without an exprop parameter, exec loads that text into str for the page. With it, the text is
 * stored through a backup-then-rename sequence and then parsed to check its format.
 */
package com.galvetix.sipadmin.web;

import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.util.IOUtil;
import com.galvetix.util.PropertiesFileSafeAccess;
import com.galvetix.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ExConfig extends SipAdminBase
{
//-- instance variables
  public String str = "";
  public static String ENCODE = "UTF8";
  public static String STR_ERROR_FILE_FORMAT = "Format Error.";

//-- methods
  public ExConfig()
  {
    super();
    setCheckScope("sipadmin");
    topic_number = TOPIC_CONFIGURATION_ADVANCED;
  }
  /*
  パラメータ"exprop"がある場合は内容を変更します。
  それ以外の場合は内容を取得します。
  */

  protected boolean exec() throws IOException
  {
	if( message.length() > 0 && !message.equals(STR_ERROR_DATABASE_OPEN) )return true; // display error message
	if( strCriticalError.length() > 0)
	{
		message = strCriticalError;
		if( !message.equals(STR_ERROR_DATABASE_OPEN) )return true;
	}

  File exprop = new File(getUserConfigPropertiesFileName());
	File file_backup = new File(PropertiesFileSafeAccess.backupFileName(getUserConfigPropertiesFileName()));	
  {
  str = getParam("exprop", null);
  if( str == null )
  {// 出力する
    try
    {
  		// If the main file is absent, the backup is read instead, and empty text is used when
  		// neither file exists.
  		str = IOUtil.readStringFromFile(exprop, ENCODE);
    }catch(FileNotFoundException e)
    {
    	try
    	{
    		str = IOUtil.readStringFromFile(file_backup, ENCODE);
    	}catch(FileNotFoundException e2)
    	{
	      str = "";
    	}
    }
    return true;
  }

  // 割込処理中に電源等切断で処理がとまると config.properties が一時的に無い状態になる可能性がある
  file_backup.delete();
  // The new text goes into the backup first. If processing stops between the delete and the
  // rename, the text survives in the backup, which the read path above also accepts.
  IOUtil.writeStringToFile(file_backup, str, ENCODE);
  exprop.delete();
	file_backup.renameTo(exprop);

	// check data
	if( null == Util.loadPropertiesNullIfNotExist(exprop) )
	{
		message = STR_ERROR_FILE_FORMAT;
	}
  return true;
  }

  }
}
