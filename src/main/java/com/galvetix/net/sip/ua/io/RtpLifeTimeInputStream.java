package com.galvetix.net.sip.ua.io;

import com.galvetix.net.sip.ua.RTPreceiver;

import java.io.IOException;

/**
 * RtpInputStream whose time out counts from its creation for the whole stream (a recording of at
 * most lLifeTime ms). 0 or less never times out.
 */
public class RtpLifeTimeInputStream extends RtpInputStream
{
	public RtpLifeTimeInputStream(RTPreceiver rtpreceiver, long lLifeTime)
		throws IOException
	{
		super(rtpreceiver, lLifeTime);
		lTimeout = System.currentTimeMillis() + lLifeTime;
	}

	protected long nextTimeout()
	{
		return lTimeout;
	}
}
