/*
 * Renders a compound RTCP datagram as readable text. packetDump walks the packets one after
 * another, reading each type from byte 1 and its length in 32-bit words minus one from bytes 2-3.
 * It hands each packet to packetDumpSub, which prints the common header and then the type-specific
 * body, passing report blocks to dumpReportBlk and dumpReportBlkSub and SDES chunks to dumpChunk
 * and SDESitem.dump. Every helper catches its own exception and appends a malformed-packet marker,
 * so text gathered before a bad read is kept.
 */
package com.galvetix.net.rtp.rtcp;

import com.galvetix.common.Logging;
import com.galvetix.str.StrDate;

import java.net.DatagramPacket;

public class RTCPpacket {
  public static final int PT_SR   = 200;
  public static final int PT_RR   = 201;
  public static final int PT_SDES = 202;
  public static final int PT_BYE  = 203;
  public static final int PT_APP  = 204;
  
  /**
   * Indexed by pt - PT_SR, so the order must stay SR, RR, SDES, BYE, APP to match types 200 to
   * 204.
   */
  public static final String[] namePacketType = {
    "SR",
    "RR",
    "SDES",
    "BYE",
    "APP"
  };
  
  public static final int PACKET_SIZE = 200;

  /**
   Formats every RTCP packet contained in the datagram as readable text.
   */
  public static String packetDump(DatagramPacket packet) {
    byte[] data = packet.getData();
    int len = packet.getLength();
    int pos0 = 0;
    StringBuilder sb = new StringBuilder();
    sb.append("RTCP: from ").append(packet.getAddress().getHostAddress());
    sb.append(':').append(packet.getPort());
    sb.append(" =====================================\r\n");
    int pt;
    // The walk ends when fewer than two bytes remain or the type byte falls outside 200-204, so
    // trailing bytes or an unknown type stop the dump.
    while (len > pos0 + 1 && (pt = data[pos0 + 1] & 0xff) >= PT_SR && pt <= PT_APP) {
      int ln = ((data[pos0 + 2] << 8) & 0xff00) |
        (data[pos0 + 3] & 0xff);
      sb.append(packetDumpSub(pos0, pt, ln, data));
      // Skips the whole packet: the length counts the words after the first, so ln=6 advances 28
      // bytes, an SR with no report blocks.
      pos0 += (ln + 1) * 4;
      sb.append("========================================================\r\n");
    }
    return sb.toString();
  }
  
