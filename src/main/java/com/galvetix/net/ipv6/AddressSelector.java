package com.galvetix.net.ipv6;

import com.galvetix.common.Envrnmt;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.IFstat;

import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * Picks source and destination addresses in the rule order of the RFC comment below, using one
 * shared policy table. Scope values rise from narrow to wide, and the comparisons in the rules
 * depend on that order.
 */
public class AddressSelector {


  /*

   See "RFC 3484 (Default Address Selection for Internet Protocol version 6 (IPv6))".

   Some utility functions are described here.

  */

  public static final int SCOPE_NODE_LOCAL    = 0x01;
  public static final int SCOPE_LINK_LOCAL    = 0x02;
  public static final int SCOPE_SUBNET_LOCAL  = 0x03;
  public static final int SCOPE_ADMIN_LOCAL   = 0x04;
  public static final int SCOPE_SITE_LOCAL    = 0x05;
  public static final int SCOPE_ORG_LOCAL     = 0x08;
  public static final int SCOPE_GLOBAL        = 0x0E;

  /**
   * Set by init. getLabel and getPrecedence read it, so init must run before them.
   */
  static PolicyTable tblPolicy=null;

  /**
   * Only the first call builds the table; later calls keep the existing one.
   */
  public static void init(Envrnmt env) throws Exception {

    if( tblPolicy == null ) {

      // With the flag on, which is the default, the system table is tried first. Any exception
      // from it falls back to a PolicyTable built from the environment.
      if( env.getFlag("net.ipv6.policy.system",true) ) {

        try {

          tblPolicy = new SystemPolicyTable(env);

        } catch(Exception ex) {

          // fall back to the configured table below

        }

      }

      if( tblPolicy == null ) {

        tblPolicy = new PolicyTable(env);

      }

    }

  }//init

  public static PolicyTable getPolicyTable() {

    return tblPolicy;

  }

  /**
   * Compares only up to the length of the shorter array. Example: first bytes equal, then 0x01
   * against 0x03 differ at mask 0x02, giving 8+6=14. Two equal IPv6 addresses give 128.
   */
  public static int getCommonPrefixLen(InetAddress ia,InetAddress ib)
  {

    /*

     Number of leading bits that the two addresses have in common.

    */

    byte [] arryIA = ia.getAddress();
    byte [] arryIB = ib.getAddress();

    int lenIA = arryIA.length;
    int lenIB = arryIB.length;
    int length = lenIA > lenIB ? lenIB : lenIA;

    int i=0;

    while( i<length && arryIA[i] == arryIB[i] ) i++;

    int bits = i * 8;

    if( i < length ) {

      int bit;
      for( bit=0 ; bit<8 ; bit++ ) {

        // The mask walks from the top bit down: 0x80, 0x40, and so on.
        byte mask = (byte) (128>>bit);
        if( (arryIA[i] & mask) != (arryIB[i] & mask) ) break;

      }//for

      return bits+bit;

    }

    return bits;

  }//getCommonPrefixLen

  /**
   * Loopback counts as link-local, and the link-local test runs first. Subnet and admin scopes are
   * never returned here, and anything unmatched is global.
   */
  public static int getScope(InetAddress ia) {

    if( ia.isLinkLocalAddress() || ia.isMCLinkLocal() || ia.isLoopbackAddress() ) return SCOPE_LINK_LOCAL;
    if( ia.isSiteLocalAddress() || ia.isMCSiteLocal() ) return SCOPE_SITE_LOCAL;
    if( ia.isMCNodeLocal() ) return SCOPE_NODE_LOCAL;
    if( ia.isMCOrgLocal() ) return SCOPE_ORG_LOCAL;
    
    return SCOPE_GLOBAL;

  }//getScope

  public static String getLabel(InetAddress ia) {

    return tblPolicy.getLabel(ia);

  }//getLabel

  public static int getPrecedence(InetAddress ia) {

    return tblPolicy.getPrecedence(ia);

  }//getPrecedence

  /**
   * IPv4 gets null, so an IPv4 destination never has a source.
   */
  public static IFstat [] getCandidateSource(InetAddress dest) {

    if( dest instanceof Inet4Address ) return null;

    return AddressCommon.iftable.getIPv6Array();

  }//getCandidateSource

  public static IFstat getSource(String strDest) throws Exception {

    return getSource(AddressCommon.getByName(strDest));

  }//getSource

