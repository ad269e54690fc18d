/*
 * Maps a few HTTP status codes to their full status-line text, such as "101 Switching Protocols".
 * The table is filled once in a static initializer and only read afterwards.
 */
package com.galvetix.net.http;

import java.util.HashMap;

public class HttpCommon
{ 

  static HashMap<Integer,String> tblStatusCode=null;

  static {

    synchronized( HttpCommon.class ) {

      tblStatusCode = new HashMap<Integer,String>();
      tblStatusCode.put(101, "101 Switching Protocols");
      tblStatusCode.put(400, "400 Bad Request");
      tblStatusCode.put(403, "403 Forbidden");
      tblStatusCode.put(404, "404 Not Found");
      tblStatusCode.put(413, "413 Request Entity Too Large");
      tblStatusCode.put(426, "426 Upgrade Required");

    }//synchronized

  }//static

  public static String getResponsePhrase(int code) {

    // The int code is autoboxed to an Integer key, so 404 gives "404 Not Found" and a code that is
    // not in the table, such as 200, gives null.
    return tblStatusCode.get(code);

  }//getResponsePhrase



}// class HttpCommon
