/*
 * Labels a text body as application/xml, using that type string's hash as its content code.
 */
package com.galvetix.net.content.application;

import com.galvetix.net.content.TextContent;

/**
 * application/xml
 */
public class Xml extends TextContent {

  public static final String CONTENT_TYPE = "application/xml";

  public String getContentType() {
    return CONTENT_TYPE;
  }

  public int getContentCode() {
    return CONTENT_TYPE.hashCode();
  }
}
