/*
 * Drives license activation from the results posted back to this page. The license operation
 * accepts a base64 license string, writes it to the license file, loads it, and forwards to Update
 * or Login; failed or empty results restore the user data and license files and send the user back
 * to InputLicense with reenter set. Other operations go back to input or re-create the user-data
 * backup and forward to PostLicense for download. strCriticalError is put back in finally, so
 * errors set while processing do not persist.
 */
package com.galvetix.sipadmin.web;

import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.sipadmin.SocketWrap;
import com.galvetix.util.Base64Util;

import java.io.File;

public class ServerActivator extends SipAdminBase
{
	/**
	 * Base64-encodes the user-data file for posting to the activation service.
	 */
	public String getUserDataString()
	{
		return new Base64Util().encode( getUserDataFilename() );
	}

	/**
	 * Decodes slic into the license file; the result is ignored by exec, which relies on
	 * readLicenseFile instead.
	 */
	public boolean putUserLicenseString( String slic )
	{
		return new Base64Util().decode( getUserLicenseFilename(), slic );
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

		// 処理中の変更を元に戻すため退避しておく
		String savedCriticalError = strCriticalError;
		try
		{
			String operation = getParam( "operation", "");

			if( "back".equals(operation) )
			{
				if( workOnActivate() )
				{
					restoreUserDataAndLicenseFile();
				}

				setParam( "reenter", "true" );
				go("sipadmin.web.InputLicense");
				return false;

			}
			else if( "license".equals(operation) )
			{
				String Result = getParam( "result", "" );
				// Both success and temporary results are treated as a usable license.
				if( Result.equals("success") || Result.equals("temporary") )
				{
					String slic = getParam("license","");
					if( slic.length() <= 0 )
					{
						//
						//	licenseが取れなかった場合
						//
						setParam( "message", getParam("message", "Failed to get license.  Please go back and check the Product ID.") );
						setParam( "reenter", "true" );
	
						restoreUserDataAndLicenseFile();

						go( "sipadmin.web.InputLicense" );
						return false;
					}
					else
					{
						//
						// license gotten!!
						//
						putUserLicenseString( slic );

						// When the license cannot be loaded, no branch forwards, and exec falls
						// through to render this page.
						if( SocketWrap.readLicenseFile( getUserLicenseFilename() ) )
						{
							//------------------------------------------------------------------
							//Activationの延長でUpdateが登録されていた場合、updateへ遷移
							//------------------------------------------------------------------
							if(getSessionValue( "SIPSERVER^^ACTIVATE" )!=null && ((new File(getUploadFileNameWaitForActivating())).isFile()))
							{
								go( "sipadmin.web.Update" );
								return false;
							}
							else
							{
								// Without a pending update, workOnActivate must succeed before the
								// login step; failure is reported as a conflicting process and
								// rolled back.
								if( workOnActivate() == false )
								{
									setParam( "message", 
										"Another process might conflict the process of activation. Please try again after several minutes." 
										);
									setParam( "reenter", "true" );
				
									restoreUserDataAndLicenseFile();
				
									go( "sipadmin.web.InputLicense" );
									return false;
								}
							}

							// Set only after the license is loaded and the activation work has
							// succeeded.
							bChangedDb = true;
							go( "sipadmin.web.Login" );
							return false;
						}
					}
				}
				else
				{
					setParam( "message", getParam("message", "Error.  Please go back and check the Product ID.") );
					setParam( "reenter", "true" );

					restoreUserDataAndLicenseFile();

					go( "sipadmin.web.InputLicense" );
					return false;
				}
			}
			else if( "userdata".equals(operation) )
			{
				if( restoreCurrentLicenseAndUdfBackup() )
				{
					// PostLicense treats downloadnow as a request to offer the user-data file for
					// download.
					setParam( "operation", "downloadnow" );
					go("sipadmin.web.PostLicense");
					return false;
				}
				else
				{
					setParam( "message", "Error.(3)  Please go back and check the Product ID.");
					setParam( "reenter", "true" );

					restoreUserDataAndLicenseFile();

					go( "sipadmin.web.InputLicense" );
					return false;
				}
			}
		}
		catch( Exception e )
		{
			Dump.out.error( "", e );
		}
		finally
		{
			strCriticalError = savedCriticalError ;
		}

		return true;
	}
}
