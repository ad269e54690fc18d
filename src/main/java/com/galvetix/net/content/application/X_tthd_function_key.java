/*
 * Holds an application/x-tthd-function-key body as text, and parseData scans it line by line for
 * the first "name=value" line whose name, trimmed and lower-cased, is "signal", keeping its
 * trimmed value. getSignal reads that field, so it stays null until parseData has found such a
 * line.
 */
package com.galvetix.net.content.application;

import com.galvetix.net.content.TextContent;

/**
 * application/x-tthd-function-key contents
 */
public class X_tthd_function_key extends TextContent {

  public static final String CONTENT_TYPE = "application/x-tthd-function-key";

  private String signal;

  public String getContentType() {
    return CONTENT_TYPE;
  }

  public int getContentCode() {
    return CONTENT_TYPE.hashCode();
  }

  public void parseData() {
    String str = toString();
    int p0 = 0;

    do {
      String line;
      int idx = str.indexOf('\n', p0);

      if (idx >= 0) {
        line = str.substring(p0, idx);
      } else {
        line = str.substring(p0);
      }
      int eq = line.indexOf('=');
      if (eq > 0) {
        String n = line.substring(0, eq).trim().toLowerCase();
        String v = line.substring(eq+1).trim();

        if (n.equals("signal") == true) {
          signal = v;
          break;
        }
      }
      // On the last line idx is -1, so p0 becomes 0 and the loop ends.
      p0 = idx + 1;
    } while (p0 > 0);
  }

  /**
   * Value of the "signal" parameter in the body
   * @return value of the "signal" parameter
   */
  public String getSignal() {
    return signal;
  }
}
