/*
 * Holds an ordered list of policy records, taken from five built-in rows and/or from numbered
 * environment keys. getMatchedRecord finds the record with the longest matching prefix, and
 * getPrecedence and getLabel read their values from it. The methods that change or scan the list
 * synchronize on the table.
 */
package com.galvetix.net.ipv6;

import com.galvetix.common.Envrnmt;
import com.galvetix.str.StrUtil;

import java.net.InetAddress;
import java.util.ArrayList;

public class PolicyTable {

  /**
   * Raw list whose elements are cast back to PolicyRecord on each read.
   */
  private ArrayList tblPolicy=new ArrayList();

  public PolicyTable() throws Exception {

    setDefaultValue();

  }//PolicyTable

  public PolicyTable(Envrnmt env) throws Exception {

    // The built-in rows are loaded unless this flag is false. Environment rows follow and replace
    // any row with an equal prefix.
    if( env.getFlag("net.ipv6.policy.default",true) ) {

      setDefaultValue();

    }

    setEnvValue(env);

  }//PolicyTable

  /**
   * Called from the constructor, so a subclass override runs during construction.
   */
  protected void setDefaultValue() throws Exception {

    tblPolicy.add(new PolicyRecord("::1/128",50,"0"));
    tblPolicy.add(new PolicyRecord("::/0",40,"1"));
    tblPolicy.add(new PolicyRecord("2002::/16",30,"2"));
    tblPolicy.add(new PolicyRecord("::/96",20,"3"));
    tblPolicy.add(new PolicyRecord("::ffff:0:0/96",10,"4"));

  }//setDefaultValue

  protected void setEnvValue(Envrnmt env) throws Exception 
  {

    int i=1;
    String strPolicy = null;

    // Reads keys in sequence, net.ipv6.policy.1, then .2, and so on, stopping at the first one
    // that is missing. Each value must be "prefix,precedence,label": too few fields or a
    // non-numeric precedence throws.
    while( (strPolicy=env.getStr("net.ipv6.policy."+i)) != null ) {

      String [] arryElement = StrUtil.split(strPolicy,',');
      addRecord(arryElement[0].trim(),Integer.parseInt(arryElement[1].trim()),arryElement[2].trim());

      i++;

    }

  }//setEnvValue

  public synchronized void addRecord(String strPrefix,int precedence,String label) 
    throws Exception {

    addRecord(new PolicyRecord(strPrefix,precedence,label));

  }//addRecord

  public synchronized void addRecord(PolicyRecord pr) 
  {

    // Replaces an existing row with an equal prefix. removeRecord drops only the last such row,
    // scanning from the end.
    removeRecord(pr.prefix);
    tblPolicy.add(pr);

  }//addRecord

  public synchronized void addRecordForce(String strPrefix,int precedence,String label) throws Exception {

    addRecordForce(new PolicyRecord(strPrefix,precedence,label));

  }//addRecordForce

  public synchronized void addRecordForce(PolicyRecord pr) {

    // Appends without removing anything, so rows with equal prefixes can coexist.
    tblPolicy.add(pr);

  }//addRecordForce

  public synchronized void removeRecord(AddrPrefix addrPrefix) {

    PolicyRecord pr = null;
    int size = tblPolicy.size();
    
    for( int i=size-1 ; i>=0 ; i-- ) {

      pr = (PolicyRecord) tblPolicy.get(i);

      if( pr.prefix.equals(addrPrefix) ) {

        tblPolicy.remove(i);
        break;

      }

    }//for

  }//removeRecord

  public synchronized String toString() {

    PolicyRecord pr = null;
    int size = tblPolicy.size();

    StringBuilder ret = new StringBuilder(256);

    ret.append("# prefix, precedence, label");
    ret.append('\n');

    for( int i=0 ; i<size ; i++ ) {

      pr = (PolicyRecord) tblPolicy.get(i);

      ret.append(pr.toString());
      ret.append('\n');

    }

    return ret.toString();

  }//toString

  public synchronized PolicyRecord getMatchedRecord(InetAddress ia) {

    PolicyRecord pr = null;
    PolicyRecord prwk = null;
    int size = tblPolicy.size();

    for( int i=0 ; i<size ; i++ ) {

      pr = (PolicyRecord) tblPolicy.get(i);

      if( pr.prefix.isMatched(ia) ) {

        if( prwk == null ) {

          prwk = pr;

        } else if( pr.prefix.getLength() > prwk.prefix.getLength() ) {

          prwk = pr;

        }

      }

    }//for

    return prwk;

  }//getMatchedRecord

  public int getPrecedence(InetAddress ia) {

    PolicyRecord pr = getMatchedRecord(ia);
    if( pr != null ) return pr.precedence;

    // -1 signals that no record matched.
    return -1;

  }//getPrecedence

  public String getLabel(InetAddress ia) {

    PolicyRecord pr = getMatchedRecord(ia);
    if( pr != null ) return pr.label;

    return null;

  }//getLabel

 }// class PolicyTable
