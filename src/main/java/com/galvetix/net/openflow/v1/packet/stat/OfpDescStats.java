/*
 * Holds the switch description reply as five fixed-width byte fields, four of 256 bytes and one of
 * 32, 1056 bytes in all. parse copies each field out of the buffer in order. compose copies the
 * fields back, or zero-fills any that is null, so the layout never shifts. dump prints each field
 * cut at its first null byte. getProfile turns the same fields into a SwitchProf, keeping only
 * values that carry text.
 */
package com.galvetix.net.openflow.v1.packet.stat;

import com.galvetix.net.openflow.handler.SwitchProf;
import com.galvetix.str.StrUtil;

public class OfpDescStats extends OfpStat {
  /**
   * Width in bytes of the manufacturer, hardware, software and datapath fields; the serial number
   * has its own, shorter width.
   */
  final public static int DESC_STR_LEN = 256;
  final public static int SERIAL_NUM_LEN = 32;

  public byte[] mfr_desc = null;  // DESC_STR_LEN
  public byte[] hw_desc = null;  // DESC_STR_LEN
  public byte[] sw_desc = null;  // DESC_STR_LEN
  public byte[] serial_num = null;  // SERIAL_NUM_LEN
  public byte[] dp_desc = null;  // DESC_STR_LEN

  /**
   * Needs 1056 bytes from p. The argument l is not consulted, and a shorter buffer makes
   * System.arraycopy throw IndexOutOfBoundsException.
   */
  public void parse(byte[] buf, int p, int l) throws Exception {
    mfr_desc = new byte[DESC_STR_LEN];
    System.arraycopy(buf, p, mfr_desc, 0, DESC_STR_LEN);
    p += DESC_STR_LEN;

    hw_desc = new byte[DESC_STR_LEN];
    System.arraycopy(buf, p, hw_desc, 0, DESC_STR_LEN);
    p += DESC_STR_LEN;

    sw_desc = new byte[DESC_STR_LEN];
    System.arraycopy(buf, p, sw_desc, 0, DESC_STR_LEN);
    p += DESC_STR_LEN;

    serial_num = new byte[SERIAL_NUM_LEN];
    System.arraycopy(buf, p, serial_num, 0, SERIAL_NUM_LEN);
    p += SERIAL_NUM_LEN;

    dp_desc = new byte[DESC_STR_LEN];
    System.arraycopy(buf, p, dp_desc, 0, DESC_STR_LEN);
  }

  public int getSize() throws Exception {
    return (DESC_STR_LEN + DESC_STR_LEN + DESC_STR_LEN + SERIAL_NUM_LEN + DESC_STR_LEN);
  }

  public void compose(byte[] buf, int p) throws Exception {
    // A non-null field must be at least as long as its fixed width, or System.arraycopy throws;
    // bytes beyond that width are not written.
    if (mfr_desc != null) {
      System.arraycopy(mfr_desc, 0, buf, p, DESC_STR_LEN);
      p += DESC_STR_LEN;
    } else {
      for (int i = 0; i < DESC_STR_LEN; i++) {
        buf[p++] = (byte)0;
      }
    }

    if (hw_desc != null) {
      System.arraycopy(hw_desc, 0, buf, p, DESC_STR_LEN);
      p += DESC_STR_LEN;
    } else {
      for (int i = 0; i < DESC_STR_LEN; i++) {
        buf[p++] = (byte)0;
      }
    }

    if (sw_desc != null) {
      System.arraycopy(sw_desc, 0, buf, p, DESC_STR_LEN);
      p += DESC_STR_LEN;
    } else {
      for (int i = 0; i < DESC_STR_LEN; i++) {
        buf[p++] = (byte)0;
      }
    }

    if (serial_num != null) {
      System.arraycopy(serial_num, 0, buf, p, SERIAL_NUM_LEN);
      p += SERIAL_NUM_LEN;
    } else {
      for (int i = 0; i < SERIAL_NUM_LEN; i++) {
        buf[p++] = (byte)0;
      }
    }

    if (dp_desc != null) {
      System.arraycopy(dp_desc, 0, buf, p, DESC_STR_LEN);
    } else {
      for (int i = 0; i < DESC_STR_LEN; i++) {
        buf[p++] = (byte)0;
      }
    }
  }

  public void dump(StringBuilder b) throws Exception {
    if (mfr_desc != null) {
      b.append("mfr_desc: ").append(StrUtil.parseStringTillNull(mfr_desc)).append("\r\n");
    }
    if (hw_desc != null) {
      b.append("hw_desc: ").append(StrUtil.parseStringTillNull(hw_desc)).append("\r\n");
    }
    if (sw_desc != null) {
      b.append("sw_desc: ").append(StrUtil.parseStringTillNull(sw_desc)).append("\r\n");
    }
    if (serial_num != null) {
      b.append("serial_num: ").append(StrUtil.parseStringTillNull(serial_num)).append("\r\n");
    }
    if (dp_desc != null) {
      b.append("dp_desc: ").append(StrUtil.parseStringTillNull(dp_desc)).append("\r\n");
    }
  }

  /**
   * Each field is decoded up to its first null byte. It is copied into the profile only if the
   * result is non-empty and not the literal "None"; otherwise that SwitchProf field keeps its
   * default. Example: a hw_desc holding "None" followed by zeros leaves prof.hw_desc unset.
   */
  public SwitchProf getProfile() {
    SwitchProf prof = new SwitchProf();
    if (mfr_desc != null) {
      String str = StrUtil.parseStringTillNull(mfr_desc);
      if (str.length() > 0 && !str.equals("None")) {
        prof.mfr_desc = str;
      }
    }
    if (hw_desc != null) {
      String str = StrUtil.parseStringTillNull(hw_desc);
      if (str.length() > 0 && !str.equals("None")) {
        prof.hw_desc = str;
      }
    }
    if (sw_desc != null) {
      String str = StrUtil.parseStringTillNull(sw_desc);
      if (str.length() > 0 && !str.equals("None")) {
        prof.sw_desc = str;
      }
    }
    if (serial_num != null) {
      String str = StrUtil.parseStringTillNull(serial_num);
      if (str.length() > 0 && !str.equals("None")) {
        prof.serial_num = str;
      }
    }
    if (dp_desc != null) {
      String str = StrUtil.parseStringTillNull(dp_desc);
      if (str.length() > 0 && !str.equals("None")) {
        prof.dp_desc = str;
      }
    }
    return prof;
  }
}
