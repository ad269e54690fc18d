package com.galvetix.net.sip.sv.rule.matching.plugins;

import com.galvetix.net.sip.SIPpacket;

import java.util.Properties;

/**
 * page internal plugin class: the header that makes a phone answer a paging call by itself.
 */
public class page {
// static members ------------------------------------------------------------
  /**
   * @param useragent User-Agent of the registered phone
   * @return a deploy pair "header,value": pbx.page.header, by default Call-Info with
   *         answer-after=0
   */
  public static String header(String useragent, SIPpacket spacket, Properties p)
                                                              throws Exception {
    return p.getProperty("pbx.page.header", "Call-Info,<sip:localhost>;answer-after=0");
  }
}
