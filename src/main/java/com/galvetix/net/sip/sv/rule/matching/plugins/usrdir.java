/*
 * Resolves SIP user-directory records for rule matching, reached through the shared static
 * SIPsvListener.listener.auth component. authname derives a name from the request's Authorization
 * or Proxy-Authorization credentials under the auth policy, and getRecord looks up either args[0]
 * or that derived name. Every getter calls getRecord and returns one record field as a string or
 * boolean, or null or false when there is no record. The Properties argument is only used to build
 * the environment for the policy lookup.
 */
package com.galvetix.net.sip.sv.rule.matching.plugins;

import com.galvetix.common.Envrnmt;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.auth.AuthParam;
import com.galvetix.net.sip.auth.AuthPolicy;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.usrdir.UserRecord;

import java.util.Properties;

/**
 * usrdir internal plugin class
 */
public class usrdir {
// static members ------------------------------------------------------------
  public static String authname(String[] args, SIPpacket sip, Properties prop)
                                                             throws Exception {
    // Only requests carrying Authorization or Proxy-Authorization credentials yield a name.
    if (sip.header.get("Proxy-Authorization", 
                       "proxy-authorization") != null ||
        sip.header.get("Authorization", 
                       "authorization") != null) {
      // The policy comes from the rule properties wrapped in an Envrnmt together with the request;
      // its domainname decides the form of the result below.
      AuthPolicy policy= SIPsvListener.listener.auth.getAuthPolicy(new Envrnmt(prop), sip);
      AuthParam ap = AuthParam.getInstance(sip, policy);
      // When AuthParam yields no instance for this request and policy, the credentials give no
      // name and null is returned.
      if (ap != null) {
        // With a policy domain the result is "user@dom", for username "user" and domain "dom".
        // Otherwise it is the bare username.
        if (policy.domainname != null) {
          // The capacity is exact: for "user" and "dom" it is 4 + 1 + 3 = 8.
          StringBuilder sb = new StringBuilder(ap.username.length() + 1 +
                                               policy.domainname.length());
          sb.append(ap.username);
          sb.append('@');
          sb.append(policy.domainname);
          return sb.toString();
        } else {
          return ap.username;
        }
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * The username comes from args[0], or else from the request credentials through authname.
   */
  private static UserRecord getRecord(String[] args, SIPpacket sip, Properties prop)
                                                                    throws Exception {
    // Checked before authname, so no credential parsing happens when there is no auth component.
    if (SIPsvListener.listener.auth == null) return null;
    // A null args array or a null args[0] falls back to the caller's credentials, so a rule can
    // ask about either a named user or the authenticated sender.
    String username = args == null || args[0] == null
                    ? usrdir.authname(args, sip, prop)
                    : args[0];
    // Without a username or an auth component, every getter below sees no record.
    if (username == null || SIPsvListener.listener.auth == null) return null;

    try {
      // The lookup also receives the request method and AOR; any Throwable, Errors included, is
      // turned into null, so a failing directory reads the same as a missing user.
      return SIPsvListener.listener.auth.usrdirLookup(sip, username, 
               sip.requestmethod, sip.aor, null);
    } catch (Throwable t) {
      return null;
    }
  }

  public static boolean lookup(String[] args, SIPpacket sip, Properties prop)
                                                             throws Exception {
    // True only when the directory returned a record.
    return usrdir.getRecord(args, sip, prop) != null;
  }

  public static String uid(String[] args, SIPpacket sip, Properties prop)
                                                      throws Exception {
    // Each getter performs its own lookup, so asking for several fields repeats the directory call
    // and any credential parsing.
    UserRecord ur = usrdir.getRecord(args, sip, prop);
    // Numeric fields are rendered in decimal; for example, uid 1001 gives "1001".
    return ur != null ? Long.toString(ur.uid) : null;
  }

  public static String gid(String[] args, SIPpacket sip, Properties prop)
                                                      throws Exception {
    UserRecord ur = usrdir.getRecord(args, sip, prop);
    return ur != null ? Long.toString(ur.gid) : null;
  }

  public static String username(String[] args, SIPpacket sip, Properties prop)
                                                            throws Exception {
    UserRecord ur = usrdir.getRecord(args, sip, prop);
    return ur != null ? ur.username : null;
  }

  public static boolean authorized(String[] args, SIPpacket sip, Properties prop)
                                                              throws Exception {
    UserRecord ur = usrdir.getRecord(args, sip, prop);
    // A missing record counts as not authorized.
    return ur != null ? ur.bAuthorized : false;
  }

  public static String longname(String[] args, SIPpacket sip, Properties prop) 
                                                            throws Exception {
    UserRecord ur = usrdir.getRecord(args, sip, prop);
    return ur != null ? ur.longname : null;
  }

  public static String password(String[] args, SIPpacket sip, Properties prop) 
                                                            throws Exception {
    UserRecord ur = usrdir.getRecord(args, sip, prop);
    return ur != null ? ur.password : null;
  }

  public static String email(String[] args, SIPpacket sip, Properties prop) 
                                                            throws Exception {
    UserRecord ur = usrdir.getRecord(args, sip, prop);
    return ur != null ? ur.email : null;
  }

  public static String ext(String[] args, SIPpacket sip, Properties pop)
                                                      throws Exception {
    UserRecord ur = usrdir.getRecord(args, sip, pop);
    return ur != null ? (String)ur.ext : null;
  }

  public static String desc(String[] args, SIPpacket sip, Properties pop)
    throws Exception {
    UserRecord ur = usrdir.getRecord(args, sip, pop);
    return ur != null ? ur.desc : null;
  }

  public static String timeexpire(String[] args, SIPpacket sip, Properties prop) 
                                                            throws Exception {
    UserRecord ur = usrdir.getRecord(args, sip, prop);
    // Converted with Long.toString like uid and gid, so the result is the stored number as is,
    // with no date formatting.
    return ur != null ? Long.toString(ur.timeexpire) : null;
  }

  public static String timemake(String[] args, SIPpacket sip, Properties prop) 
                                                            throws Exception {
    UserRecord ur = usrdir.getRecord(args, sip, prop);
    return ur != null ? Long.toString(ur.timemake) : null;
  }

}
