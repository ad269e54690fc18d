/*
 * Fixed ring of equal-length packet slots. Writers fill the slot at in and set its valid flag;
 * readers take the slot at out and clear it; both indexes wrap to 0 at sizeStack. Each instance
 * takes a sequential stid from the static counter.
 */
package com.galvetix.net.sip.ua;

public class RTPstack
{
	public static int stidLatest=0;

	public int stid = 1;
	public int sizeStack = 0, sizePacket = 0;
	public int in = 0, out = 0;
	public byte[][] buf = null;
	public boolean[] valid = null;
	public int[] offsetData = null, sizeData = null;

	public boolean bAllocated = false;

	public RTPstack (int sizeStack0, int sizePacket0)
	{
		stidLatest++;
		stid = stidLatest;

		alloc (sizeStack0,sizePacket0);
	}

	public void alloc (int sizeStack0, int sizePacket0)
	{
		// bAllocated stays false while the arrays are being replaced.
		bAllocated = false;

		sizeStack = sizeStack0;
		sizePacket = sizePacket0;

		buf = new byte [sizeStack][sizePacket];
		valid = new boolean [sizeStack];
		offsetData = new int [sizeStack];
		sizeData = new int [sizeStack];

		clear();

		bAllocated = true;
	}

	/**
	 * With in equal to out the ring is full or empty, and the slot just before in decides: 500
	 * slots, in=out=7, valid[6] true gives 500 and false gives 0. With in=3 and out=498 the result
	 * is 500-498+3=5.
	 */
	public int getCurrentStackCount ()
	{
		if (in > out)
		{
			return in - out;
		} else if (in < out)
		{
			return sizeStack - out + in;
		} else
		{
			int index = in - 1;
			if (index < 0) { index = sizeStack - 1; }
			return valid[index]? sizeStack: 0;
		}
	}

	public void clear()
	{
		for (int i=0; i<sizeStack; i++) { valid[i] = false; }
		in = 0;
		out = 0;
	}

	/**
	 * Searches circularly from index for a valid slot, and returns index itself when none is
	 * valid.
	 */
	public int seekValid (int index)
	{
		for (int i=index; i<sizeStack; i++)
		{
			if (valid[i]) { return i; }
		}

		for (int i=0; i<index; i++)
		{
			if (valid[i]) { return i; }
		}

		return index;
	}
}
