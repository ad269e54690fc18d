/*
 * Decodes and encodes one flow statistics entry, an 88-byte fixed part followed by a variable list
 * of actions, and links further entries of the same reply through statNext. parse checks the
 * entry's own length, reads the fixed fields, and hands the bytes up to the entry's end to
 * OfpActionParser. It then recurses on the rest of the buffer up to l. compose, getSize and dump
 * cover only this entry, while listFlows walks the whole chain. The accessors at the end expose
 * the counters as unsigned BigInteger values and derive a per-second packet rate.
 */
package com.galvetix.net.openflow.v1.packet.stat;

import com.galvetix.net.openflow.packet.stat.OpenFlowFlowStats;
import com.galvetix.net.openflow.v1.packet.action.OfpAction;
import com.galvetix.net.openflow.v1.packet.action.OfpActionParser;
import com.galvetix.net.openflow.v1.packet.common.OfpMatch;
import com.galvetix.str.StrUtil;

import java.math.BigInteger;

public class OfpFlowStats extends OfpStat implements OpenFlowFlowStats {
  /**
   * 2-byte length, table id and pad, 40-byte match, 20 bytes of durations, priority, timeouts and
   * pad, then three 8-byte counters: 2+2+40+20+24 = 88.
   */
  final public static int SIZE = 2+(1+1)+40+(4+4+2+2+2+6)+(8+8+8);

  /**
   * Entry length as read from the wire, actions included. compose writes this value back
   * unchanged; it is not recomputed from getSize.
   */
  public int length = 0;  // 2
  public byte table_id = 0;  // 1
  // 1 for 4 byte-aligned
  public OfpMatch match = null;  // 40
  public long duration_sec = 0;  // 4
  public long duration_nsec = 0;  // 4
  public int priority = 0;  // 2
  public int idle_timeout = 0;  // 2
  public int hard_timeout = 0;  // 2
  // 6 for 4 byte-aligned
  public byte[] cookie = null;  // 8
  public byte[] packet_count = null;  // 8
  public byte[] byte_count = null;  // 8
  public OfpAction action = null;

  public void parse(byte[] buf, int p, int l) throws Exception {
    final int start = p;
    length = ((buf[p++] & 0xff) << 8) | (buf[p++] & 0xff);
    // Rejects a length below the 88-byte fixed part, or one that would run past l or the array
    // end, before any field is read. Example: start 0, length 96, l 90 throws.
    if (length < SIZE || start + length > l || start + length > buf.length) {
      throw new Exception("Invalid flow stats length: " + length);
    }
    // next marks the first byte after this entry, so the action list is bounded by the entry
    // rather than by the whole reply.
    final int next = start + length;

    table_id = buf[p++];

    p++;  // pad for 4 byte alignment

    match = new OfpMatch();
    match.parse(buf, p);
    p += 40;

    // Durations are unsigned 32-bit values built as longs through the 0xffL mask, so high values
    // stay positive.
    duration_sec = ((buf[p++] & 0xffL) << 24)
                   | ((buf[p++] & 0xff) << 16) | ((buf[p++] & 0xff) << 8) | (buf[p++] & 0xff);

    duration_nsec = ((buf[p++] & 0xffL) << 24)
                    | ((buf[p++] & 0xff) << 16) | ((buf[p++] & 0xff) << 8) | (buf[p++] & 0xff);

    priority = ((buf[p++] & 0xff) << 8)
               | (buf[p++] & 0xff);

    idle_timeout = ((buf[p++] & 0xff) << 8)
                   | (buf[p++] & 0xff);

    hard_timeout = ((buf[p++] & 0xff) << 8)
                   | (buf[p++] & 0xff);

    p += 6;  // 6 for 4 byte alignment

    cookie = new byte[8];
    cookie[0] = buf[p++]; cookie[1] = buf[p++]; cookie[2] = buf[p++]; cookie[3] = buf[p++];
    cookie[4] = buf[p++]; cookie[5] = buf[p++]; cookie[6] = buf[p++]; cookie[7] = buf[p++];

    packet_count = new byte[8];
    packet_count[0] = buf[p++]; packet_count[1] = buf[p++]; packet_count[2] = buf[p++]; packet_count[3] = buf[p++];
    packet_count[4] = buf[p++]; packet_count[5] = buf[p++]; packet_count[6] = buf[p++]; packet_count[7] = buf[p++];

    byte_count = new byte[8];
    byte_count[0] = buf[p++]; byte_count[1] = buf[p++]; byte_count[2] = buf[p++]; byte_count[3] = buf[p++];
    byte_count[4] = buf[p++]; byte_count[5] = buf[p++]; byte_count[6] = buf[p++]; byte_count[7] = buf[p++];

    // Bytes between the fixed part and next are actions. An entry whose length is exactly 88 has
    // none, and action stays null.
    if (next > p) {
      action = OfpActionParser.parse(buf, p, next);
      p += action.getLinkedLength();
    }

    // Bytes left before l start another entry, which is parsed recursively into statNext. With two
    // 88-byte entries and l 176, the first ends at p 88 and the second is read from there.
    if (l > p) {
      statNext = new OfpFlowStats();
      statNext.parse(buf, p, l);
    }
  }

