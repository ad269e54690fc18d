/*
 * Lists registrar entries page by page and can add a registration first. exec normalizes the alias
 * URI, calls sendRegister when an original URI was given, then reads one page of PAGE_DISP_COUNT
 * rows from dbReg using the startindex, filter and filterby parameters. Errors from either step
 * end up in message for the page to show.
 */
package com.galvetix.sipadmin.web;

import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.util.StringUtil;

import java.io.IOException;
import java.util.Vector;

public class RegisterdList extends SipAdminBase 
{
	public static String STR_ERR_REGIST_DB_READ_ERROR = "Database read error ";
	public static String STR_ERR_REGIST_FAIL = "Register failed";

	public static int  PAGE_DISP_COUNT = 10;

	public String filter = "";
	public String filterBy = "";

	/**
	 * Holds the current page of rows; cleared and refilled by each readRegistrarDb call.
	 */
	public Vector vec = new Vector();
	public int nStartIndex=0;
	public int nTotal=0;

	public RegisterdList()
	{
		setCheckScope ( "sipadmin" );
		topic_number = TOPIC_REGISTERED;
	}

	public void readRegistrarDb()
	{
		readRegistrarDb("","");
	}

	/**
	 * Reads PAGE_DISP_COUNT rows from nStartIndex and the filtered total under the dbReg lock, so
	 * the page and its count come from the same database state; nStartIndex must be set before
	 * calling.
	 */
	public void readRegistrarDb(String _filter, String _filterBy)
	{
		try
		{
			synchronized( dbReg )
			{
				vec.clear();

				dbReg.read( vec, nStartIndex, PAGE_DISP_COUNT, _filter, _filterBy );
				nTotal = dbReg.getCount(_filter, _filterBy);

				// A database that is not running reports its error text in message while any rows
				// read are kept.
				if( dbReg.isRunnig() == false )
				{
					message	= STR_ERR_DB_ERROR + " : " + dbReg.getError();
				}
			}
		}
		catch( Exception e )
		{
			Dump.out.error("",e);
			message = STR_ERR_REGIST_DB_READ_ERROR + e.getMessage();
		}
	}

	protected boolean exec()
	throws IOException
	{
		if( message.length() > 0 ){
			return true;
		}
		if( strCriticalError.length() > 0 ){
			message = strCriticalError;
			return true;
		}

		if( isServerActive() == false )
		{ return true; }

		// Strips a sip: prefix, adds @localhost when no host is given and puts the prefix back:
		// "100" becomes "sip:100@localhost", while "sip:bob@pbx" stays as it was.
		String urlalias = StringUtil.removeHead( getParam("urlalias", ""), "sip:" );
		if( urlalias.indexOf("@") < 0 ) 
		{ 
			urlalias = urlalias + "@localhost";
		}
		urlalias = "sip:" + urlalias;

		String urloriginal = getParam("urloriginal","");
		String expires = getParam("expires", "" );
		String priority = getParam("priority", "" );

		// register
		if( urloriginal.trim().length() > 0 )
		{
			register( urlalias, urloriginal.trim(), expires, priority );
		}

		nStartIndex = StringUtil.toInt( getParam("startindex", "0"), 0 );
		filter      = getParam("filter","");
		filterBy    = getParam("filterby","");

		readRegistrarDb(filter, filterBy);

		return true;
	}

	/**
	 * sendRegister returns null on success; any other string is shown as the failure reason.
	 */
	private void register( String aliasuri, String originaluri, String expires, String priority )
	{
		String str = null;

		try{
			str = sendRegister
				( aliasuri
				, originaluri
				, StringUtil.toLong( expires.trim(), 3600L )
				, StringUtil.toInt( priority.trim(), 1000 )
			);

			if( Dump.out.isDebugEnabled() )
				Dump.out.debug( "register result:" + str );

			if( str != null )
			{
				message = STR_ERR_REGIST_FAIL + " : " + str;
			}
		}catch( Exception e )
		{
			if( Dump.out.isDebugEnabled() )
				Dump.out.debug("", e );

			// An exception does not overwrite a message that is already set.
			if( message == null || message.length() == 0 ){
				message = STR_ERR_REGIST_FAIL + " : " +e.getMessage();
			}
		}
	}

	public static void main( String args[] )
	{
	}
}
