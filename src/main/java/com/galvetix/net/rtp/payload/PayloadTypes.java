package com.galvetix.net.rtp.payload;

import com.galvetix.str.StrUtil;

/*
  RFC1890/RFC3551
  RTP profile for audio and video conferences with minimal control [RFC1890]
 */
public class PayloadTypes {

  // ***** pt(payload-type) *****
  
  public static final int PT_DEFAULT = -1;

  public static final int PT_BEGIN_STATIC = 0;
  
  public static final int PT_PCMU         =  0;  // /8000, ITU-T G.711 PCMU
  public static final int PT_1016         =  1;  // /8000,
  public static final int PT_G726_32      =  2;  // /8000,
  public static final int PT_GSM          =  3;  // /8000,
  public static final int PT_G723         =  4;  // /8000,
  public static final int PT_DVI4_8000    =  5;  // /8000,
  public static final int PT_DVI4_16000   =  6;  // /16000,
  public static final int PT_LPC          =  7;  // /8000,
  public static final int PT_PCMA         =  8;  // /8000, ITU-T G.711 PCMA
  public static final int PT_G722         =  9;  // /8000,
  public static final int PT_L16_2CH     = 10;  // /44100, audio (2 channels)
  public static final int PT_L16_1CH     = 11;  // /44100, audio (1 channel)
  public static final int PT_QCELP        = 12;  // /8000,
  public static final int PT_CN           = 13;  // /8000, comfort noise
  public static final int PT_MPA          = 14;  // /90000,  MPEG-1 or MPEG-2 audio stream
  public static final int PT_G728         = 15;  // /8000,
  public static final int PT_DVI4_11025   = 16;  //  /11025,
  public static final int PT_DVI4_22050   = 17;  // /22050,
  public static final int PT_G729         = 18;  // /8000,
  // 19(reserved), 20-23(unassigned), 24(reserved)
  public static final int PT_CelB         = 25;  // /90000
  public static final int PT_JPEG         = 26;  // /90000,
  // 27(unassigned)
  public static final int PT_nv           = 28;  // /90000
  // 29, 30(unassigned)
  public static final int PT_H261         = 31;  // /90000,
  public static final int PT_MPV          = 32;  // /90000, MPEG-1 and MPEG-2 video
  public static final int PT_MP2T         = 33;  // /90000, MPEG-2 transport stream
  public static final int PT_H263         = 34;  // /90000, H.263 video stream

  public static final int PT_DYNAMIC_BEGIN = 96;
  public static final int PT_TELEPHONE_EVENT = 101;
  public static final int PT_DYNAMIC_END = 127;

  // 96-127(dynamic)


  static final String list[] = {
    "PCMU/8000",          //  0, ITU-T G.711 PCMU
    "1016/8000",          //  1,
    "G726-32/8000",       //  2,
    "GSM/8000",           //  3,
    "G723/8000",          //  4,
    "DVI4/8000",          //  5,
    "DVI4/16000",         //  6,
    "LPC/8000",           //  7,
    "PCMA/8000",          //  8, ITU-T G.711 PCMA
    "G722/8000",          //  9,
    "L16M/44100",        // 10, audio (2 channels)
    "L16/44100",         // 11, audio (1 channel)
    "QCELP/8000",         // 12,
    "CN/8000",            // 13, comfort noise
    "MPA/90000",          // 14, MPEG-1 or MPEG-2 audio stream
    "G728/8000",          // 15,
    "DVI4/11025",         // 16,
    "DVI4/22050",         // 17,
    "G729/8000",          // 18,
    null,                 // 19, reserved
    null,                 // 20, unassigned
    null,                 // 21, unassigned
    null,                 // 22, unassigned
    null,                 // 23, unassigned
    null,                 // 24, reserved
    "CelB/90000",         // 25,
    "JPEG/90000",         // 26,
    null,                 // 27, unassigned
    "nv/90000",           // 28,
    null,                 // 29, unassigned
    null,                 // 30, unassigned
    "H261/90000",         // 31,
    "MPV/90000",          // 32, MPEG-1 and MPEG-2 video
    "MP2T/90000",         // 33, MPEG-2 transport stream
    "H263/90000"          // 34, H.263 video stream
  };

  /**
   * Returns "name/clock-rate" for static types 0-34 and for 101. It returns null for reserved or
   * unassigned slots (19-24, 27, 29, 30) and for every other value. The array is indexed by the
   * payload type itself, so its order must stay in step with the PT_ constants.
   */
  public static String getPayloadTypeName(int pt) {
    if (pt >= 0 && pt < list.length) {
      return list[pt];
    }
    // 101 lies in the dynamic range 96-127, so this name is right only when the peer also maps 101
    // to telephone-event.
    if (pt == PT_TELEPHONE_EVENT) {
      return "telephone-event/8000";
    }
    return null;
  }
  
  /**
   * pts is a space-separated list of payload type numbers. A match must be the whole string or be
   * bounded by spaces, so hasIt("0 18", 8) is false and hasIt("0 8 101", 8) is true.
   */
  public static boolean hasIt(String pts, int pt) {
    if (pts.equals(Integer.toString(pt))) {
      return true;
    }

    String spt = Integer.toString(pt) + ' ';
    if (pts.startsWith(spt)) {
      return true;
    }
    // Covers a number in the middle of the list; the checks above and below cover the first and
    // last positions.
    if (pts.indexOf(' ' + spt) > 0) {
      return true;
    }
    if (pts.endsWith(' ' + Integer.toString(pt))) {
      return true;
    }
    return false;
  }

  /**
   Returns the first payload type of pts1 (telephone-event excluded) that also
   appears in pts2, or -1 if there is none.
   */
  public static int findMatch(String pts1, String pts2) {
    // The order of pts1 decides which match wins. Tokens are compared as strings, so "08" does not
    // match "8".
    String[] pta1 = StrUtil.split(pts1, ' ');
    String[] pta2 = StrUtil.split(pts2, ' ');
    for (int i = 0; i < pta1.length; i++) {
      // A token that is not a number throws NumberFormatException out of this method.
      int pt1 = Integer.parseInt(pta1[i]);
        if (pt1 == PayloadTypes.PT_TELEPHONE_EVENT) {
          continue;
        }
        for (int j = 0; j < pta2.length; j++) {
          if (pta1[i].equals(pta2[j])) {
            return pt1;
          }
        }
      }
    return -1;
  }

}