  /**
   * Size of this entry only; entries chained through statNext are not counted.
   */
  public int getSize() throws Exception {
    if (action != null) {
      return SIZE+action.getLinkedLength();
    } else {
      return SIZE;
    }
  }

  /**
   * Writes only this entry; statNext is not composed. A null match and the pad areas are skipped,
   * and null counters become zero bytes.
   */
  public void compose(byte[] buf, int p) throws Exception {
    buf[p++] = (byte)(length>>8);
    buf[p++] = (byte)length;
    buf[p++] = table_id;

    p++;  // pad for 4 byte alignment

    if (match != null) {
      match.compose(buf, p);
    }
    p += 40;

    // dur
    buf[p++] = (byte)(duration_sec>>24);
    buf[p++] = (byte)(duration_sec>>16);
    buf[p++] = (byte)(duration_sec>>8);
    buf[p++] = (byte)duration_sec;
    // dur_n
    buf[p++] = (byte)(duration_nsec>>24);
    buf[p++] = (byte)(duration_nsec>>16);
    buf[p++] = (byte)(duration_nsec>>8);
    buf[p++] = (byte)duration_nsec;
    // pri
    buf[p++] = (byte)(priority>>8);
    buf[p++] = (byte)priority;
    //idle
    buf[p++] = (byte)(idle_timeout>>8);
    buf[p++] = (byte)idle_timeout;
    //hard
    buf[p++] = (byte)(hard_timeout>>8);
    buf[p++] = (byte)hard_timeout;

    p += 6;  // pad for 4 byte alignment

    if (cookie != null) {
      buf[p++] = cookie[0]; buf[p++] = cookie[1]; buf[p++] = cookie[2]; buf[p++] = cookie[3];
      buf[p++] = cookie[4]; buf[p++] = cookie[5]; buf[p++] = cookie[6]; buf[p++] = cookie[7];
    } else {
      for (int i = 0; i < 8; i++) {
        buf[p++] = (byte)0;
      }
    }
    if (packet_count != null) {
      buf[p++] = packet_count[0]; buf[p++] = packet_count[1]; buf[p++] = packet_count[2]; buf[p++] = packet_count[3];
      buf[p++] = packet_count[4]; buf[p++] = packet_count[5]; buf[p++] = packet_count[6]; buf[p++] = packet_count[7];
    } else {
      for (int i = 0; i < 8; i++) {
        buf[p++] = (byte)0;
      }
    }
    if (byte_count != null) {
      buf[p++] = byte_count[0]; buf[p++] = byte_count[1]; buf[p++] = byte_count[2]; buf[p++] = byte_count[3];
      buf[p++] = byte_count[4]; buf[p++] = byte_count[5]; buf[p++] = byte_count[6]; buf[p++] = byte_count[7];
    } else {
      for (int i = 0; i < 8; i++) {
        buf[p++] = (byte)0;
      }
    }

    if (action != null) {
      action.composeActions(buf, p);
    }
  }

