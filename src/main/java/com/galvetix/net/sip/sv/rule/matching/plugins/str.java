/*
 * String utility functions for rule matching. Each takes its operands from args and ignores the
 * packet and properties. Missing or null required operands usually give null for string results
 * and false for boolean ones. equals differs, returning true when fewer than two arguments are
 * given.
 */
package com.galvetix.net.sip.sv.rule.matching.plugins;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.str.MsgDigest;
import com.galvetix.str.StrEscape;
import com.galvetix.str.StrUtil;

import java.util.Properties;
import java.util.UUID;

/**
 * str internal plugin class
 */
public class str {
// static members ------------------------------------------------------------
  public static boolean equals(String[] args, SIPpacket sip, Properties prop) 
                                                                 throws Exception {
    // Fewer than two arguments counts as a match.
    if (args == null || args.length < 2) return true;
    int len = args.length - 1;
    // A null first argument matches only if every other argument is also null.
    if (args[0] == null) {
      for (int i = 1; i <= len; i++) if (args[i] != null) return false;
      return true;
    } else {
      // Adjacent pairs are compared, so {"a","a","b"} fails on the second pair. A null after a
      // non-null first value fails before it is dereferenced.
      for (int i = 0; i < len; i++) if (!args[i].equals(args[i + 1])) return false;
    }
    return true;
  }

  public static boolean isdigits(String[] args, SIPpacket sip, Properties prop) 
                                                                 throws Exception {
    return args == null || args[0] == null ? false : StrUtil.isDigits(args[0]);
  }

  public static String trim(String[] args, SIPpacket sip, Properties prop)
                                                         throws Exception {
    return args == null || args[0] == null ? null : args[0].trim();
  }

  public static String reverse(String[] args, SIPpacket sip, Properties prop)
                                                             throws Exception {
    if (args == null || args[0] == null) return null;
    String ss = args[0];
    StringBuilder sb = new StringBuilder(ss.length());
    for (int i = ss.length() - 1; i >= 0; i--) sb.append(ss.charAt(i));
    return sb.toString();
  }

  public static String remove(String[] args, SIPpacket sip, Properties prop)
                                                          throws Exception {
    if (args == null || args.length < 2 || args[0] == null || args[1] == null) return null;
    
    String ss = args[0];
    String sr = args[1];
    StringBuilder sb = new StringBuilder(ss);
    int position = 0;
    int length = sr.length();
    int index;

    // The length check stops an endless loop on an empty pattern. Searching resumes at the
    // deletion point, so a match starting before it is missed: "aabb" with "ab" gives "ab".
    while(length > 0 && (index = sb.indexOf(sr, position)) >= 0) {
      sb.delete(index, index + length);
      position = index;
    }
    return sb.toString();
  }

  public static String substring(String[] args, SIPpacket sip, Properties prop)
                                                             throws Exception {
    if (args == null || args.length < 2 || args[0] == null || args[1] == null) return null;
    try {
      String ss = args[0];
      // Two arguments take the suffix from begin. A third gives an exclusive end index.
      // Non-numeric or out-of-range indices return null through the catch.
      int begin = Integer.parseInt(args[1]);
      if (args.length == 2) return ss.substring(begin);
      if (args[2] == null) return null;
      return ss.substring(begin, Integer.parseInt(args[2]));
    } catch (Exception e) {
      return null;
    }
  }

  public static String hashcode(String[] args, SIPpacket sip, Properties prop)
                                                           throws Exception {
    // Returns String.hashCode in hex, so "a" (97) gives "61".
    return args == null || args[0] == null ? null : Integer.toHexString(args[0].hashCode());
  }

  public static String length(String[] args, SIPpacket sip, Properties prop)
                                                           throws Exception {
    return args == null || args[0] == null ? null : Integer.toString(args[0].length());
  }

  public static String md5(String[] args, SIPpacket sip, Properties prop)
                                                       throws Exception {
    return args == null || args[0] == null ? null : MsgDigest.calcDigestMD5(args[0]);
  }

  public static String sha(String[] args, SIPpacket sip, Properties prop)
                                                       throws Exception {
    return args == null || args[0] == null ? null : MsgDigest.calcDigestSHA(args[0]);
  }

  public static String lowercase(String[] args, SIPpacket sip, Properties prop)
                                                            throws Exception {
    return args == null || args[0] == null ? null : args[0].toLowerCase();
  }

  public static String uppercase(String[] args, SIPpacket sip, Properties prop)
                                                            throws Exception {
    return args == null || args[0] == null ? null : args[0].toUpperCase();
  }

  public static boolean contain(String[] args, SIPpacket sip, Properties prop)
                                                          throws Exception {
    if (args == null || args.length < 2 || args[0] == null || args[1] == null) return false;
    return args[0].indexOf(args[1]) >= 0;
  }

  public static String escape(String[] args, SIPpacket sip, Properties prop)
                                                         throws Exception {
    return args == null || args[0] == null
         ? null
         : StrEscape.escape(args[0]);
  }

  public static String remind(String[] args, SIPpacket sip, Properties prop)
                                                         throws Exception {
    return args == null || args[0] == null
         ? null
         : StrEscape.remind(args[0]);
  }

  public static String replace(String[] args, SIPpacket sip, Properties prop)
                                                           throws Exception {
    if (args == null || args.length < 3 || args[0] == null || args[1] == null || 
        args[2] == null) return null;

    String ss = args[0];
    String sr = args[1];
    String sn = args[2];

    StringBuilder sb = new StringBuilder(ss);
    int position = 0;
    int length = sr.length();
    int lenn = sn.length();
    int index;

    // Searching resumes after the inserted text, so a replacement containing the pattern is not
    // replaced again. Replacing "a" with "aa" in "a" gives "aa" and stops.
    while(length > 0 && (index = sb.indexOf(sr, position)) >= 0) {
      sb.delete(index, index + length);
      sb.insert(index, sn);
      position = index + lenn;
    }
    return sb.toString();
  }

  public static String indexof(String[] args, SIPpacket sip, Properties prop) 
                                                           throws Exception {
    if (args == null || args.length < 2 || args[0] == null || args[1] == null) return null;
    // A third argument is the start index. If it is not a number, parseInt throws out of the
    // method, since there is no catch here.
    int ix = args.length == 2 
           ? args[0].indexOf(args[1])
           : args[0].indexOf(args[1], Integer.parseInt(args[2]));
    // Not found gives null rather than "-1".
    return ix >= 0 ? Integer.toString(ix) : null;
  }

  public static String uuid(String[] args, SIPpacket sip, Properties prop)
                                                          throws Exception {
    // Each call returns a new random UUID; the arguments are ignored.
    return UUID.randomUUID().toString();
  }
}
