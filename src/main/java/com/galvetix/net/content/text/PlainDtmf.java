/*
 * Carries one DTMF digit as a text/plain body of the form "DTMF x" followed by a newline. setDtmf
 * writes that line from a Dtmf, and parseData reads it back into chDtmf and a new Dtmf.
 */
package com.galvetix.net.content.text;

import com.galvetix.net.content.DtmfContent;
import com.galvetix.net.content.UnsupportDataException;
import com.galvetix.telephony.Dtmf;

public class PlainDtmf extends Plain
             implements DtmfContent
{
  Dtmf dtmf = null;
  public char chDtmf = 0;

  public PlainDtmf() {}

  /**
   * Only newline-terminated lines are read. The first word must equal "dtmf" in any case, and the
   * last matching line wins. The parsed Dtmf always gets a duration of 20; if no line matches,
   * dtmf keeps its earlier value.
   */
  public void parseData()
  {
    String str = toString();
    int code = -1;
    int timeLength = 20; // use default
    int index1 = 0;
    int index2;
    String str1, str2;

    while( (index2 = str.indexOf( '\n', index1 )) >= 0 ) {
      str1 = str.substring( index1, index2 );
      index1 = index2 + 1;
      
      index2 = str1.indexOf( ' ' );
      if( index2 > 0 ) {
	str2 = str1.substring( 0, index2 ).trim().toLowerCase();
	str1 = str1.substring( index2 + 1 ).trim();
	
	if( str2.equals( "dtmf" ) )
	  { chDtmf = str1.charAt( 0 ); code = Dtmf.toDtmfCode( chDtmf ); }
      }
    }

    if( code != -1 )
      dtmf = new Dtmf( code, timeLength );
  }

  public void setDtmf( Dtmf dtmf ) throws Exception
  {
    // Codes of 16 or more are rejected before any field or the body changes.
    if( dtmf.code >= 16 )
      throw new UnsupportDataException( "unsupport DTMF code" );
    this.dtmf = dtmf;
    chDtmf = Dtmf.toDtmfChar( this.dtmf.code );

    clear();

    StringBuilder sb = new StringBuilder( 10 );

    sb.append( "DTMF " );
    sb.append( Dtmf.toDtmfChar( this.dtmf.code ) );
    sb.append( '\n' );

    add( sb.toString() );
  }

  public Dtmf getDtmf() { return dtmf; }
}
