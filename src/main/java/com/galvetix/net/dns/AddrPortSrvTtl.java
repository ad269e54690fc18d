/*
 * Adds a TTL to an SRV address entry. Each constructor passes the SRV values to the matching
 * parent constructor and then stores ttl, which toString prints after the address.
 */
package com.galvetix.net.dns;

import java.net.InetAddress;

public class AddrPortSrvTtl extends AddrPortSrv
{
  public long ttl = 0L;

  public AddrPortSrvTtl( int priority, int weight, String target, int port, long ttl )
    throws Exception
  {
    super( priority, weight, target, port );
    this.ttl = ttl;
  }

  public AddrPortSrvTtl( int priority, int weight, String target, int port, long ttl,
		  InetAddress addr )
    throws Exception
  {
    super( priority, weight, target, port, addr );
    this.ttl = ttl;
  }

  public AddrPortSrvTtl( int priority, int weight, String target, int port, long ttl,
		  String hostName, InetAddress addr )
    throws Exception
  {
    super( priority, weight, target, port, hostName, addr );
    this.ttl = ttl;
  }

  /**
   * Reads stat without a null check; every constructor here goes through a parent constructor that
   * creates one. The output has the form "[SRV priority weight port target] (address/ttl)".
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append( "[SRV " );
    sb.append( stat.priority );
    sb.append( ' ' );
    sb.append( stat.weight );
    sb.append( ' ' );
    sb.append( port );
    sb.append( ' ' );
    sb.append( target );
    sb.append( "] (" );
    sb.append( getInetAddr().getHostAddress() );
    sb.append( '/' );
    sb.append( ttl );
    sb.append( ')' );
    return sb.toString();
  }
}
