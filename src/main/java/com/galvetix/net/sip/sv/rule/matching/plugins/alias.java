package com.galvetix.net.sip.sv.rule.matching.plugins;

import com.galvetix.net.sip.SIPpacket;
import com.galvetix.sipadmin.alias.AliasRecord;
import com.galvetix.sipadmin.alias.SqlAliasDB;

import java.util.Properties;

/**
 * alias internal plugin class: reads the alias table (t_alias) kept by the web admin, at the
 * JDBC settings alias.driver and alias.url of the server properties.
 */
public class alias {
// static members ------------------------------------------------------------
  static SqlAliasDB db = null;
  static String szError = "";

  static synchronized SqlAliasDB getDB(Properties prop) {
    if (db == null) {
      try {
        db = new SqlAliasDB(prop);
      } catch (Exception e) {
        szError = e.getMessage();
        return null;
      }
    }
    return db;
  }

  /**
   * $alias.lookup(name) or $alias.lookup(name, group): the entity name of the alias, or null when
   * there is none.
   */
  public static String lookup(String[] args, SIPpacket sip, Properties prop)
                                                               throws Exception {
    if (args == null || args[0] == null) return null;
    SqlAliasDB d = getDB(prop);
    if (d == null) return null;
    AliasRecord rec = args.length > 1 && args[1] != null
                    ? d.lookup(args[1], args[0])
                    : d.lookup(args[0]);
    return rec != null ? rec.entity_name : null;
  }

  /**
   * Used by the dbinfo command: whether the alias database can be reached.
   */
  public static boolean isRunning(Properties prop) {
    SqlAliasDB d = getDB(prop);
    return d != null && d.isRunning();
  }

  public static String getLastError() {
    return db != null ? db.getError() : szError;
  }
}
