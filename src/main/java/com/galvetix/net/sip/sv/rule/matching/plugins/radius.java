/*
 * Rule-matching plugin functions that support RADIUS authentication. The two setters record a
 * service type and vendor-specific attribute values in the shared Properties. preauth and auth
 * query the listener's user directory only when it is a RadiusAuth, and copy fields of the
 * returned record into the same Properties under "preauth." or "auth." keys. Each function returns
 * "true", "false" or null as a string. Null means missing arguments, a non-RADIUS directory, or no
 * record. The Properties object is also passed into the RADIUS calls themselves.
 */
package com.galvetix.net.sip.sv.rule.matching.plugins;

import com.galvetix.common.Envrnmt;
import com.galvetix.net.radius.RadiusAuth;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.auth.AuthParam;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.usrdir.UserRecord;

import java.util.Properties;

/**
 * radius internal plugin class
 */
public class radius {
// static members ------------------------------------------------------------
  public static String setservicetype(String[] args, SIPpacket sip, Properties prop)
                                                           throws Exception {
    // Without a non-null first argument nothing is stored and null is returned.
    if (args == null || args.length <= 0 || args[0] == null) return null;
    prop.setProperty("radius.auth.servicetype", args[0]);
    return "true";
  }

  public static String setvsa(String[] args, SIPpacket sip, Properties prop) 
                                                           throws Exception {
    // Three non-null arguments are required (vendor, attribute, value); any further arguments are
    // ignored.
    if (args == null || args.length <= 2 || args[0] == null ||
        args[1] == null || args[2] == null) return null;
    // The flag is set on every successful call, whichever vendor and attribute pair is stored.
    prop.setProperty("radius.auth.vsa", "true");
    // The key is radius.auth.vsa.<args[0]>.<args[1]>, so {"9","1","x"} stores "x" under
    // radius.auth.vsa.9.1. Repeating the same pair overwrites the earlier value.
    StringBuilder sb = new StringBuilder();
    sb.append("radius.auth.vsa");
    sb.append('.');
    sb.append(args[0]);
    sb.append('.');
    sb.append(args[1]);
    prop.setProperty(sb.toString(), args[2]);
    return "true";
  }

  public static String preauth(String[] args, SIPpacket sip, Properties prop)
                                                           throws Exception {
    // Nothing is written to the properties unless the directory is a RadiusAuth.
    if (!(SIPsvListener.listener.auth.usrdir instanceof RadiusAuth)) return null;

    String username = null;
    String from     = null;
    String to       = null;
    String callid   = null;

    // Positional arguments are optional. A short array or a null entry leaves that field null.
    if (args != null) {
      if (args.length > 0 && args[0] != null) username = args[0];
      if (args.length > 1 && args[1] != null) from     = args[1];
      if (args.length > 2 && args[2] != null) to       = args[2];
      if (args.length > 3 && args[3] != null) callid   = args[3];
    }

    // Both username and from are then taken from the From header, replacing any from argument. A
    // missing user part becomes the empty string.
    if (username == null) { // the parameter 'username' is not given
      String user = sip.header.get("From", "from");
      username = SIPprotocol.getUserPart(user);
      from = SIPprotocol.getUri(user);
      if (username == null) username = "";
    }

    // The destination URI falls back to the To header only when no third argument was given.
    if (to == null) {
      to = SIPprotocol.getUri(sip.header.get("To", "to"));
    }

    RadiusAuth ra = (RadiusAuth)SIPsvListener.listener.auth.usrdir;
    UserRecord ur = ra.preauth(username, from, to, callid, sip, prop);
    if (ur != null) {
      // Negative return codes are not stored.
      if (ur.codeReturn >= 0)
        prop.setProperty("preauth.h323-return-code", 
                         Integer.toString(ur.codeReturn));
      // -1 means no credit time. Other values are multiplied by 1000, so 30 is stored as "30000".
      if (ur.lenCreditTime != -1L)
        prop.setProperty("preauth.h323-credit-time", 
                         Long.toString(ur.lenCreditTime * 1000L));
      if (ur.amountCredit != null)
        prop.setProperty("preauth.h323-credit-amount", ur.amountCredit);
      if (ur.szCurrency != null)
        prop.setProperty("preauth.h323-currency", ur.szCurrency);
      // The authorization result is written to the properties and also returned, so callers can
      // use either.
      prop.setProperty("preauth.result", ur.bAuthorized ? "true" : "false");
      return ur.bAuthorized ? "true" : "false";
    } else {
      // With no record, preauth.* keys from earlier calls are left as they were.
      return null;
    }
  }

  public static String auth (String[] args, SIPpacket sip, Properties prop) 
                                                throws Exception {
    if (!(SIPsvListener.listener.auth.usrdir instanceof RadiusAuth)) return null;

    // Auth info is taken from the packet for the realm of the auth policy built from the current
    // properties. If there is none, the method returns null without a lookup.
    String data = AuthParam.getAuthInfo(sip,
	    	SIPsvListener.listener.auth.getAuthPolicy(new Envrnmt(prop), sip).realm);
    if (data != null) {
      RadiusAuth ra = (RadiusAuth)SIPsvListener.listener.auth.usrdir;
      // The lookup receives the username parameter parsed from the auth data, the request method,
      // the AOR and the raw auth data.
      UserRecord ur = ra.lookup(AuthParam.getParam(data, "username"),
                                sip.requestmethod, sip.aor, data, prop);
      if (ur != null) {
        // The field mapping is the same as in preauth, but under the auth. prefix.
        if (ur.codeReturn >= 0)
          prop.setProperty("auth.h323-return-code", 
                           Integer.toString(ur.codeReturn));
        if (ur.lenCreditTime != -1L)
          prop.setProperty("auth.h323-credit-time",
                           Long.toString(ur.lenCreditTime * 1000L));
        if (ur.amountCredit != null)
          prop.setProperty("auth.h323-credit-amount", ur.amountCredit);
        if (ur.szCurrency != null)
          prop.setProperty("auth.h323-currency", ur.szCurrency);
        prop.setProperty("auth.result", ur.bAuthorized ? "true" : "false");
        return ur.bAuthorized ? "true" : "false";
      } else {
        return null;
      }
    } else {
      return null;
    }
  }
}
