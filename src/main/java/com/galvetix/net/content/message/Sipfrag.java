/*
 * Holds a message/sipfrag body whose first line is a SIP status line: setResponseCode writes that
 * line and getResponseCode reads its three-digit code back.
 */
package com.galvetix.net.content.message;

import com.galvetix.net.content.TextContent;
import com.galvetix.net.sip.SIPheader;

public class Sipfrag extends TextContent
{
  public static final String CONTENT_TYPE = "message/sipfrag";

  public static final String PARAM_VERSION = "version";

  public Sipfrag()
  {
  }

  /**
   * @param code response code
   */
  public Sipfrag( int code )
  {
    setResponseCode( code );
  }

  public String getContentType() { return CONTENT_TYPE; }

  public int getContentCode() { return CONTENT_TYPE.hashCode(); }

  /**
   * Returns -1 unless the text starts exactly with "SIP/2.0". Otherwise it reads the three
   * characters after the version and one separator, so "SIP/2.0 486 Busy Here" gives 486.
   */
  public int getResponseCode()
  {
    int code = -1;
    if( data.indexOf( "SIP/2.0" ) == 0 ) {
      int begin = "SIP/2.0".length() + 1;
      String strCode = data.substring( begin, begin + 3 );
      code = Integer.parseInt( strCode );
    }
    return code;
  }

  public void setResponseCode( int code )
  {
    // clear existent data
    if( getSize() > 0 ) clear();

    // set first line
    add( SIPheader.getResponsePhrase( code ) + "\r\n" );
  }
}
