/*
 * Holds one public static flag, use, which starts out false.
 */
package com.galvetix.net.ipv6;

public class IPv6Info
{

  public static boolean use=false;


}// class IPv6Info
