/*
 * Builds and inspects RTP packets in caller-supplied byte arrays: composeHeaders fills the fixed
 * 12-byte header, composeSilence fills payload bytes with a codec's silence value, and packetDump
 * prints header fields plus the first payload bytes found via getPayloadOffset.
 */
package com.galvetix.net.rtp;

import com.galvetix.net.rtp.payload.PayloadTypes;

import java.util.Random;

/**
 * RTP packet class.
 */
public class RTPpacket {

	/** RTP port range min */
	public static final int RTP_PORT_MIN = 10000;
	/** RTP port range max */
	public static final int RTP_PORT_MAX = 39999;
	
	public static final int PACKET_SIZE = 1200;
	public static final int PACKET_SIZE_AUDIO = 260;
	public static final int PACKET_SIZE_VIDEO = 6400;
	public static final int RTP_HEADER_SIZE = 12;
	public static final byte  SILENT_PCMU = (byte)0xff;
	public static final byte  SILENT_PCMA = (byte)0x55;

	public static void composeHeaders(byte[] bufSend, int payload) {
		// 0x80 means version 2 with no padding, no extension and zero CSRCs, so the header is
		// exactly 12 bytes.
		bufSend[0] = (byte)0x80;
		bufSend[1] = (byte)payload;
		byte[] ba = new byte[6];
		// Random bytes seed the sequence number and SSRC; the timestamp starts at zero.
		Random r = new Random();
		r.nextBytes(ba);
		bufSend[2] = ba[0]; // sequence number
		bufSend[3] = ba[1];
		bufSend[4] = bufSend[5] = bufSend[6] = bufSend[7] = (byte)0x00; // timestamp
		bufSend[8] = ba[2]; // SSRC
		bufSend[9] = ba[3];
		bufSend[10]= ba[4];
		bufSend[11]= ba[5];
	}

	public static void composeSilence(int payload, byte[]buf, int offset, int size) {
		int silent = 0;
		// PCMU fills with 0xff, PCMA with 0x55, and any other payload type with zero.
		if      (payload == PayloadTypes.PT_PCMU) silent = (int)SILENT_PCMU;
		else if (payload == PayloadTypes.PT_PCMA) silent = (int)SILENT_PCMA;
		for (int i=offset; i<offset+size; i++) buf[i] = (byte)silent;
	}

	public static int getPayloadOffset(byte[] buf) {
		// Adds four bytes per CSRC, taken from the low nibble of byte 0; a count of 2 gives 12 + 8
		// = 20.
		return (RTP_HEADER_SIZE + ((buf[0]&0x0f) << 2));
	}
	
	public static String packetDump(byte[] buf) {
		StringBuilder sb = new StringBuilder();
		sb.append("size=");
		sb.append(buf.length);
		sb.append(" version=");
		sb.append((buf[0]&0xc0) >> 6);
		sb.append(" padding=");
		sb.append((buf[0]&0x20) >> 5);
		sb.append(" extension=");
		sb.append((buf[0]&0x10)>> 4);
		sb.append(" CSRC.cnt=");
		sb.append((buf[0]&0x0f));
		sb.append(" marker=");
		sb.append((buf[1]&0x80) >> 7);
		sb.append('\n');
		sb.append("payload=");
		sb.append(buf[1]&0x7f);
		sb.append(" seq.no=");
		sb.append((buf[2]<<8 & 0xff00) | (buf[3]&0xff));
		sb.append(" timestamp=");
		// The long mask keeps the value unsigned: 0xff in byte 4 prints 4278190080, not a negative
		// number.
		sb.append((buf[4]<<24 & 0xff000000L) | (buf[5]<<16 & 0x00ff0000) | (buf[6]<<8 & 0x0000ff00) | (buf[7]&0x000000ff));
		sb.append(" SSRC-ID=");
		sb.append((buf[8]<<24 & 0xff000000L) | (buf[9]<<16 & 0x00ff0000) | (buf[10]<<8 & 0x0000ff00) | (buf[11]&0x000000ff));
		sb.append('\n');
		sb.append("data=");
		int idx = getPayloadOffset(buf);
		// Reads eight payload bytes, so buf must hold at least payload offset + 8 bytes or this
		// throws.
		for (int i=0;i<8;i++) {
			String hexstr = "0" + Integer.toHexString(buf[i+idx]&0x00ff);
			sb.append("0x" + hexstr.substring(hexstr.length()-2) + ',');
		}
		return sb.toString();
	}
}
