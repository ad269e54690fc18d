/*
 * Holds the outcome of one SOAP call: the HTTP status, the parsed reply and the index of the
 * response element. getValue returns null until a parser and a non-negative index are set, and
 * isSucceed treats any 2xx status as success.
 */
package com.galvetix.net.soap;

import com.galvetix.format.xml.XmlParser;

public class SoapResult
{
	public int rescode;
	public int errorcode;
	public XmlParser parser;
	public int idxResponse;
	
	public SoapResult ()
	{
		rescode = 0;
		errorcode = 0;
		parser = null;
		idxResponse = -1;
	}

	public String getValue ( String szKey )
	{
		if ( (parser==null) || (idxResponse<0) ) return null;
		return parser.get( idxResponse, szKey );
	}
	
	public boolean isSucceed ()
	{
		return ( rescode>=200 && rescode<=299 );
	}
	
	public String getResultList ()
	{
		StringBuilder sbList = new StringBuilder();
		sbList.append("_rescode=").append(rescode).append(";");
		if ( idxResponse>0 )
		{
			sbList.append(parser.makeList(idxResponse));
		}
		return sbList.toString();
	}
}
