package com.galvetix.sound;

/**
 * G.711 µ-law conversions. "pcm" here is the 8-bit form centred on 127 (0-255) that the
 * telephony buffers and the DTMF decoder use; "pcm16" is 16-bit linear.
 */
public class UlawUtil
{
	private static final int	BIAS	= 0x84;
	private static final int	CLIP	= 32635;

	/** µ-law byte to 16-bit linear */
	public static short ulawToPcm16(byte ulaw)
	{
		int u = ~ulaw & 0xff;
		int t = ((u & 0x0f) << 3) + BIAS;
		t <<= (u & 0x70) >> 4;
		return (short)((u & 0x80) != 0 ? BIAS - t : t - BIAS);
	}

	/** 16-bit linear to µ-law byte */
	public static byte pcm16ToUlaw(int pcm)
	{
		int sign = (pcm >> 8) & 0x80;
		if (sign != 0) pcm = -pcm;
		if (pcm > CLIP) pcm = CLIP;
		pcm += BIAS;
		int exp = 7;
		for (int mask = 0x4000; (pcm & mask) == 0 && exp > 0; mask >>= 1) exp--;
		int mant = (pcm >> (exp + 3)) & 0x0f;
		return (byte)~(sign | (exp << 4) | mant);
	}

	/** µ-law byte to 8-bit pcm centred on 127 */
	public static byte ulawToPcm2(byte ulaw)
	{
		return (byte)((ulawToPcm16(ulaw) >> 8) + 127);
	}

	/** 8-bit pcm centred on 127 to µ-law byte */
	public static byte pcm2Ulaw(byte pcm)
	{
		return pcm16ToUlaw(((pcm & 0xff) - 127) << 8);
	}
}
