/*
 * Handles the license upload step that follows user-data generation: it can send the pending
 * user-data file for download, accept an uploaded license file, or cancel back to license input.
 * Every branch requires the signature user-data file to exist, otherwise it forwards to Login. An
 * upload backs up the current files, promotes the pending user data, writes and loads the license,
 * and forwards to Update or Login, restoring the backed-up files if any step throws.
 */
package com.galvetix.sipadmin.web;

import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.sipadmin.SocketWrap;
import com.galvetix.util.HttpUtil;
import com.galvetix.util.IOUtil;
import com.galvetix.web.FileData;

import java.io.File;

public class PostLicense
extends SipAdminBase
{
	/**
	 * Read by the page; set for the explicit downloadnow operation and for first access.
	 */
	public boolean downloadnow = false;

	public PostLicense()
	{
	}

	protected boolean exec()
	throws java.io.IOException
	{
		if( message.length() > 0 ){
			return true;
		}
		if( strCriticalError.length() > 0 ){
			message = strCriticalError;
			return true;
		}

		File udf = new File( getUserDataBackupFilenameForGetSignature() );
		if ( udf.isFile() == false )
		{
			//	UDFがなかった場合
			go("sipadmin.web.Login");
			return false;
		}

		String operation = getParam( "operation", "" );

		//=========================================================
		//
		// POSTされたデータの保存など
		//
		//=========================================================

		if( "postulf".equals(operation) )
		{
			//POSTデータをチェックせずに、もしフォーマットがまちがっていても保存する
			FileData fd = getFileDataParam( "ulfdata" );

			// Held on SipAdminBase.class so the backup, rename and write steps do not interleave
			// with other code locking that class.
			synchronized( SipAdminBase.class )
			{
				try
				{
					//		直前のユーザーデータの更新時刻をセッションに記憶する
					backupFiles();

					// Stores the backup's modification time as text under SIPSERVER^^LICENSE, read
					// after backupFiles() has written it.
					setSessionValue( "SIPSERVER^^LICENSE", String.valueOf( new File(getBackupOfUserDataFilename()).lastModified() ) );

					File udft = new File(getUserDataFilename());
					File ulfile = new File(getUserLicenseFilename());
					// The pending signature file becomes the live user-data file before the
					// license is written beside it.
					udf.renameTo( udft );
					IOUtil.writeToFile( ulfile, fd.getData() );

					//ライセンス読み込む
					SocketWrap.readLicenseFile( getUserLicenseFilename() );

					//------------------------------------------------------------------
					//activation待ちのアップロードがあればUpdateへ遷移
					//------------------------------------------------------------------
					if(getSessionValue( "SIPSERVER^^ACTIVATE" )!=null && ((new File(getUploadFileNameWaitForActivating())).isFile()))
					{
						go( "sipadmin.web.Update" );
					}
					else
					{
						go("sipadmin.web.Login");
					}
					return false;
				}
				catch( Exception e )
				{
					Dump.out.error( "", e );
					//	失敗した場合、restore動作
					restoreUserDataAndLicenseFile();
					return false;
				}
			}
		}
		else if( "downloadnow".equals(operation) )
		{
			downloadnow = true;
		}
		else if( "download".equals(operation) )
		{
			File udf1 = new File( getUserDataBackupFilenameForGetSignature() );
			// Sends the same pending file under the fixed download name udf.dat.
			HttpUtil.downloaded( getResponse(), udf1, "udf.dat", "application/x-compress" );
			return false;
		}
		else if( "cancel".equals(operation) )
		{
			// Deleting the pending file means a later request to this page forwards to Login until
			// new user data is generated.
			udf.delete();
			// inputに戻る
			setParam( "reenter", "true" );
			go("sipadmin.web.InputLicense");
			return false;			
		}
		else
		{
			//初めてのアクセス
			downloadnow = true;
		}

		return true;
	}
}
