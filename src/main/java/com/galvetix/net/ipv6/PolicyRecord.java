/*
 * Pairs an address prefix with a precedence and a label as one policy row. toString prints them
 * as, for example, "2002::/16, 30, 2".
 */
package com.galvetix.net.ipv6;

public class PolicyRecord {

  AddrPrefix prefix = null;
  int precedence = -1;
  String label = null;

  public PolicyRecord(AddrPrefix pfx,int prec,String lbl) {

    prefix = pfx;
    precedence = prec;
    label = lbl;

  }//PolicyRecord

  /**
   * Any parse failure from AddrPrefix is passed on to the caller.
   */
  public PolicyRecord(String strPrefix,int prec,String lbl) throws Exception {

    prefix = new AddrPrefix(strPrefix);
    precedence = prec;
    label = lbl;

  }//PolicyRecord

  public String toString() {

    StringBuilder ret = new StringBuilder(128);

    ret.append(prefix.toString());

    ret.append(", ");

    ret.append(precedence);

    ret.append(", ");

    ret.append(label);

    return ret.toString();

  }//toString

}// class PolicyRecord
