/*
 * Labels a Text body as application/xpidf+xml, using the type string's hash as its content code.
 */
package com.galvetix.net.content.application;

/**
 * application/xpidf+xml contents
 */
public class Xpidf_xml extends Text {

  public static final String CONTENT_TYPE = "application/xpidf+xml";

  public String getContentType() {
    return CONTENT_TYPE;
  }

  public int getContentCode() {
    return CONTENT_TYPE.hashCode();
  }
}
