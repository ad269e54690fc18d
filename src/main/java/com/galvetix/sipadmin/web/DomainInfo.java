/*
 * Plain holder for one domain entry. Every string starts empty rather than null and disabled
 * starts false, so any field can be read before it is set.
 */
package com.galvetix.sipadmin.web;

public class DomainInfo
{
  public String name;
  public boolean disabled;
  public String realm;
  public String password;
  public String register;
  public String register_authuser;
  public String invite;
  public String invite_authuser;

  public DomainInfo()
  {
    this.name = "";
    this.disabled = false;
    this.realm = "";
    this.password = "";
    this.register = "";
    this.register_authuser = "";
    this.invite = "";
    this.invite_authuser = "";
  }
}
