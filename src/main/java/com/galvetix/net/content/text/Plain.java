/*
 * Text content typed text/plain; its content code is the hash of that string.
 */
package com.galvetix.net.content.text;

import com.galvetix.net.content.TextContent;

public class Plain extends TextContent
{
  public static final String CONTENT_TYPE = "text/plain";

  public Plain() {}

  public String getContentType() { return CONTENT_TYPE; }

  public int getContentCode() { return CONTENT_TYPE.hashCode(); }
}
