/*
 * Pairs an address and port with SRV data: the target host name, a LoadbalanceStat built from
 * priority and weight, and the ResolvedSrvRecord the entry came from. Constructors parse a text
 * row or take the values directly, give the stat the shared lenSuspend, and then resolve through
 * the inherited set methods. reportError and getLBstat expose the stat to load balancing, and
 * getNextSrv asks the record for its best entry.
 */
package com.galvetix.net.dns;

import com.galvetix.net.AddrPort;
import com.galvetix.net.loadbalance.LoadbalanceInterface;
import com.galvetix.net.loadbalance.LoadbalanceStat;
import com.galvetix.str.StrUtil;

import java.net.InetAddress;

public class AddrPortSrv extends AddrPort
  implements LoadbalanceInterface
{
  /**
   * Read only when a stat is created, so changing it affects later objects only.
   */
  public static long lenSuspend = 600000L;

  public String target = null;
  public ResolvedSrvRecord record = null;
  public LoadbalanceStat stat = null;

  public AddrPortSrv()
  {
  }

  /**
   * @param info "0 0 5060 server1.example."
   */
  public AddrPortSrv( String info ) throws Exception
  {
    // Splits on single spaces. One field is passed whole to set. Four or more give priority,
    // weight, port and target. Otherwise priority, port and target are read, which needs at least
    // three fields. A trailing dot is stripped from the target, so "server1.example." becomes
    // "server1.example".
    String str[] = StrUtil.split( info, ' ' );
    
    if( str.length == 1 ) {
      // IP1=IP format row
      set( info );
    }
    else if( str.length >= 4 ) {
      // SRV format row
      target = str[ 3 ];
      int last = target.length() - 1;
      if( target.charAt( last ) == '.' )
	target = target.substring( 0, last );
      stat = new LoadbalanceStat( Integer.parseInt( str[ 0 ] ),
				  Integer.parseInt( str[ 1 ] ) );
      stat.setSuspendLength( lenSuspend );
      set( target, Integer.parseInt( str[ 2 ] ) );
    }
    else {
      // IP1=IP format row with port
      target = str[ 2 ];
      int last = target.length() - 1;
      if( target.charAt( last ) == '.' )
	target = target.substring( 0, last );
      stat = new LoadbalanceStat( Integer.parseInt( str[ 0 ] ) );
      stat.setSuspendLength( lenSuspend );
      set( target, Integer.parseInt( str[ 1 ] ) );
    }
  }

  public AddrPortSrv( int priority, int weight,
	       String target, int port )
    throws Exception
  {
    this.target = target;
    stat = new LoadbalanceStat( priority, weight );
    stat.setSuspendLength( lenSuspend );
    set( target, port );
  }

  public AddrPortSrv( int priority, int weight,
	       String target, int port, InetAddress addr )
    throws Exception
  {
    this.target = target;
    stat = new LoadbalanceStat( priority, weight );
    stat.setSuspendLength( lenSuspend );
    set( addr, port );
  }

  public AddrPortSrv( int priority, int weight,
	       String target, int port, String hostName, InetAddress addr )
    throws Exception
  {
    this.target = target;
    stat = new LoadbalanceStat( priority, weight );
    stat.setSuspendLength( lenSuspend );
    set( hostName, addr, port );
  }

  /**
   * Needs a stat; the no-argument constructor and the single-field row leave it null.
   */
  public void reportError() { stat.reportError();  }
  
  /**
   * @return null if no more next SRV. other an address with SRV
   */
  public AddrPortSrv getNextSrv()
  {
    // Delegates to the record each time, so the result follows whatever the record currently ranks
    // best; with no record it returns null.
    if( record != null ) return record.getBestAddrPort();
    else return null;
  }

  /**
   * @return amounts of SRV record
   */
  public int getListSize()
  {
    // Counts the record's entries, or 0 when no record is attached.
    if( record != null ) return record.list.size();
    else return 0;
  }

  public void set( AddrPortSrv ap ) throws Exception
  {
    // Copies references, so this object and ap then share one stat and one record, and errors
    // reported through either show in both.
    stat = ap.stat;
    target = ap.target;
    record = ap.record;
    super.set( ap );
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append( "[SRV " );
    // Priority and weight are printed only when a stat exists.
    if( stat != null ) {
      sb.append( stat.priority );
      sb.append( ' ' );
      sb.append( stat.weight );
      sb.append( ' ' );
    }
    sb.append( port );
    sb.append( ' ' );
    sb.append( target );
    sb.append( "] (" );
    sb.append( getInetAddr().getHostAddress() );
    sb.append( ')' );
    return sb.toString();
  }

  public LoadbalanceStat getLBstat()
  {
    return stat;
  }
}
