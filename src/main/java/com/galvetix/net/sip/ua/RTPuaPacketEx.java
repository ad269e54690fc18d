/*
 * Base for the RTP sender: holds the environment, log, a per-instance log level and the RTPstack
 * queue. getCurrentStackCount and clear forward to that stack, which must already exist.
 */
package com.galvetix.net.sip.ua;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.rtp.RTPpacketExCapture;

public class RTPuaPacketEx extends RTPpacketExCapture
{
	/**
	 * env and log are static, so each init replaces them for every instance.
	 */
	protected static Envrnmt env = null;
	protected static Logging log = null;
	protected LogLevel loglevel = null;

	public RTPstack stack = null;
	
	public RTPuaPacketEx () { }
	
	public int getCurrentStackCount()
	{
		return stack.getCurrentStackCount();
	}
	
	public void clear ()
	{
		stack.clear();
	}
}
