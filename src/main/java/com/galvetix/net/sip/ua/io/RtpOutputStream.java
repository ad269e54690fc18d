package com.galvetix.net.sip.ua.io;

import com.galvetix.net.sip.ua.RTPsender;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * "java.io.OutputStream" for RTP.
 */
public class RtpOutputStream extends OutputStream
{
	/**
	 * Polled by every write loop and set by prevent(), which can be called from another thread;
	 * each write clears it again when it starts.
	 */
	RTPsender rtpsender = null;
	volatile boolean requirePrevent = false;
	
	// result codes: 0 complete, 2 prevented, 3 error, 4 timeout
	protected int nResult = 0;
	protected long lTimeout = 0;
	protected long lTimeIncrease = 0;

	/**
	 * Stored and returned only; nothing in this class reads it while writing.
	 */
	long timePreSendPeriod = 0;



////////////////////////////////////////////////////////////
// constructors

/**
 * Constructor.
 * 
 * @throws	IOException
 */
public RtpOutputStream()
	throws IOException
{
}

/**
 * Constructor.
 * 
 * @param rtpsender RTPsender object
 * 
 * @throws IOException
 */
public RtpOutputStream(RTPsender rtpsender)
	throws IOException
{
	this(rtpsender, 0);
}

/**
 * Constructor.
 * 
 * 
 * @param rtpsender RTPsender object
 * @param lTimeOutIncrease Time before writing times out, in milliseconds. (0 never times out.)
 * 
 * @throws IOException
 */
public RtpOutputStream(RTPsender rtpsender, long lTimeOutIncrease)
	throws IOException
{
	this.rtpsender = rtpsender;
	// Null or dying senders are refused at construction, with result code 3 recorded before the
	// exception.
	if (this.rtpsender == null || this.rtpsender.isDeathbedOrDie())
	{
		nResult = 3;
		throw new IOException("RTPsender object is invalid.");
	}
	lTimeIncrease = lTimeOutIncrease;
}



////////////////////////////////////////////////////////////
// methods

/**
 * Returns the current count of the send stack.
 * 
 * @return	The current count of the send stack
 */
public int available()
	throws IOException
{
	if (rtpsender == null || rtpsender.isDeathbedOrDie())
	{
		nResult = 3;
		throw new IOException("RTPsender object is invalid.");
	}
	return rtpsender.getCurrentStackCount();
}

/**
 * Closes the output stream.
 */
public void close()
{
	// Stops any write loop in progress before the sender reference is dropped.
	prevent();
	rtpsender = null;
}

/**
 * Sets time out period, in milliseconds.
 * 
 * @param lTimeOutIncrease Time out period, in milliseconds. (0 never times out.)
 * 
 */
public void setTimer(long lTimeOutIncrease)
{
	lTimeIncrease = lTimeOutIncrease;
}

/**
 * Checks that the RTPsender is still usable.
 * 
 * @throws	IOException
 */
public void clear()
	throws IOException, Exception
{
	if (rtpsender == null || rtpsender.isDeathbedOrDie())
	{
		nResult = 3;
		throw new IOException("RTPsender object is invalid.");
	}
	return;
}

/**
 * Prevents write from running.
 */
public void prevent()
{
	requirePrevent = true;
	try
	{
		// clear() only checks the sender; its exception is ignored so prevent() still works on a
		// closed or invalid stream.
		clear();
	}
	catch(Exception e)
	{
	}
}

/**
 * Returns prevented or time out or other infomation.
 * 
 * 
 * @return Prevented or time out or other infomation
 */
public int getResult()
{
	return nResult;
}

/**
 * Sets the pre-send period, in milliseconds.
 */
public void setPreSendPeriod(long lTime)
{
	timePreSendPeriod = lTime;
}

public long getPreSendPeriod()
{
	return timePreSendPeriod;
}

/**
 * Single bytes cannot form a packet; result code 3 is recorded before throwing.
 */
public void write(int nByte)
{
	nResult = 3;
	throw new UnsupportedOperationException(this.getClass().getName() + ".write(int)");
}

public void write(byte[] buf)
	throws IOException
{
	requirePrevent = false;
	// Deadline is fixed once per call. With lTimeIncrease 0 the check below is skipped and the
	// loop waits without limit; with 500 it gives up 500 ms from now.
	lTimeout = System.currentTimeMillis() + lTimeIncrease;
	nResult = 0;
	while (true)
	{
		if (requirePrevent)
		{
			nResult = 2;
			RTPsender sender = rtpsender;
			if (sender != null)
				sender.clear();
			return;
		}
		if (lTimeIncrease > 0 && lTimeout <= System.currentTimeMillis())
		{
			nResult = 4;
			return;
		}
		if (rtpsender == null || rtpsender.isDeathbedOrDie())
		{
			nResult = 3;
			throw new IOException("RTPsender object is invalid.");
		}
		// Waits until the stack is allocated and has room, polling every half packet time
		// (packettime 20 gives 10 ms sleeps).
		if (rtpsender.stack.bAllocated && !rtpsender.stack.isAlmostFull())
		{
			rtpsender.putStack(buf);
			return;
		}
		try
		{
			RTPsender.sleep(rtpsender.packettime / 2);
		}
		catch(Exception e)
		{
			if (e instanceof InterruptedException)
			{
				Thread.currentThread().interrupt();
				nResult = 3;
				throw new InterruptedIOException("write interrupted.");
			}
		}
	}
}

/**
 * Same waiting rules as write(byte[]), but queues only nLength bytes starting at nOffset.
 */
public void write(byte[] buf, int nOffset, int nLength)
	throws IOException
{
	requirePrevent = false;
	lTimeout = System.currentTimeMillis() + lTimeIncrease;
	nResult = 0;
	while (true)
	{
		if (requirePrevent)
		{
			nResult = 2;
			RTPsender sender = rtpsender;
			if (sender != null)
				sender.clear();
			return;
		}
		if (lTimeIncrease > 0 && lTimeout <= System.currentTimeMillis())
		{
			nResult = 4;
			return;
		}
		if (rtpsender == null || rtpsender.isDeathbedOrDie())
		{
			nResult = 3;
			throw new IOException("RTPsender object is invalid.");
		}
		if (rtpsender.stack.bAllocated && !rtpsender.stack.isAlmostFull())
		{
			rtpsender.putStack(buf, nOffset, nLength);
			return;
		}
		try
		{
			RTPsender.sleep(rtpsender.packettime / 2);
		}
		catch(Exception e)
		{
			if (e instanceof InterruptedException)
			{
				Thread.currentThread().interrupt();
				nResult = 3;
				throw new InterruptedIOException("write interrupted.");
			}
		}
	}
}

/**
 * Sequentially writes the data from the stream to output.
 * 
 * @param	input	java.io.InputStream object
 * 
 * @throws	IOException
 */
public void write(InputStream input)
	throws IOException
{
	requirePrevent = false;
	lTimeout = System.currentTimeMillis() + lTimeIncrease;
	nResult = 0;
	int nLength;
	while (true)
	{
		if (requirePrevent)
		{
			nResult = 2;
			RTPsender sender = rtpsender;
			if (sender != null)
				sender.clear();
			return;
		}
		if (lTimeIncrease > 0 && lTimeout <= System.currentTimeMillis())
		{
			nResult = 4;
			return;
		}
		if (rtpsender == null || rtpsender.isDeathbedOrDie())
		{
			nResult = 3;
			throw new IOException("RTPsender object is invalid.");
		}
		if (rtpsender.stack.bAllocated && !rtpsender.stack.isAlmostFull())
		{
			try
			{
				// payload goes after the 12-byte RTP header
				nLength = input.read(rtpsender.stack.buf[rtpsender.stack.in], 12, rtpsender.sizePayload);
				// A negative count means end of input, which leads on to waiting for the stack to
				// drain.
				if(0 > nLength)
					break;
				// After a short read, the rest of the slot past the 12-byte header is filled with
				// the silence byte so old data is not sent. With sizePayload 160 and 100 bytes
				// read, bytes 112 up to sizePacket-1 are filled.
				if (nLength < rtpsender.sizePayload)
				{
					for (int i = nLength + 12; i < rtpsender.stack.sizePacket; i++)
						rtpsender.stack.buf[rtpsender.stack.in][i] = rtpsender.byteSilence;
				}
			}
			catch(Exception e)
			{
				nResult = 3;
				throw new IOException("input stream failer.");
			}
			// The slot counts only once it is filled. The deadline restarts for each packet, so
			// the timeout limits the wait for stack room, not the whole stream.
			rtpsender.stack.incrementIn();
			lTimeout = System.currentTimeMillis() + lTimeIncrease;
		}
		else
		{
			try
			{
				RTPsender.sleep(rtpsender.packettime / 2);
			}
			catch(Exception e)
			{
				if (e instanceof InterruptedException)
				{
					Thread.currentThread().interrupt();
					nResult = 3;
					throw new InterruptedIOException("write interrupted.");
				}
			}
		}
	}

	// wait until the stack has been sent out
	while (true)
	{
		// No timeout applies here; only prevent, an invalid sender or an empty stack ends this
		// loop.
		if (requirePrevent)
		{
			nResult = 2;
			RTPsender sender = rtpsender;
			if (sender != null)
				sender.clear();
			return;
		}
		if (rtpsender == null || rtpsender.isDeathbedOrDie())
		{
			nResult = 3;
			throw new IOException("RTPsender object is invalid.");
		}
		if (rtpsender.getCurrentStackCount() == 0) return;
		try
		{
			RTPsender.sleep(rtpsender.packettime / 2);
		}
		catch(Exception e)
		{
			if (e instanceof InterruptedException)
			{
				Thread.currentThread().interrupt();
				nResult = 3;
				throw new InterruptedIOException("write interrupted.");
			}
		}
	}
}


}
