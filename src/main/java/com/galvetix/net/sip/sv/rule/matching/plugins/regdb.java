/*
 * Rule-matching plugin functions that answer questions about registrations held by the Registrar.
 * Most of them resolve one RegisteredRecord through getRegRecord and return a single field of it.
 * A missing record gives null, false, "" or "error", depending on the function. regnum, recordnum
 * and registeredsender do not use getRegRecord. They read the register plugin's counter, count
 * matching records, or check the From header against the packet's remote address.
 */
package com.galvetix.net.sip.sv.rule.matching.plugins;

import com.galvetix.net.AddressCommon;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.sv.management.plugins.register;
import com.galvetix.net.sip.sv.registrar.RegisteredRecord;
import com.galvetix.net.sip.sv.registrar.Registrar;

import java.util.Properties;

/**
 * regdb internal plugin class
 */
public class regdb {
// static members ------------------------------------------------------------
  static RegisteredRecord getRegRecord(String[] args, SIPpacket sip) {
    // The URI to look up is args[0] when arguments are given. Otherwise it is the To header for
    // REGISTER and sip.request for other methods. Any exception, including from an empty args
    // array, yields null.
    try {
      String uri = args == null 
                 ? sip.hashrequest == SIPheader.REQ_REGISTER
		   ? sip.header.get("To", "to")
		   : sip.request
                 : args[0];
      return Registrar.lookup(uri);
    } catch (Exception e) {
      return null;
    }
  }

  public static String regnum(String[] args, SIPpacket sip, Properties prop)
                                                               throws Exception {
    // The counter is read from the register plugin; the arguments are ignored.
    return Integer.toString(register.cntRegister);
  }

  public static boolean registered(String[] args, SIPpacket sip, Properties prop) 
                                                               throws Exception {
    return getRegRecord(args, sip) != null;
  }

  public static String uri(String[] args, SIPpacket sip, Properties prop) 
                                                      throws Exception {
    RegisteredRecord rr = getRegRecord(args, sip);
    return rr != null ? rr.urlOriginal : null;
  }

  public static String addr(String[] args, SIPpacket sip, Properties prop) 
                                                       throws Exception {
    RegisteredRecord rr = getRegRecord(args, sip);
    // Returns null both when there is no record and when the record has no mapped address.
    return rr == null || rr.apMapped == null
         ? null
         : rr.apMapped.getAddrPortStr();
  }

  public static String ua(String[] args, SIPpacket sip, Properties prop) 
    throws Exception {
    RegisteredRecord rr = getRegRecord(args, sip);
    return rr != null 
         ? rr.useragent
         : null;
  }

  public static String requester(String[] args, SIPpacket sip, Properties prop) 
    throws Exception {
    RegisteredRecord rr = getRegRecord(args, sip);
    return rr != null 
         ? rr.requester
         : null;
  }

  public static boolean innat(String[] args, SIPpacket sip, Properties prop) throws Exception {
    RegisteredRecord rr = getRegRecord(args, sip);
    // When no record is found the answer is false.
    return rr != null 
         ? rr.bAwake
         : false;
  }

  public static boolean registeredsender(String[] args, SIPpacket sip, Properties prop)
                                                                   throws Exception {
    // The lookup uses the From header, not args. The result is true only when the packet's remote
    // address equals the record's mapped address.
    RegisteredRecord rr = 
      Registrar.lookup(sip.header.get("From", "from"));
    return rr != null && sip.apRemote.equals(rr.apMapped);
  }

  public static String registrar(String[] args, SIPpacket sip, Properties prop) 
    throws Exception {
    RegisteredRecord rr = getRegRecord(args, sip);
    return rr == null || rr.apRegistrar == null
         ? null
         : rr.apRegistrar.getAddrPortStr();
  }

  public static String attribute(String[] args, SIPpacket sip, Properties prop) 
    throws Exception {
    RegisteredRecord rr = getRegRecord(args, sip);
    // Returns the empty string rather than null when there is no record, unlike the other field
    // getters.
    return rr != null 
         ? rr.attribute
         : "";
  }

  public static String recordnum(String[] args, SIPpacket sip, Properties prop) 
                                                         throws Exception {
    // Returns "0" when args is null or the lookup returns no array.
    if (args != null) {
      RegisteredRecord[] rra = Registrar.lookupArry(args[0], false);
      if (rra != null) return Integer.toString(rra.length);
    }
    return "0";
  }

  public static String transport(String[] args, SIPpacket sip, Properties prop) 
    throws Exception {
    RegisteredRecord rr = getRegRecord(args, sip);
    return rr != null 
         ? rr.transport
         : null;
  }

  public static String istrustedaddr(String[] args, SIPpacket sip, Properties prop)
                                                               throws Exception {
    // args[0] is the registration URI and args[1] an IPv4 address. Fewer than two arguments, or no
    // record, gives "error".
    if (args != null && args.length >= 2) {
      RegisteredRecord rr = getRegRecord(args, sip);
      if (rr != null) {
        // A zero ipTrustedRangeIn answers "true" without checking args[1].
        if (rr.ipTrustedRangeIn == 0) return "true";
        return rr.isInTrustedIPrange(AddressCommon.toLongV4(args[1]))
             ? "true"
             : "false";
      }
    } 
    return "error";
  }
}