  public void dump(StringBuilder b) throws Exception {
    b.append("length: ").append(length).append("\r\n");
    b.append("table_id: 0x").append(Integer.toHexString(table_id & 0xff));

    if (match != null) {
      b.append("\r\n<match>---------------------\r\n");
      match.dump(b);
      b.append("</match>--------------------");
    }

    b.append("\r\nduration_sec: ").append(duration_sec).append("\r\n");
    b.append("duration_nsec: ").append(duration_nsec).append("\r\n");
    b.append("priority: ").append(priority).append("\r\n");
    b.append("idle_timeout: ").append(idle_timeout).append("\r\n");
    b.append("hard_timeout: ").append(hard_timeout).append("\r\n");
    if (cookie != null) {
      b.append("cookie: 0x").append(StrUtil.bytes2String(cookie)).append("\r\n");
    }
    if (packet_count != null) {
      b.append("packet_count: ").append(new BigInteger(1, packet_count).toString()).append("\r\n");
    }
    if (byte_count != null) {
      b.append("byte_count: ").append(new BigInteger(1, byte_count).toString()).append("\r\n");
    }

    if (action != null) {
      action.dumpActions(b);
    }
  }

  /**
   * Follows statNext from this entry to the end of the chain and prints one line per entry. It
   * casts each link to OfpFlowStats and reads packet_count and byte_count without null checks,
   * which holds for entries built by parse.
   */
  public void listFlows(StringBuilder b) throws Exception {
    int count = 1;
    OfpFlowStats fs = this;
    do {
      b.append("tbl=").append(fs.table_id).
        append(" pri=").append(fs.priority).append(": ");
      if (fs.match != null) {
        fs.match.dumpLine(b);
        b.append(": ");
      } else {
        b.append("No match : ");
      }
      if (fs.action != null) {
        fs.action.dumpActionsLine(b);
      } else {
        b.append("drop");
      }
      b.append(": ").append("pkt=").append(new BigInteger(1, fs.packet_count).toString()).
        append(" byte=").append(new BigInteger(1, fs.byte_count).toString()).
        append(" idle=").append(fs.idle_timeout).
        append(" hard=").append(fs.hard_timeout).
        append("\r\n");
      fs = (OfpFlowStats) fs.statNext;
      count++;
    } while (fs != null);
  }

  //
  ////////////////////////////////////////////////////////////////////////////
  // Open Flow stats
  //

  public long getDurationSec() {
    return this.duration_sec;
  }

  public BigInteger getPacketCount() {
    if (this.packet_count == null) {
      return null;
    } else {
      return new BigInteger(1, this.packet_count);
    }
  }

  /**
   * Integer division truncates: 1000 packets over 3 seconds give 333. A zero duration returns 0
   * instead of dividing, and duration_nsec is not used.
   */
  public BigInteger getPacketPerSec(BigInteger bigCount) {
    if (bigCount == null) {
      return null;
    } else if (this.duration_sec == 0) {
      return BigInteger.valueOf(0L);
    } else {
      return bigCount.divide(BigInteger.valueOf(this.duration_sec));
    }
  }

  public BigInteger getPacketPerSec() {
    if (this.packet_count == null) {
      return null;
    } else {
      return getPacketPerSec(new BigInteger(1, this.packet_count));
    }
  }

  public BigInteger getByteCount() {
    if (this.byte_count == null) {
      return null;
    } else {
      return new BigInteger(1, this.byte_count);
    }
  }

  /**
   * Returns an empty string when packet_count is unset. Otherwise it shows the total, the rate
   * over duration_sec and, when present, the byte count.
   */
  public String toString() {
    BigInteger bigPacketCount;
    if (this.packet_count == null) {
      return "";
    } else {
      bigPacketCount = new BigInteger(1, this.packet_count);
    }
    StringBuilder b = new StringBuilder();
    b.append("total=").append(bigPacketCount.toString());
    b.append(" packet/sec=").append(getPacketPerSec(bigPacketCount));
    if (this.byte_count != null) {
      b.append(" byte=").append(new BigInteger(1, this.byte_count));
    }
    return b.toString();
  }
}
