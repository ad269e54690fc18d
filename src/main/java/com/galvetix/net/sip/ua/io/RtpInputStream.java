package com.galvetix.net.sip.ua.io;

import com.galvetix.net.sip.ua.RTPreceiver;
import com.galvetix.net.sip.ua.RTPsender;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * "java.io.InputStream" for RTP: the mirror of RtpOutputStream. Each read hands out the payload
 * of the oldest packet in the receiver's stack, waiting for one to arrive.
 */
public class RtpInputStream extends InputStream
{
	RTPreceiver rtpreceiver = null;
	volatile boolean requirePrevent = false;

	// result codes: 0 complete, 2 prevented, 3 error, 4 timeout
	protected int nResult = 0;
	protected long lTimeout = 0;
	protected long lTimeIncrease = 0;

	/**
	 * @param rtpreceiver RTPreceiver object
	 * @param lTimeOutIncrease Time a read waits for a packet, in milliseconds. (0 never times out.)
	 */
	public RtpInputStream(RTPreceiver rtpreceiver, long lTimeOutIncrease)
		throws IOException
	{
		this.rtpreceiver = rtpreceiver;
		if (this.rtpreceiver == null || this.rtpreceiver.isDeathbedOrDie())
		{
			nResult = 3;
			throw new IOException("RTPreceiver object is invalid.");
		}
		lTimeIncrease = lTimeOutIncrease;
	}

	/**
	 * Returns the count of packets waiting in the receive stack.
	 */
	public int available()
		throws IOException
	{
		if (rtpreceiver == null || rtpreceiver.isDeathbedOrDie())
		{
			nResult = 3;
			throw new IOException("RTPreceiver object is invalid.");
		}
		return rtpreceiver.getCurrentStackCount();
	}

	public void close()
	{
		prevent();
		rtpreceiver = null;
	}

	public void setTimer(long lTimeOutIncrease)
	{
		lTimeIncrease = lTimeOutIncrease;
	}

	/**
	 * Drops the packets received so far.
	 */
	public void clear()
		throws IOException
	{
		if (rtpreceiver == null || rtpreceiver.isDeathbedOrDie())
		{
			nResult = 3;
			throw new IOException("RTPreceiver object is invalid.");
		}
		rtpreceiver.clear();
	}

	/**
	 * Makes a waiting read return end of stream.
	 */
	public void prevent()
	{
		requirePrevent = true;
	}

	public int getResult()
	{
		return nResult;
	}

	/**
	 * The deadline of the next wait; RtpLifeTimeInputStream keeps one for the whole stream.
	 */
	protected long nextTimeout()
	{
		return System.currentTimeMillis() + lTimeIncrease;
	}

	protected boolean isTimeout()
	{
		return lTimeIncrease > 0 && lTimeout <= System.currentTimeMillis();
	}

	public int read()
		throws IOException
	{
		byte[] b = new byte[1];
		return read(b, 0, 1) <= 0 ? -1 : b[0] & 0xff;
	}

	public int read(byte[] buf)
		throws IOException
	{
		return read(buf, 0, buf.length);
	}

	/**
	 * Reads the payload of one packet (cut to nLength). Returns -1 when prevented (result 2),
	 * when the receiver has ended (3) or on time out (4).
	 */
	public int read(byte[] buf, int nOffset, int nLength)
		throws IOException
	{
		lTimeout = nextTimeout();
		while (true)
		{
			RTPreceiver r = rtpreceiver;
			if (requirePrevent)
			{
				nResult = 2;
				return -1;
			}
			if (isTimeout())
			{
				nResult = 4;
				return -1;
			}
			if (r == null || r.isDeathbedOrDie())
			{
				nResult = 3;
				return -1;
			}
			if (r.stack != null && r.stack.bAllocated && !r.stack.isEmpty())
			{
				nResult = 0;
				return r.getStack(buf, nOffset, nLength);
			}
			try
			{
				RTPsender.sleep(10);
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * Writes the payloads to output until the stream is prevented, times out or the receiver
	 * ends.
	 */
	public void read(OutputStream output)
		throws IOException
	{
		requirePrevent = false;
		byte[] buf = new byte[2048];
		int n;
		while ((n = read(buf, 0, buf.length)) >= 0)
		{
			output.write(buf, 0, n);
		}
	}
}
