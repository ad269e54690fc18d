/*
 * Parses RTP telephone-event payloads into 4-byte TelephoneEvent entries held in this Vector, and
 * formats the first event of a full RTP packet as text.
 */
package com.galvetix.net.rtp.payload;

import com.galvetix.net.rtp.RTPpacket;

import java.util.Vector;

public class PtTelephoneEvent extends Vector {

  public PtTelephoneEvent(byte[] data, int idx, int len) {
    // each telephone event occupies 4 bytes
    int cnt = len >> 2;
    for (int i = 0; i < cnt; i++) {
      add(new TelephoneEvent(data, idx + i * 4));
    }
  }

  public static String dump(byte[] data) {
    // The payload follows the fixed header and 4 bytes per CSRC counted in the low 4 bits of byte
    // 0, so a first byte of 0x82 adds 8 bytes.
    int idx = RTPpacket.RTP_HEADER_SIZE + ((data[0] & 0xf) << 2);

    StringBuilder sb = new StringBuilder();
    sb.append("event=").append(data[idx]);
    sb.append(" E=").append((data[idx + 1] & 0x80) >> 7);
    sb.append(" R=").append((data[idx + 1] & 0x40) >> 6);
    sb.append(" volume=").append(data[idx + 1] & 0x3f);
    sb.append(" duration=").append(data[idx + 2] << 8 & 0xff00 |
                                   data[idx + 3] & 0xff);
    return sb.toString();
  }

}
