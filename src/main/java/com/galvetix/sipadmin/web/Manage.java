/*
 * Backs up and restores the SIP server's settings files and database folder from an admin page.
 * exec reads the operation parameter and, while holding updateLock, either stops the server, zips
 * copies of the files for download, or unpacks an uploaded zip and moves its files into the server
 * root. Restore first moves the current files into a temp sv folder, so moveTempToCurrent can put
 * them back if the swap throws. Both operations shut the database server down first and
 * reinitialize it in finally blocks, and the uploaded temp file is deleted on every exit from the
 * main try block.
 */
package com.galvetix.sipadmin.web;

import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.sipadmin.SystemLog;
import com.galvetix.util.ArrayUtil;
import com.galvetix.util.FileUtil;
import com.galvetix.util.HttpUtil;
import com.galvetix.util.StringUtil;
import com.galvetix.util.Zip;
import com.galvetix.web.FileData;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Manage extends SipAdminBase
{
	/**
	 * Content type handed to HttpUtil.downloaded for the backup archive.
	 */
	public static String DL_CONTENTTYPE = "application/octet-stream";
	/**
	 * Class-wide flag shared by every Manage instance; init sets it under the class lock.
	 */
	public static boolean bInit = false;
	public String page = "backup";
	public static String RESTORE_NOTE = "Note: This feature is not available in Evaluation Versions.";

	// backupfiles のうち、リストア時に存在チェックしないもの
	public static int [] noneedtocheckindex = {
	 1
	,2
	};
	/**
	 * Paths relative to the server root, walked in this order by backup, restore and checkFiles;
	 * the positions matter because noneedtocheckindex refers to them, so 1 and 2 are
	 * userconfig.properties and domain.properties.
	 */
	public static final String [] backupfiles =
	{
	"sv.properties"
	,"userconfig.properties"
	,"domain.properties"
	,"etc/dialplan.tbl"
	};


	public Manage()
	{
		setCheckScope ( "sipadmin" );
		topic_number = TOPIC_MANAGE_BACKUP_RESTORE;
	}

	/**
	 * super.init() runs on every call; only the first call across all instances gets past the flag
	 * check, and the block does nothing beyond setting the flag.
	 */
	public void init()
	{
		super.init();

		synchronized( Manage.class )
		{
			if( bInit == true )
			{
				return;
			}
			bInit = true;
		}
	}

	/**
	 * Returns true to render the page, including after errors put into message; the backup branch
	 * returns false once the archive has been handed to HttpUtil.downloaded.
	 */
	protected boolean exec()
	throws IOException
	{
		boolean ans= true;

		if( message.length() > 0 ){
			return true;
		}
		if( strCriticalError.length() > 0 ){
			message = strCriticalError;
			return true;
		}

		try
		{
			page = getParam( "page", "backup" );

			String operation = getParam( "operation", "" );

// update スレッドとのセマフォ
			synchronized( updateLock )
			{
				//=========================================================
				// 終らせる
				//=========================================================

				if ( "sd_sipserver".equals(operation) ){
					// Handled before the isServerActive check, because every other operation is
					// skipped while the server is running.
					stopServer(false);
					return true;
				}

				//=========================================================
				// ServerがActiveかどうか調べる。
				// ServerがActiveなら、何もしない
				//=========================================================
				if( isServerActive() )
				{ return true;	}

				if ( operation.equals("") )
				{ return true; }
				else if ( "restore".equals(operation) )
				{
					//ifEvalVersionの場合実行しない
					if (isEvalVersion()) {
						message = "Restore failed. This feature is not available in Evaluation Versions.";
						return true;
					}

					try{
						// The database is shut down before its files are moved; the outer finally
						// reopens it whether restore succeeds or fails.
						shutdownHsqlServer();

						File currentunzip = new File( getBackupRestoreTempDir() );
						File newunzip = new File( getZipTempDir() );
						// Emptied first so files left from an earlier extraction cannot mix with
						// this upload.
						FileUtil.makeEmptyDir(newunzip);

						FileData fd = getFileDataParam( "uploadfile", null );
						if( fd == null )
						{
							message = "Restore failed. The file was invalid.";
							return true;
						}

						// Every entry is checked before anything is extracted, so a zip with an
						// escaping entry writes no files at all.
						if( !entriesStayInside( fd.getFile(), newunzip ) )
						{
							message = "Restore failed. The file was invalid.";
							return true;
						}

						//zip展開
						Zip.extractAll(fd.getFile(), newunzip);

						//必要なファイルが入っているかチェック
						File verdir = new File(getZipTempDir() + "/sv");
						// The zip must hold a top-level sv folder, which is the layout backup
						// produces by copying into getZipTempDir()/sv and zipping getZipTempDir().
						if( !checkFiles(verdir) )
						{
							FileUtil.deleteDirOrFile(verdir);
							message = "Restore failed. The file was invalid.";
							return true;
						}

						// The current files are moved out before the new ones come in, so each
						// path in the server root holds only one version at a time.
						try
						{
							//一時バックアップ
							moveCurrentToTemp(getBackupRestoreTempDir() + "/sv");

							//新ファイルを移す
							moveTempToCurrent( verdir );

							//ログ出力
							SystemLog.out.info( SystemLog.SETTINGS_CHANGED + " (Restore) - " + getLogString() );
						}catch( Exception e2 ){
							Dump.out.error( "", e2 );

							//エラーが発生した場合、backupファイルをリストアする
							message = "Restore failed. The file was invalid.";
							// Rollback puts the previous files back. If the sv subfolder of
							// currentunzip is not a directory, moveTempToCurrent does nothing.
							moveTempToCurrent( new File( currentunzip, "sv" ) );
						}finally{
							// Both staging folders are removed whether the swap or the rollback
							// ran.
							FileUtil.deleteDirOrFile( currentunzip );
							FileUtil.deleteDirOrFile( verdir );
						}
					}catch( Exception e3 ){
						message = "Restore failed. The file was invalid.";
					}finally{
						// Clearing bInitDb before initDatabase lets the database open again after
						// shutdownHsqlServer.
						bInitDb = false;
						initDatabase();
					}
				}else if( "backup".equals(operation) ){

					try
					{
						shutdownHsqlServer();
						copyCurrentToZipTemp ( getZipTempDir() + "/sv" );

						File tempFile = null;
						try {
							String filename = "sipsv";
							String extension = ".sst";
							// createTempFile adds a unique middle part, giving a name such as
							// sipsv123.sst, so concurrent backups do not share a file.
							tempFile = File.createTempFile( filename, extension, new File(getTempDir()) );
							if( tempFile != null )
							{
								//zip化
								Zip.execute( getZipTempDir(), tempFile.getAbsolutePath() );

								HttpUtil.downloaded( getResponse(), tempFile, tempFile.getName(), DL_CONTENTTYPE );

								// Returning false here still runs both finally blocks: the temp
								// file is deleted, the database reopened and the zip folder
								// emptied.
								return false;
							}
						} finally {
							if (tempFile != null)
								tempFile.delete();
						}
					}finally{
						bInitDb = false;
						initDatabase();

						//empty zip directory
						FileUtil.makeEmptyDir( new File(getZipTempDir()) );
					}
				}
			}
		}finally{
			// The upload is looked up again here, because this cleanup also runs when the restore
			// branch returned early or threw.
			FileData fd = getFileDataParam( "uploadfile", null );
			if( fd != null )
			{
				File tmpfile = fd.getFile();
				if( tmpfile != null )
				{
					tmpfile.delete();
				}
			}
		}

		return ans;
	}

	/**
	 * Clears dir and copies each backupfiles entry plus every entry listed in the server's db
	 * folder into it; entries missing from the server root are skipped.
	 */
	public static void copyCurrentToZipTemp( String dir )
	throws IllegalStateException
	,IOException
	{
		File dirf = new File( dir );
		FileUtil.makeEmptyDir( dirf );

		//		バックアップファイルをコピーする
		String scro = getServerRootDir();
		// Appends a slash only when missing, so "/opt/sv" becomes "/opt/sv/" and the joined paths
		// get exactly one separator.
		if( scro.charAt(scro.length()-1) != '/' )
		{
			scro += '/';
		}
		String newbac = dirf.getAbsolutePath();
		if( newbac.charAt(newbac.length()-1) != '/' )
		{
			newbac += '/';
		}

		for( int i=0; i<backupfiles.length ; ++i )
		{
			String destfile = newbac + backupfiles[i];
			// Creating the folder left of the last slash lets entries with subfolders, such as
			// etc/dialplan.tbl, be copied.
			new File( StringUtil.getLeftLastOf( destfile, "/" ) ).mkdirs();
			FileUtil.copyIfFileExists( scro + backupfiles[i], destfile );
		}

		File db = new File( scro + "db" );
		// list() gives null when there is no db folder, and then no db folder is created in the
		// copy.
		String [] dballfiles = db.list();
		if( dballfiles != null )
		{
			new File( newbac + "db" ).mkdirs();
			for( int i= 0 ; i<dballfiles.length ; i++ )
			{
				FileUtil.copyIfFileExists(
					db.getAbsolutePath()+"/"+dballfiles[i]
				,	newbac+"db"+"/"+dballfiles[i] );
			}
		}
	}

	/**
	 * Empties path, then moves the backupfiles entries and every db entry out of the server root,
	 * leaving those names absent there until moveTempToCurrent moves files back.
	 */
	public static void moveCurrentToTemp( String path )
	throws IllegalStateException
	{
		File dirf = new File( path );
		FileUtil.makeEmptyDir( dirf );

		String scro = getServerRootDir();
		if( scro.charAt(scro.length()-1) != '/' )
		{
			scro += '/';
		}
		String newbac = dirf.getAbsolutePath();
		if( newbac.charAt(newbac.length()-1) != '/' )
		{
			newbac += '/';
		}

		for( int i=0; i<backupfiles.length ; ++i )
		{
			moveFile ( scro+backupfiles[i], newbac+backupfiles[i] );
		}

		File db = new File( scro + "db" );
		String [] dballfiles = db.list();
		if( dballfiles != null )
		{
			for( int i= 0 ; i<dballfiles.length ; i++ )
			{
				moveFile ( db.getAbsolutePath()+"/"+dballfiles[i], newbac+"db/"+dballfiles[i] );
			}
		}
	}

	/**
	 * Reverse of moveCurrentToTemp: moves each backup entry and each db entry from dirf back into
	 * the server root.
	 */
	public static void moveTempToCurrent( File dirf )
	throws IllegalStateException
	{
		if ( !dirf.isDirectory() ){ return; }

//		バックアップファイルを移す
		String scro = getServerRootDir();
		if( scro.charAt(scro.length()-1) != '/' )
		{
			scro += '/';
		}
		String newbac = dirf.getAbsolutePath();
		if( newbac.charAt(newbac.length()-1) != '/' )
		{
			newbac += '/';
		}

		for( int i=0; i<backupfiles.length ; ++i )
		{
			moveFile ( newbac+backupfiles[i], scro+backupfiles[i] );
		}

		File db = new File( newbac + "db" );
		// A staged tree without a db folder leaves the server's db folder as it is.
		if( db.isDirectory() )
		{
			String [] dballfiles = db.list();
			if(dballfiles!=null){
				for( int i= 0 ; i<dballfiles.length ; i++ )
				{
					moveFile ( db.getAbsolutePath()+"/"+dballfiles[i], scro+"db/"+dballfiles[i] );
				}
			}
		}
	}

	/**
	 * Checks every entry name of the zip against dir by canonical path, so ".." parts and links
	 * are resolved before the comparison.
	 */
	private static boolean entriesStayInside( File zip, File dir )
	throws IOException
	{
		String base = dir.getCanonicalPath() + File.separator;
		ZipFile zf = new ZipFile( zip );
		try
		{
			Enumeration en = zf.entries();
			while( en.hasMoreElements() )
			{
				ZipEntry ze = (ZipEntry)en.nextElement();
				String p = new File( dir, ze.getName() ).getCanonicalPath();
				// With dir /tmp/z the base is "/tmp/z/"; "sv/a" becomes "/tmp/z/sv/a" and passes,
				// "../x" becomes "/tmp/x" and fails, and an entry resolving to dir itself passes
				// through the second test.
				if( !p.startsWith( base ) && !( p + File.separator ).equals( base ) )
				{
					return false;
				}
			}
		}
		finally
		{
			zf.close();
		}
		return true;
	}

	/**
	 * Creates the target's parent folder first, then renames, so staged subfolders such as db/ and
	 * etc/ appear as needed.
	 */
	protected static void moveFile( String from, String to )
	{
		new File( StringUtil.getLeftLastOf( to, "/" ) ).mkdirs();
		new File( from ).renameTo( new File( to ) );
	}

	/**
	 * Passes only when every checked backupfiles entry is a regular file and db is a folder with
	 * at least one entry.
	 */
	public static boolean checkFiles( File dirf )
	{
//		必要なバックアップファイルがあるか調べる
		String newbac = dirf.getAbsolutePath();
		if( newbac.charAt(newbac.length()-1) != '/' )
		{
			newbac += '/';
		}

		for( int i=0 ; i<backupfiles.length ; ++i )
		{
			// Skips positions listed in noneedtocheckindex, so only sv.properties and
			// etc/dialplan.tbl are required.
			if( ArrayUtil.indexOf( noneedtocheckindex, i ) >= 0 )
				continue;
			if( new File( newbac+backupfiles[i]).isFile() == false )
			{
				return false;
			}
		}

		File db = new File( newbac+"db" );
		if( db.isDirectory() == false ){
			return false;
		}

		String [] dbfiles = db.list();
		if( dbfiles.length == 0 )
		{
			return false;
		}
		return true;
	}
}
