/*
 * Shows one page of the running server's session list, filtered by from, to, time range and
 * status. exec fills the filter from request parameters, counts matching sessions, clamps the
 * requested page to the available range, and fetches the text for that page only.
 */
package com.galvetix.sipadmin.web;

import com.galvetix.sipadmin.SipAdminBase;

import java.io.IOException;

public class SessionList extends SipAdminBase
{
	public static int PAGE_DISP_COUNT = 10;
	public int pages = 1;
	public int currentpage = 0;
	public int total = 0;
	public String text = "";
	public SessionListFilter filter = new SessionListFilter();

	public SessionList()
	{
		setCheckScope ( "sipadmin" );
		topic_number = TOPIC_SESSION;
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

		filter.fromFilter = getParam( "fromfilter", "" );
		filter.toFilter = getParam( "tofilter", "" );
		filter.startTime = getParam( "starttime", "0000" );
		filter.endTime = getParam( "endtime", "2400" );
		filter.statusFilter = getParam( "statusfilter", "All" );
		currentpage = Integer.parseInt(
			getParam( "currentpage", "0" ) );

		total = sessionlistcount( filter );

		// Rounds up: 25 sessions at 10 per page give 3 pages, so a requested page 5 is lowered to
		// 2.
		pages = ((total + PAGE_DISP_COUNT - 1)/PAGE_DISP_COUNT);

		if ( pages <= currentpage )
		{
			currentpage = pages -1 ;
		}
		// With no sessions pages is 0 and currentpage becomes -1; pages is then shown as 1 and the
		// check below resets currentpage to 0.
		if ( pages == 0 )
			pages = 1;

		if ( 0 > currentpage )
		{
			currentpage = 0;
		}

		// The first argument is the offset of the first row, e.g. page 2 starts at row 20.
		text = sessionlist( currentpage*PAGE_DISP_COUNT, PAGE_DISP_COUNT, filter );

		return true;
	}
}
