package com.galvetix.web;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

/**
 * A bean that runs only for a session that holds its scope (login(scope) grants it, logout(scope) takes it back).
 * Forms that change data carry the session's sync token in the parameter "sst".
 */
public class ScopeBean extends Bean {
  /** session key of the set of scopes held */
  protected static final String SCOPE_KEY = "^^^SCOPE^^KEY^^^";
  /** session key of the sync token */
  protected static final String SYNC_TOKEN_KEY = "^^^SYNC^^TOKEN^^^";
  /** name of the parameter that carries the sync token */
  public static final String PARAM_SYNC_TOKEN = "sst";
  private static final SecureRandom random = new SecureRandom();
  /** the scope this bean requires, null for none */
  private String strCheckScope = null;

  /** the scope a session must hold to run this bean */
  protected void setCheckScope(String scope) {
    strCheckScope = scope;
  }

  private Set getScopes(boolean create) {
    Set s = (Set) getSessionValue(SCOPE_KEY);
    if (s == null && create) {
      s = new HashSet();
      setSessionValue(SCOPE_KEY, s);
    }
    return s;
  }

  public boolean hasScope(String scope) {
    Set s = getScopes(false);
    return s != null && s.contains(scope);
  }

  /** grants the scope to the session, with a new sync token */
  public void login(String scope) {
    getScopes(true).add(scope);
    setSessionValue(SYNC_TOKEN_KEY, Long.toHexString(random.nextLong()));
  }

  public void logout(String scope) {
    Set s = getScopes(false);
    if (s != null)
      s.remove(scope);
  }

  /** the sync token of the session, for a hidden form field "sst" */
  public String getSyncToken() {
    String t = (String) getSessionValue(SYNC_TOKEN_KEY);
    if (t == null) {
      t = Long.toHexString(random.nextLong());
      setSessionValue(SYNC_TOKEN_KEY, t);
    }
    return t;
  }

  /** true when the request carries the session's sync token */
  public boolean checkSyncToken() {
    String t = (String) getSessionValue(SYNC_TOKEN_KEY);
    return t != null && t.equals(getParam(PARAM_SYNC_TOKEN, null));
  }

  public boolean checkAuth() throws IOException {
    if (!super.checkAuth())
      return false;
    return strCheckScope == null || hasScope(strCheckScope);
  }
}