  /**
   * Bubble-sorts the candidate array returned by getIPv6Array in place and returns its first
   * element. compareSourceCandidate returning true means the pair is swapped.
   */
  public static IFstat getSource(InetAddress dest) {

    if( dest instanceof Inet4Address ) return null;

    IFstat [] ifsCandidate = getCandidateSource(dest);
    if( ifsCandidate == null || ifsCandidate.length == 0 ) return null;
    if( ifsCandidate.length == 1 ) return ifsCandidate[0];

    int end = ifsCandidate.length - 1;
    int last=-1;

    // last records the index of the final swap. Entries beyond it are already in order, so the
    // next pass stops there. The loop ends when a pass makes no swap past index 0.
    do {

      last = -1;

      for( int i=0 ; i<end ; i++ ) {

        if( compareSourceCandidate(ifsCandidate[i],ifsCandidate[i+1],dest) ) {

          IFstat tmp = ifsCandidate[i];
          ifsCandidate[i] = ifsCandidate[i+1];
          ifsCandidate[i+1] = tmp;

          last = i;

        }

      }//for

    } while( (end=last) > 0 );

    return ifsCandidate[0];

  }//getSource

  /**
   * Returns true when B should move ahead of A, and false to keep A first. Rules 4 and 7 are not
   * applied.
   */
  private static boolean compareSourceCandidate(IFstat ifa,IFstat ifb,InetAddress dest)
  {

    /*

     * 1. Prefer same address.

     * 2. Prefer appropriate scope.

       If Scope(A) < Scope(B): If Scope(A) < Scope(D), then prefer A.
       Otherwise, prefer B.
       If Scope(B) < Scope(A): If Scope(B) < Scope(D), then prefer B.
       Otherwise, prefer A.

     * 3. Avoid deprecated addresses.

       If A is preferred and B is deprecated, then prefer A.
       If A is deprecated and B is preferred, then prefer B.

     * 4. Prefer home addresses.

       (Note: This implementation is not supported (not yet).)

     * 5. Prefer matching label.

       Let L_D be the label for D.
       If Label(A) = L_D and Label(B) != L_D, then prefer A.
       If Label(B) = L_D and Label(A) != L_D, then prefer B.

     * 7. Prefer native transport ...

       (Note: This implementation is not supported (not yet).)

     * 9. Use longest matching prefix.

       If CommonPrefixLen(Source(D), A)
       > CommonPrefixLen(Source(D), B), then prefer A.
       Otherwise, if
       CommonPrefixLen(Source(D), B)
       > CommonPrefixLen(Source(D), A), then prefer B.

     * 10. Otherwise, leave the order unchanged.

    */
    
    if( ifa.addr.equals(dest) ) return false;
    // An address equal to the destination wins before any other rule.
    if( ifb.addr.equals(dest) ) return true;

    int scope = getScope(dest);

    if( ifa.scope < ifb.scope ) {

      return( ifa.scope < scope ) ? true : false;

    } else if( ifb.scope < ifa.scope ) {

      return( ifb.scope < scope ) ? false : true;

    }

    // A false bPreferredAddress counts as deprecated.
    if( ifa.bPreferredAddress && ! ifb.bPreferredAddress ) return false;
    if( ! ifa.bPreferredAddress && ifb.bPreferredAddress ) return true;

    String dstLabel = getLabel(dest);
    boolean bMatchedA = false;
    // A null label never counts as matching the destination label.
    if( ifa.label != null ) {

      bMatchedA = ifa.label.equals(dstLabel);

    }

    boolean bMatchedB = false;
    if( ifb.label != null ) {

      bMatchedB = ifb.label.equals(dstLabel);

    }

    if( bMatchedA && ! bMatchedB ) return false;
    if( ! bMatchedA && bMatchedB ) return true;

    // Computed only while the field holds -1. Once set, the value is stored on the IFstat and
    // later calls reuse it.
    if( ifa.lenMatchedPrefix == -1 ) ifa.lenMatchedPrefix = getCommonPrefixLen(ifa.addr,dest);
    if( ifb.lenMatchedPrefix == -1 ) ifb.lenMatchedPrefix = getCommonPrefixLen(ifb.addr,dest);

    if( ifa.lenMatchedPrefix > ifb.lenMatchedPrefix ) return false;
    if( ifa.lenMatchedPrefix < ifb.lenMatchedPrefix ) return true;

    // Rule 10: a tie keeps the current order.
    return false;

  }//compareSourceCandidate

  public static DstRecord getDestination(String strHost) throws Exception {

    InetAddress [] arryIADest = AddressCommon.getAllByName(strHost);

    return getDestination(arryIADest);

  }//getDestination

