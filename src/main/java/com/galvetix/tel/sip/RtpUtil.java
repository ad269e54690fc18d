package com.galvetix.tel.sip;

public class RtpUtil {

	// RTP ... 1 秒間に CODEC_MHZ  バイト流れる
	// 1 ms 間に流れる バイト数
	public static int MS_BYTES = 8; // G711 だと 8 OK.

	/**
	 * At 8 bytes per ms, 20 ms is 160 bytes. The reverse truncates, so 165 bytes gives 20 ms.
	 * MS_BYTES is not final, and changing it affects every conversion.
	 */
	public static final int timeToByteCount(int timems) {
		return timems * MS_BYTES;
	}
	public static final int byteCountToTime(int bytecount) {
		return bytecount / MS_BYTES;
	}
}
