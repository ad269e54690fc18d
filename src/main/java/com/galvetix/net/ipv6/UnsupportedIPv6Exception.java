/*
 * Checked exception that carries only a message, passed to Exception.
 */
package com.galvetix.net.ipv6;

public class UnsupportedIPv6Exception extends Exception {

  public UnsupportedIPv6Exception(String mess) {

    super(mess);

  }//UnsupportedIPv6Exception

}// class UnsupportedIPv6Exception