  private static String packetDumpSub(int pos0, int pt, int ln, byte[] data) {
    StringBuilder sb = new StringBuilder();
    try {
      sb.append(namePacketType[pt - PT_SR]);
      sb.append('(').append(pt).append(')');
      sb.append(" ver=").append((data[pos0] & 0xc0) >> 6);
      sb.append(" padding=").append((data[pos0] & 0x20) >> 5);
      // The low 5 bits of byte 0 are read as a report count, a source count or a subtype,
      // depending on the type.
      if (pt == PT_SR || pt == PT_RR) {
        sb.append(" RC=");
      } else if (pt == PT_SDES || pt == PT_BYE) {
        sb.append(" SC=");
      } else if (pt == PT_APP) {
        sb.append(" subtype=");
      }
      sb.append(data[pos0] & 0x1f);
      sb.append(" len=").append(ln);
      if (pt == PT_SR || pt == PT_RR) {
        sb.append(" SSRC=");
        // Masking with a long keeps the 32-bit identifier unsigned, so bytes FF 00 00 01 print
        // 4278190081 rather than a negative number.
        sb.append((data[pos0 + 4] << 24 & 0xff000000L) |
                  (data[pos0 + 5] << 16 & 0xff0000) |
                  (data[pos0 + 6] << 8 & 0xff00) |
                  (data[pos0 + 7] & 0xff));
      } else if (pt == PT_BYE || pt == PT_APP) {
        sb.append("SSRC/CSRC=");
        sb.append((data[pos0 + 4] << 24 & 0xff000000L) |
                  (data[pos0 + 5] << 16 & 0xff0000) |
                  (data[pos0 + 6] << 8 & 0xff00) |
                  (data[pos0 + 7] & 0xff));
      }
      sb.append('\n');
      if (pt == PT_SR) {
        if (ln > 1) {
          // Bytes 10-13 are the middle 32 bits of the 64-bit NTP timestamp: the low half of the
          // seconds word and the high half of the fraction.
          long tsNTP = (data[pos0 + 10] << 24 & 0xff000000L) |
            (data[pos0 + 11] << 16 & 0xff0000) |
            (data[pos0 + 12] << 8 & 0xff00) |
            (data[pos0 + 13] & 0xff);
          sb.append("ts-NTP=").append(tsNTP);
          sb.append('(').append(StrDate.dateSimple(tsNTP)).append(")\n");
          sb.append(" ts-RTP=");
          sb.append((data[pos0 + 16] << 24 & 0xff000000L) |
                    (data[pos0 + 17] << 16 & 0xff0000) |
                    (data[pos0 + 18] << 8 & 0xff00) |
                    (data[pos0 + 19] & 0xff));
          sb.append('\n');
          sb.append("send-pkt-cnt=");
          sb.append((data[pos0 + 20] << 24 & 0xff000000L) |
                    (data[pos0 + 21] << 16 & 0xff0000) |
                    (data[pos0 + 22] << 8 & 0xff00) |
                    (data[pos0 + 23] & 0xff));
          sb.append(" send-oct-cnt=");
          sb.append((data[pos0 + 24] << 24 & 0xff000000L) |
                    (data[pos0 + 25] << 16 & 0xff0000) |
                    (data[pos0 + 26] << 8 & 0xff00) |
                    (data[pos0 + 27] & 0xff));
          sb.append('\n');
          // Header, SSRC and sender info take 7 words, so ln=6 means no blocks; each block is 6
          // words, so ln=12 gives one block at offset 28.
          if (ln > 6) {
            sb.append(dumpReportBlk(data, pos0 + 28, ln - 6));
          }
        }
      } else if (pt == PT_RR) {
        if (ln > 1) {
          // An RR has only the header and SSRC before its blocks, so the blocks begin at byte 8
          // and fill ln - 1 words.
          sb.append(dumpReportBlk(data, pos0 + 8, ln - 1));
        }
      } else if (pt == PT_SDES) {
        if (ln > 0) {
          sb.append(dumpChunk(data, pos0 + 4, ln));
        }
      } else if (pt == PT_BYE) {
        int sc = data[pos0] & 0x1f;
        // ln counts the words after the header; once sc identifiers fill sc words, a larger ln
        // leaves room for the reason, so sc=1 and ln=2 puts it at byte 8.
        if (ln > sc) {
          // The reason length is read right after the SC source identifiers.
          int r = pos0 + 4 + sc * 4;
          int l = data[r] & 0xff;
          sb.append("reason[").append(l).append("]=");
          if (l > 0) {
            sb.append(new String(data, r + 1, l));
          }
          sb.append('\n');
        }
      } else if (pt == PT_APP) {
        if (ln > 1) {
          // The 4-character name follows the header and SSRC, and ln > 1 means both of those words
          // are present.
          sb.append(" name=").append(new String(data, pos0 + 8, 4));
          sb.append('\n');
        }
      }
    } catch (Exception ex) {
      // The marker replaces only the rest of this packet; packetDump still steps to the next one
      // using the length it already read.
      sb.append("[malformed packet]\n");
      sb.append("[ at ").append(Logging.getExceptionLine(ex)).append("]\n");
    }
    return sb.toString();
  }

  private static String dumpReportBlk(byte[] data, int pos0, int len) {
    StringBuilder sb = new StringBuilder();
    try {
      // Each report block is 6 words (24 bytes), so 13 words yield 2 blocks and the last word is
      // not shown.
      int ln = len / 6;
      for (int i = 0; i < ln; i++) {
        sb.append("--------------------------------------------------------\n");
        sb.append("report-blk.").append(i + 1).append(' ');
        sb.append(dumpReportBlkSub(data, pos0 + i * 24));
        sb.append('\n');
      }
    } catch (Exception ex) {
      sb.append("[malformed packet]\n");
      sb.append("[ at ").append(Logging.getExceptionLine(ex)).append("]\n");
    }
    return sb.toString();
  }

