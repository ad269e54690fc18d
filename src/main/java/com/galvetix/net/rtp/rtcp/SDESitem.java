/*
 * Formats one SDES item starting at ofs as a type byte, a length byte, then text. A PRIV item's
 * text is split into a length-prefixed prefix and the remaining value, and any failed read ends
 * the text with a malformed-packet marker.
 */
package com.galvetix.net.rtp.rtcp;

import com.galvetix.common.Logging;

public class SDESitem {
  public static final int TYPE_CNAME = 1;
  public static final int TYPE_NAME  = 2;
  public static final int TYPE_EMAIL = 3;
  public static final int TYPE_PHONE = 4;
  public static final int TYPE_LOC   = 5;
  public static final int TYPE_TOOL  = 6;
  public static final int TYPE_NOTE  = 7;
  public static final int TYPE_PRIV  = 8;
  
  public static String dump(byte[] data, int ofs) {
    StringBuilder sb = new StringBuilder();
    try {
      int st = data[ofs] & 0xff;
      sb.append("type=").append(st);
      int l = data[ofs + 1] & 0xff;
      if (st != TYPE_PRIV) {
        // item =
        //    xxx=(TYPE_CNAME^TYPE_EMAIL...) [1] <len:U8> テキスト
        sb.append(" text[").append(l).append("]=");
        // When the item would run past the end of the array, the bounds check prints empty text
        // instead of failing.
        if (l > 0 && (ofs + 2 + l) <= data.length) {
          sb.append(new String(data, ofs + 2, l));
        }
      } else {
        // item = PRIV [1]  <len:U8>
        //       <prefix_len:U8> <prefix>  <val...>
        if (l > 0) {
          int pl = data[ofs + 2] & 0xff;
          sb.append(" prefix[").append(pl).append("]=");
          if (pl > 0 && (ofs + 3 + pl) <= data.length) {
            sb.append(new String(data, ofs + 3, pl));
          }
          sb.append('\n');
          // The value is what remains after the prefix-length byte and the prefix, so l=10 and
          // pl=4 give vl=5.
          int vl = l - pl - 1;
          sb.append("value[").append(vl).append("]=");
          if (vl > 0 && (ofs + 3 + pl + vl) <= data.length) {
            sb.append(new String(data, ofs + 3 + pl, vl));
          }
        }
      }
    } catch (Exception ex) {
      sb.append("[malformed packet]\n");
      sb.append("[ at ").append(Logging.getExceptionLine(ex)).append("]\n");
    }
    return sb.toString();
  }
  
}
