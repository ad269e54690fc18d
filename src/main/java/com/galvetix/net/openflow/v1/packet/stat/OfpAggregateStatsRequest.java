/*
 * Decodes and encodes the 44-byte aggregate statistics request body: a 40-byte match, one table
 * id, one pad byte and a 16-bit big-endian output port, all at fixed offsets.
 */
package com.galvetix.net.openflow.v1.packet.stat;

import com.galvetix.net.openflow.v1.packet.common.OfpMatch;
import com.galvetix.net.openflow.v1.packet.common.OfpPort;

public class OfpAggregateStatsRequest extends OfpStat {
  public OfpMatch match = null;  // 40
  public byte table_id = 0;  // 1  For a specific table, or 0xff for all tables
  public int out_port = 0;  // 2

  public void parse(byte[] buf, int p, int l) throws Exception {
    match = new OfpMatch();
    match.parse(buf, p);
    p += 40;
    table_id = buf[p++];

    p++;  // pad for 4 byte alignment

    out_port = ((buf[p++] & 0xff) << 8)
               | (buf[p++] & 0xff);
  }

  public int getSize() throws Exception {
    return (40 + 1 + 1 + 2);
  }

  /**
   * When match is null its 40 bytes are skipped rather than written, and they keep whatever buf
   * already holds; table_id and out_port still go to their fixed offsets.
   */
  public void compose(byte[] buf, int p) throws Exception {
    if (match != null) {
      match.compose(buf, p);
    }
    p += 40;
    buf[p++] = table_id;

    p++;  // pad for 4 byte alignment

    buf[p++] = (byte)(out_port>>8);
    buf[p++] = (byte)out_port;
  }

  public void dump(StringBuilder b) throws Exception {
    if (match != null) {
      b.append("<match>---------------------\r\n");
      match.dump(b);
      b.append("</match>--------------------\r\n");
    }
    // table_id is a signed byte, so it is masked with 0xff before hex formatting and prints as
    // "ff" rather than a sign-extended value.
    b.append("table_id: 0x").append(Integer.toHexString(table_id & 0xff));
    if (table_id == (byte)0xff) {
      b.append(" (All Tables)");
    } else if (table_id == (byte)0xfe) {
      b.append(" (Emergency)");
    }
    b.append("\r\nout_port: ");
    OfpPort.portToString(out_port, b);
    b.append("\r\n");
  }
}