  private static String dumpReportBlkSub(byte[] data,int pos0) {
    StringBuilder sb = new StringBuilder();
    try {
      sb.append("SSRC-id=");
      sb.append((data[pos0] << 24 & 0xff000000L) |
                (data[pos0 + 1] << 16 & 0xff0000) |
                (data[pos0 + 2] << 8 & 0xff00) |
                (data[pos0 + 3] & 0xff));
      sb.append(" fraction-lost=");
      sb.append(data[pos0 + 4] & 0xff);
      sb.append(" cmp-lost=");
      // Cumulative loss is 24 bits, printed unsigned without sign extension.
      sb.append((data[pos0 + 5] << 16 & 0xff0000) |
                (data[pos0 + 6] << 8 & 0xff00) |
                (data[pos0 + 7] & 0xff));
      sb.append('\n');
      // The extended highest sequence number is shown as two parts: its high 16 bits as the cycle
      // count and its low 16 bits.
      sb.append("seq-cycle-cnt=");
      sb.append((data[pos0 + 8] << 8 & 0xff00) |
                (data[pos0 + 9] & 0xff));
      sb.append(" seq-high-recv=");
      sb.append((data[pos0 + 10] << 8 & 0xff00) |
                (data[pos0 + 11] & 0xff));
      sb.append(" intvl-jitter=");
      sb.append((data[pos0 + 12] << 24 & 0xff000000L) |
                (data[pos0 + 13] << 16 & 0xff0000) |
                (data[pos0 + 14] << 8 & 0xff00) |
                (data[pos0 + 15] & 0xff));
      sb.append('\n');
      sb.append("LSR=");
      sb.append((data[pos0 + 16] << 24 & 0xff000000L) |
                (data[pos0 + 17] << 16 & 0xff0000) |
                (data[pos0 + 18] << 8 & 0xff00) |
                (data[pos0 + 19] & 0xff));
      sb.append(" DLSR=");
      sb.append((data[pos0 + 20] << 24 & 0xff000000L) |
                (data[pos0 + 21] << 16 & 0xff0000) |
                (data[pos0 + 22] << 8 & 0xff00) |
                (data[pos0 + 23] & 0xff));
    } catch (Exception ex) {
      sb.append("[malformed packet]\n");
      sb.append("[ at ").append(Logging.getExceptionLine(ex)).append("]\n");
    }
    return sb.toString();
  }
  
  private static String dumpChunk(byte[] data, int pos0, int len) {
    StringBuilder sb = new StringBuilder();
    try {
      int cnt = 0;
      // len counts 32-bit words, so the chunk area ends 4*len bytes past its start.
      int posEnd = pos0 + len * 4;
      while (posEnd > pos0) {
        cnt++;
        sb.append("--------------------------------------------------------\n");
        sb.append("chunk.").append(cnt).append(" SSRC/CSRC=");
        sb.append((data[pos0] << 24 & 0xff000000L) |
                  (data[pos0 + 1] << 16 & 0xff0000) |
                  (data[pos0 + 2] << 8 & 0xff00) |
                  (data[pos0 + 3] & 0xff));
        sb.append('\n');
        pos0 += 4;
        if (posEnd <= pos0) {
          break;
        }
        // Items run until a zero type byte, and each takes 2 bytes plus its length byte, so a type
        // 1 item of length 5 spans 7 bytes.
        while ((data[pos0] & 0xff) != 0) {
          sb.append(SDESitem.dump(data, pos0)).append('\n');
          pos0 += (2 + (data[pos0 + 1] & 0xff));
        }
        // Skip the null byte that ends the item list.
        pos0++;
        // Alignment is measured from the start of data, so pos0=13 gives w=1 and moves to 16.
        int w = pos0 & 3;
        if (w > 0) {
          // 次のSDESサンプルの先頭位置がpos0に設定されているのが期待値
          pos0 += 4 - w; // 32bit境界まで読み飛ばす
        }
      }
    } catch (Exception ex) {
      sb.append("[malformed packet]\n");
      sb.append("[ at ").append(Logging.getExceptionLine(ex)).append("]\n");
    }
    return sb.toString();
  }
  
}