  /**
   * Returns null for null input or when no destination has a source. Destinations without a source
   * stay as null entries, and the sort moves them behind the others.
   */
  public static DstRecord getDestination(InetAddress [] arryIADest) {

    if( arryIADest == null ) return null;

    DstRecord [] arryDestRec = new DstRecord[arryIADest.length];

    int cntReachable = 0;
    for( int i=0 ; i<arryIADest.length ; i++ ) {

      IFstat ifsSource = getSource(arryIADest[i]);

      if( ifsSource != null ) {

        arryDestRec[i] = new DstRecord(arryIADest[i],ifsSource);
        cntReachable++;

      } else {

        arryDestRec[i] = null;

      }

    }//for

    if( cntReachable == 0 ) return null;

    int end = arryDestRec.length - 1;
    int last = -1;

    do {

      last = -1;

      for( int i=0 ; i<end ; i++ ) {

        if( compareDestinationCandidate(arryDestRec[i],arryDestRec[i+1]) ) {

          DstRecord tmp = arryDestRec[i];
          arryDestRec[i] = arryDestRec[i+1];
          arryDestRec[i+1] = tmp;

          last = i;

        }

      }//for

    } while( (end=last) > 0 );

    return arryDestRec[0];

  }//getDestination

  /**
   * Returns true when B should move ahead of A. Sorting null records behind real ones stands in
   * for rule 1.
   */
  private static boolean compareDestinationCandidate(DstRecord drA,DstRecord drB)
  {

    // Two nulls return false, so their order is kept.
    if( drB == null ) return false;
    if( drA == null ) return true;

    /*

     * 1. Avoid unusable destinations.

      If Destination A is known to be unreachable or if Source(A) is
      undefined, prefer B
      If Destination B is known to be unreachable or if Source(B) is
      undefined, prefer A

     * 2. Prefer matching scope.

       If Scope(A) = Scope(Source(A)) and Scope(B) != Scope(Source(B)),
       then prefer A.
       If Scope(B) = Scope(Source(B)) and Scope(A) != Scope(Source(A)),
       then prefer B.

     * 3. Avoid deprecated addresses.

       If Source(A) is deprecated and Source(B) is not, then prefer B.
       If Source(B) is deprecated and Source(A) is not, then prefer A.

     * 4. Prefer home addresses.

       (Note: This implementation is not supported (not yet).)

     * 5. Prefer matching label.

       If Label(Source(A)) = Label(A) and Label(Source(B)) != Label(B),
       then prefer A.
       If Label(Source(B)) = Label(B) and Label(Source(A)) != Label(A),
       then prefer B.

     * 6. Prefer higher precedence.

       If Precedence(A) > Precedence(B), then prefer A.
       If Precedence(B) > Precedence(A), then prefer B.

     * 7. Prefer native transport ...

       (Note: This implementation is not supported (not yet).)

     * 8. Prefer smaller scope.

       If Scope(A) < Scope(B), then prefer A.
       If Scope(B) < Scope(A), then prefer B.

     * 9. Use longest matching prefix.

       When A and B are of the same address family, compare
       CommonPrefixLen(Source(A), A) and CommonPrefixLen(Source(B), B).
       If CommonPrefixLen(Source(A), A)
       > CommonPrefixLen(Source(B), B), then prefer A.
       If CommonPrefixLen(Source(B), B)
       > CommonPrefixLen(Source(A), A), then prefer B.

     * 10. Otherwise, leave the order unchanged.

    */

    // 1
    // omit

    // 2.
    if( drA.scope == drA.ifSource.scope && drB.scope != drB.ifSource.scope ) return false;
    if( drA.scope != drA.ifSource.scope && drB.scope == drB.ifSource.scope ) return true;

    // 3.
    if( drA.ifSource.bPreferredAddress && ! drB.ifSource.bPreferredAddress ) return false;
    if( ! drA.ifSource.bPreferredAddress && drB.ifSource.bPreferredAddress ) return true;

    // 5.
    if( drA.bMatchedLabel && ! drB.bMatchedLabel ) return false;
    if( ! drA.bMatchedLabel && drB.bMatchedLabel ) return true;

    // 6.
    if( drA.precedence > drB.precedence ) return false;
    if( drA.precedence < drB.precedence ) return true;

    // 8.
    if( drA.scope < drB.scope ) return false;
    if( drA.scope > drB.scope ) return true;

    // 9.
    if( drA.bIPv6 == drB.bIPv6 ) {

      if( drA.lenMatchedPrefix > drB.lenMatchedPrefix ) return false;
      if( drA.lenMatchedPrefix < drB.lenMatchedPrefix ) return true;

    }

    // 10.
    return false;

  }//compareDestinationCandidate

  /**
   * Any value not listed, including SCOPE_GLOBAL, gives "Global".
   */
  public static String getScopePhrase(int scope)
  {

    if( scope == SCOPE_NODE_LOCAL ) return "Node Local";
    if( scope == SCOPE_LINK_LOCAL ) return "Link Local";
    if( scope == SCOPE_SUBNET_LOCAL ) return "Subnet Local";
    if( scope == SCOPE_ADMIN_LOCAL ) return "Admin Local";
    if( scope == SCOPE_SITE_LOCAL ) return "Site Local";
    if( scope == SCOPE_ORG_LOCAL ) return "Organization Local";

    return "Global";

  }//getScopePhrase

}// class AddressSelector
