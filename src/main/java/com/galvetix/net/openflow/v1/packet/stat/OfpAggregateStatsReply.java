/*
 * Decodes and encodes the 24-byte aggregate statistics reply body: two 8-byte counters kept as raw
 * big-endian bytes, then a 32-bit flow count and 4 pad bytes. parse fills the fields from a
 * buffer, and compose writes them back at the same offsets. getSize reports the fixed length, and
 * dump renders the fields as text.
 */
package com.galvetix.net.openflow.v1.packet.stat;

import java.math.BigInteger;

public class OfpAggregateStatsReply extends OfpStat {
  public byte[] packet_count = null;  // 8
  public byte[] byte_count = null;  // 8
  public long flow_count = 0;  // 4
  // 4 pad

  public void parse(byte[] buf, int p, int l) throws Exception {
    // The counters stay as raw bytes because an unsigned 64-bit value does not fit a Java long;
    // BigInteger turns them into numbers only when they are shown.
    packet_count = new byte[8];
    packet_count[0] = buf[p++]; packet_count[1] = buf[p++]; packet_count[2] = buf[p++]; packet_count[3] = buf[p++];
    packet_count[4] = buf[p++]; packet_count[5] = buf[p++]; packet_count[6] = buf[p++]; packet_count[7] = buf[p++];

    byte_count = new byte[8];
    byte_count[0] = buf[p++]; byte_count[1] = buf[p++]; byte_count[2] = buf[p++]; byte_count[3] = buf[p++];
    byte_count[4] = buf[p++]; byte_count[5] = buf[p++]; byte_count[6] = buf[p++]; byte_count[7] = buf[p++];

    // The first byte is masked with 0xffL, so the value is built as a long and stays unsigned:
    // bytes 80 00 00 01 give 2147483649, not a negative int.
    flow_count = ((buf[p++] & 0xffL) << 24)
                 | ((buf[p++] & 0xff) << 16) | ((buf[p++] & 0xff) << 8) | (buf[p++] & 0xff);
  }

  public int getSize() throws Exception {
    return (8 + 8 + 4 + 4);
  }

  public void compose(byte[] buf, int p) throws Exception {
    // A counter that was never set is written as eight zero bytes, so the following fields still
    // land at their fixed offsets.
    if (packet_count != null) {
      buf[p++] = packet_count[0]; buf[p++] = packet_count[1];
      buf[p++] = packet_count[2]; buf[p++] = packet_count[3];
      buf[p++] = packet_count[4]; buf[p++] = packet_count[5];
      buf[p++] = packet_count[6]; buf[p++] = packet_count[7];
    } else {
      for (int i = 0; i < 8; i++) {
        buf[p++] = (byte)0;
      }
    }
    if (byte_count != null) {
      buf[p++] = byte_count[0]; buf[p++] = byte_count[1];
      buf[p++] = byte_count[2]; buf[p++] = byte_count[3];
      buf[p++] = byte_count[4]; buf[p++] = byte_count[5];
      buf[p++] = byte_count[6]; buf[p++] = byte_count[7];
    } else {
      for (int i = 0; i < 8; i++) {
        buf[p++] = (byte)0;
      }
    }
    buf[p++] = (byte)(flow_count>>24);
    buf[p++] = (byte)(flow_count>>16);
    buf[p++] = (byte)(flow_count>>8);
    buf[p++] = (byte)flow_count;
  }

  public void dump(StringBuilder b) throws Exception {
    if (packet_count != null) {
      // BigInteger reads the 8 bytes as unsigned big-endian.
      b.append("packet_count: ").append(new BigInteger(1, packet_count).toString());
    }
    if (byte_count != null) {
      b.append("\r\nbyte_count: ").append(new BigInteger(1, byte_count).toString());
    }
    b.append("\r\nflow_count: ").append(flow_count).append("\r\n");
  }
}
