/*
 * Converts args[0] to or from URL form encoding with UTF-8 through java.net, returning null when
 * args[0] is missing.
 */
package com.galvetix.net.sip.sv.rule.matching.plugins;

import com.galvetix.net.sip.SIPpacket;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * url internal plugin class
 */
public class url {
// static members ------------------------------------------------------------
  public static String encode(String[] args, SIPpacket sip, Properties prop)
                                                         throws Exception {
    // Form encoding turns a space into "+" rather than "%20".
    return args == null || args[0] == null ? null : URLEncoder.encode(args[0], "UTF-8");
  }

  public static String decode(String[] args, SIPpacket sip, Properties prop)
                                                         throws Exception {
    // Decoding turns "+" into a space. A malformed % sequence throws IllegalArgumentException out
    // of the method.
    return args == null || args[0] == null ? null : URLDecoder.decode(args[0], "UTF-8");
  }
}
