package com.galvetix.net.sip.ua.io;

import com.galvetix.net.sip.ua.RTPsender;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * RtpOutputStream that counts the bytes taken from the input, so a play that was prevented can
 * be resumed at getPreventBytesCount().
 */
public class RtpByteCountSender extends RtpOutputStream
{
	protected long cntBytes = 0;

	public RtpByteCountSender(RTPsender rtpsender, long lTimeOutIncrease)
		throws IOException
	{
		super(rtpsender, lTimeOutIncrease);
	}

	public void write(InputStream input)
		throws IOException
	{
		cntBytes = 0;
		super.write(new FilterInputStream(input) {
			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				if (n > 0) cntBytes += n;
				return n;
			}
		});
	}

	/**
	 * @return the bytes read from the input by the last write(InputStream)
	 */
	public long getPreventBytesCount()
	{
		return cntBytes;
	}
}
