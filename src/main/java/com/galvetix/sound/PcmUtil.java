package com.galvetix.sound;

/**
 * Helpers for 8-bit pcm centred on 127.
 */
public class PcmUtil
{
	/** @return the mean absolute distance of the samples from the zero level 127 */
	public static int getVolume(byte[] buf, int offset, int len)
	{
		if (len <= 0) return 0;
		long sum = 0;
		for (int i = offset; i < offset + len; i++) {
			sum += Math.abs((buf[i] & 0xff) - 127);
		}
		return (int)(sum / len);
	}
}
