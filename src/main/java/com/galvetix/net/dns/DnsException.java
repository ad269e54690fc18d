/*
 * Exception for DNS failures that can flag an unknown host or wrap a cause. getMessage reports the
 * wrapped cause's message and adds the root cause of a JNDI NamingException when there is one.
 */
package com.galvetix.net.dns;

import javax.naming.NamingException;

public class DnsException extends Exception
{
  protected Throwable rootException = null;
  protected boolean bUnknownHost = false;
  
  public DnsException( String msg, boolean isUnknownHost )
  {
    super( msg );
    bUnknownHost = isUnknownHost;
  }

  public DnsException( String msg )
  {
    super( msg );
  }

  public DnsException( Exception e )
  {
    // The super message is fixed here, but getMessage reads the wrapped exception again instead of
    // using it.
    super( "DNS: " + e.getMessage() );
    rootException = e;
  }
  
  /**
   * @return true if the target host name is unknown
   */
  public boolean isUnknownHost() { return bUnknownHost; }
  
  /**
   * @return root cause Throwable object. null means no cause.
   */
  public Throwable getRootCause() { return rootException; }
  
  public String getMessage()
  {
    // A NamingException "A" whose root cause says "B" yields "A : B". Other wrapped exceptions
    // give their own message, and without a wrapped exception the constructor's message is used.
    if( rootException != null ) {
      if( rootException instanceof NamingException ) {
	Throwable t = ((NamingException)rootException).getRootCause();
	if( t != null ) {
	  StringBuilder sb = new StringBuilder();
	  sb.append( rootException.getMessage() );
	  sb.append( " : " );
	  sb.append( t.getMessage() );
	  return sb.toString();
	}
      }
      return rootException.getMessage();
    }
    else return super.getMessage();
  }
}
