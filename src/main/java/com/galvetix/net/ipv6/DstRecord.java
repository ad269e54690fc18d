/*
 * Captures one candidate destination together with the source interface chosen for it. The
 * constructor computes the label, scope, precedence, common prefix length and label agreement
 * once, so that AddressSelector's ordering comparisons can read plain fields.
 */
package com.galvetix.net.ipv6;

import com.galvetix.net.IFstat;

import java.net.Inet6Address;
import java.net.InetAddress;

public class DstRecord {

  /**
   * Kept for toString.
   */
  InetAddress iaDest;

  // Destination is an IPv6 address
  boolean bIPv6=false;

  // Information structure

  String label;
  int scope;
  int precedence;

  IFstat ifSource;
  /**
   * Number of leading bits that the destination shares with the source address.
   */
  int lenMatchedPrefix;

  boolean bMatchedLabel = false;

  int ruleMatched = 0;

  public DstRecord(InetAddress ia,IFstat ifSour) {

    iaDest = ia;
    bIPv6 = iaDest instanceof Inet6Address ? true : false;

    label = AddressSelector.getLabel(ia);
    scope = AddressSelector.getScope(ia);
    precedence = AddressSelector.getPrecedence(ia);

    ifSource = ifSour;
    lenMatchedPrefix = AddressSelector.getCommonPrefixLen(ia,ifSour.addr);
    // The label comes from the policy table and is null when no record matches the destination, in
    // which case this call throws a NullPointerException.
    bMatchedLabel = label.equals(ifSour.label);

  }//DstRecord

  public String toString() {

    StringBuilder sb = new StringBuilder();

    sb.append("ruleMatched: ");
    sb.append(ruleMatched);
    sb.append("\niaDest: ");
    sb.append(iaDest.getHostAddress());
    sb.append("\nscope: ");
    // Adds a fixed "0x0" before the hex digits, so global scope 0x0E prints as "0x0e".
    sb.append("0x0"+Integer.toHexString(scope));
    sb.append("\nlabel: ");
    sb.append(label);
    sb.append("\nprecedence: ");
    sb.append(precedence);
    sb.append("\n-------------------------\nifSource.addr: ");
    sb.append(ifSource.toString());
    sb.append("\nifSource.scope: ");
    sb.append("0x0"+Integer.toHexString(ifSource.scope));
    sb.append("\nifSource.label: ");
    sb.append(ifSource.label);
    sb.append("\nifSource.bPreferredAddress: ");
    sb.append(ifSource.bPreferredAddress ? "preferred" : "deprecated");
    sb.append("\n");

    return sb.toString();

  }//toString

}// class DstRecord
