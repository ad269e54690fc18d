/*
 * Sends one SOAP 1.1 request over HTTP POST and returns the reply as a SoapResult. A constructor
 * opens and configures the HttpURLConnection through init. An invoke overload then sets
 * SOAPAction, writes an envelope whose body holds one method element with a child element per
 * parameter, reads the reply (from the error stream on an HTTP failure status) and hands the text
 * to XmlParser. The connection is opened once and used up by the first request, so each instance
 * serves a single invoke.
 */
package com.galvetix.net.soap;

import com.galvetix.common.ProductInfo;
import com.galvetix.format.xml.XmlParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class SoapClient
{
	/**
	 * Opened in init; the invoke methods set the SOAPAction header before calling getOutputStream,
	 * because headers can no longer be set once the request has been sent.
	 */
	private HttpURLConnection connection = null;

	/**
	 * Defaults in milliseconds for the one-argument constructor: 2000 ms to connect and 2000 ms
	 * for each read wait.
	 */
	public static final int TIMEOUT_CONNECT = 2000;
	public static final int TIMEOUT_READ = 2000;

	public SoapClient ( String url )
		throws Exception
	{
		init( new URL(url), TIMEOUT_CONNECT, TIMEOUT_READ );
	}

	/**
	 * toc and tor are the connect and read timeouts in milliseconds; as with HttpURLConnection, 0
	 * means waiting without limit.
	 */
	public SoapClient ( String url, int toc, int tor )
		throws Exception
	{
		init( new URL(url), toc, tor );
	}

	public SoapClient ( URL url, int toc, int tor )
		throws Exception
	{
		init ( url, toc, tor );
	}

	/**
	 * Only prepares the request: openConnection does not contact the server, so an unreachable
	 * host surfaces later in invoke, while a malformed URL string already fails in new URL inside
	 * the constructors.
	 */
	private void init ( URL url, int toc, int tor )
		throws Exception
	{
		connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestMethod("POST");
		connection.setConnectTimeout( toc );
		connection.setReadTimeout( tor );
		connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
		connection.setRequestProperty("Accept", "text/xml");
		String szProductName = ProductInfo.getProductName();
		if ( szProductName!=null && szProductName.length()>0 )
		{
			connection.setRequestProperty("User-Agent", szProductName);
		}
	}

	/**
	 * Escapes element text, e.g. "a<b & c" is written as "a&lt;b &amp; c"; quotes pass unchanged
	 * because this text is only placed between tags.
	 */
	private static void writeText ( Writer out, String szText )
		throws IOException
	{
		for ( int i=0; i<szText.length(); i++ )
		{
			char c = szText.charAt(i);
			switch ( c )
			{
				case '&': out.write("&amp;"); break;
				case '<': out.write("&lt;"); break;
				case '>': out.write("&gt;"); break;
				default: out.write(c); break;
			}
		}
	}

	public SoapResult invoke ( String szNamespace, String szMethodName, HashMap hmapRequest )
		throws Exception
	{
		return invoke( szNamespace, szMethodName, hmapRequest, true );
	}

	/**
	 * bUsePrefix chooses between <m:Name xmlns:m="ns"> and <Name xmlns="ns"> for the method
	 * element, and the same choice decides which response element name is searched for in the
	 * reply.
	 */
	public SoapResult invoke ( String szNamespace, String szMethodName, HashMap hmapRequest, boolean bUsePrefix )
		throws Exception
	{
		// SOAPAction (quoted string)
		StringBuilder sbSOAPAction = new StringBuilder( szNamespace.length() + szMethodName.length() + 3 );
		// E.g. namespace "urn:svc" and method "GetInfo" give "urn:svc#GetInfo" wrapped in double
		// quotes, which is why the builder is sized with 3 extra characters: two quotes and '#'.
		sbSOAPAction.append('"').append(szNamespace).append('#').append(szMethodName).append('"');
		return invoke( sbSOAPAction.toString(), szNamespace, szMethodName, hmapRequest, bUsePrefix );
	}

	/**
	 * Uses szSOAPAction as given, so the caller supplies any quotes; parameters come from
	 * hmapRequest and are written in HashMap iteration order, not insertion order.
	 */
	public SoapResult invoke ( String szSOAPAction, String szNamespace, String szMethodName, HashMap hmapRequest, boolean bUsePrefix )
		throws Exception
	{
		// SOAPAction
		connection.setRequestProperty("SOAPAction", szSOAPAction);

		// request message
		final OutputStream os = connection.getOutputStream();
		final Writer outstream = new OutputStreamWriter(os, "UTF-8");
		outstream.write("<?xml version=\"1.0\"?>\r\n");
		outstream.write("<SOAP-ENV:Envelope");
		outstream.write(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
		outstream.write(" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"");
		outstream.write(" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n");
		outstream.write("  <SOAP-ENV:Body>\r\n");
		if ( bUsePrefix )
		{
			outstream.write("    <m:");
		}
		else
		{
			outstream.write("    <");
		}
		outstream.write(szMethodName);
		if ( bUsePrefix )
		{
			outstream.write(" xmlns:m=\"");
		}
		else
		{
			outstream.write(" xmlns=\"");
		}
		outstream.write(szNamespace);
		outstream.write("\">\r\n");
		if ( hmapRequest!=null )
		{
			// Keys are cast to String, so another key type throws ClassCastException; they are
			// written without escaping and must already be valid element names.
			for ( Object oReqObject: hmapRequest.entrySet() )
			{
				Map.Entry meReq = (Map.Entry) oReqObject;
				if ( meReq!=null )
				{
					String szKey = (String) meReq.getKey();
					Object oData = meReq.getValue();
					// A null value gives an empty element <key></key>; a value that is neither
					// null nor a String is skipped and produces no element.
					if ( oData==null )
					{
						outstream.write("      <");
						outstream.write(szKey);
						outstream.write("></");
						outstream.write(szKey);
						outstream.write(">\r\n");
					}
					else if ( oData instanceof String )
					{
						String szData = (String) oData;
						outstream.write("      <");
						outstream.write(szKey);
						outstream.write('>');
						writeText(outstream, szData);
						outstream.write("</");
						outstream.write(szKey);
						outstream.write(">\r\n");
					}
				}
			}
		}
		if ( bUsePrefix )
		{
			outstream.write("    </m:");
		}
		else
		{
			outstream.write("    </");
		}
		outstream.write(szMethodName);
		outstream.write(">\r\n");
		outstream.write("  </SOAP-ENV:Body>\r\n");
		outstream.write("</SOAP-ENV:Envelope>\r\n");
		// The body must be fully written and closed before the response is requested below.
		outstream.flush();
		outstream.close();
		os.close();

		// response message
		StringBuilder sbReply = null;
		// I/O failures while reading are thrown to the caller. If no stream could be opened,
		// sbReply stays null and the result has no parser.
		try
		{
			// getInputStream throws an IOException for HTTP error statuses such as 500, which SOAP
			// faults use, so the fault body is then read from getErrorStream.
			InputStream is = null;
			try
			{
				is = connection.getInputStream();
			}
			catch ( IOException e )
			{
				is = connection.getErrorStream();
			}
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			try
			{
				String szLine;
				sbReply = new StringBuilder();
				// readLine drops line terminators, so the reply is joined into one string; e.g.
				// "<a>\r\n<b/>" becomes "<a><b/>".
				while ( (szLine=br.readLine())!=null )
				{
					sbReply.append(szLine);
				}
			}
			finally
			{
				br.close();
				isr.close();
				is.close();
			}
		}
		catch ( IOException e )
		{
			throw e;
		}
		catch ( Exception e )
		{
			;
		}

		// parse
		SoapResult result = new SoapResult();
		result.rescode = connection.getResponseCode();
		if ( sbReply!=null )
		{
			result.parser = new XmlParser(sbReply.toString());
			// Sized for "Response" (8 characters) plus an optional ':'. E.g. GetInfo with the
			// prefix searches for ":GetInfoResponse", without it for "GetInfoResponse"; the index
			// returned is the one SoapResult.getValue reads keys under.
			StringBuilder sbResponse = new StringBuilder(szMethodName.length()+9);
			if ( bUsePrefix ) sbResponse.append(':');
			sbResponse.append(szMethodName).append("Response");
			result.idxResponse = result.parser.getIndexContent( sbResponse.toString() );
			// Only non-2xx replies are checked for an errorCode element; a non-numeric value makes
			// Integer.parseInt throw NumberFormatException out of invoke.
			if ( !result.isSucceed() )
			{
				String szErrorCode = result.parser.get("errorCode");
				if ( szErrorCode!=null )
				{
					result.errorcode = Integer.parseInt( szErrorCode );
				}
			}
		}

		return result;
	}

	public SoapResult invoke ( String szNamespace, String szMethodName, String[] aszParamName, String[] aszParamData, boolean bUsePrefix )
		throws Exception
	{
		// SOAPAction (quoted string)
		StringBuilder sbSOAPAction = new StringBuilder( szNamespace.length() + szMethodName.length() + 3 );
		sbSOAPAction.append('"').append(szNamespace).append('#').append(szMethodName).append('"');
		return invoke( sbSOAPAction.toString(), szNamespace, szMethodName, aszParamName, aszParamData, bUsePrefix );
	}

	/**
	 * Parallel-array form: name i pairs with data i, and elements keep array order. Both arrays
	 * are checked before anything is sent, so a null array or a length mismatch throws without
	 * touching the connection.
	 */
	public SoapResult invoke ( String szSOAPAction, String szNamespace, String szMethodName, String[] aszParamName, String[] aszParamData, boolean bUsePrefix )
		throws Exception
	{
		if ( aszParamName==null || aszParamData==null ) throw new Exception("Invalid array object");
		int size = aszParamName.length;
		if ( size!=aszParamData.length ) throw new Exception("Invalid array size");

		// SOAPAction
		connection.setRequestProperty("SOAPAction", szSOAPAction);

		// request message
		final OutputStream os = connection.getOutputStream();
		final Writer outstream = new OutputStreamWriter(os, "UTF-8");
		outstream.write("<?xml version=\"1.0\"?>\r\n");
		outstream.write("<SOAP-ENV:Envelope");
		outstream.write(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
		outstream.write(" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"");
		outstream.write(" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n");
		outstream.write("  <SOAP-ENV:Body>\r\n");
		if ( bUsePrefix )
		{
			outstream.write("    <m:");
		}
		else
		{
			outstream.write("    <");
		}
		outstream.write(szMethodName);
		if ( bUsePrefix )
		{
			outstream.write(" xmlns:m=\"");
		}
		else
		{
			outstream.write(" xmlns=\"");
		}
		outstream.write(szNamespace);
		outstream.write("\">\r\n");
		for ( int i=0; i<size; i++ )
		{
			String szParamName = aszParamName[i];
			// A null name skips that pair, and null data yields an empty element; data is escaped,
			// names are not.
			if ( szParamName!=null )
			{
				String szParamData = aszParamData[i];
				outstream.write("      <");
				outstream.write(szParamName);
				outstream.write('>');
				if ( szParamData!=null )
				{
					writeText(outstream, szParamData);
				}
				outstream.write("</");
				outstream.write(szParamName);
				outstream.write(">\r\n");
			}
		}
		if ( bUsePrefix )
		{
			outstream.write("    </m:");
		}
		else
		{
			outstream.write("    </");
		}
		outstream.write(szMethodName);
		outstream.write(">\r\n");
		outstream.write("  </SOAP-ENV:Body>\r\n");
		outstream.write("</SOAP-ENV:Envelope>\r\n");
		outstream.flush();
		outstream.close();
		os.close();

		// response message
		StringBuilder sbReply = null;
		// Same read step as the map-based invoke, including the error-stream fallback and the
		// null-stream outcome that leaves sbReply null.
		try
		{
			InputStream is = null;
			try
			{
				is = connection.getInputStream();
			}
			catch ( IOException e )
			{
				is = connection.getErrorStream();
			}
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			try
			{
				String szLine;
				sbReply = new StringBuilder();
				while ( (szLine=br.readLine())!=null )
				{
					sbReply.append(szLine);
				}
			}
			finally
			{
				br.close();
				isr.close();
				is.close();
			}
		}
		catch ( IOException e )
		{
			throw e;
		}
		catch ( Exception e )
		{
			;
		}

		// parse
		SoapResult result = new SoapResult();
		result.rescode = connection.getResponseCode();
		if ( sbReply!=null )
		{
			result.parser = new XmlParser(sbReply.toString());
			StringBuilder sbResponse = new StringBuilder(szMethodName.length()+9);
			if ( bUsePrefix ) sbResponse.append(':');
			sbResponse.append(szMethodName).append("Response");
			result.idxResponse = result.parser.getIndexContent( sbResponse.toString() );
			if ( !result.isSucceed() )
			{
				String szErrorCode = result.parser.get("errorCode");
				if ( szErrorCode!=null )
				{
					result.errorcode = Integer.parseInt( szErrorCode );
				}
			}
		}

		return result;
	}
}
