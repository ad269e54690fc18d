package com.galvetix.net.sip.ua.io;

import com.galvetix.thread.ThreadCommon;

import java.io.OutputStream;

/**
 * Reads voice data from an RtpInputStream and writes it to an output stream.
 */
public class VoiceListener extends ThreadCommon
{
	private OutputStream output = null;
	private RtpInputStream rtpInput = null;

	/**
	 * Voice data obtained from 'input' is written to 'output'. 
	 * 
	 * @param	output	java.io.OutputStream
	 * @param	input	RtpInputStream
	 */
	public VoiceListener(OutputStream output,
		RtpInputStream input)
	{
		this.output = output;
		rtpInput = input;
	}

	/**
	 * Closes stream.
	 */
	public void close()
	{
		// Only signals the reading thread; run() closes both streams itself.
		rtpInput.prevent();
	}

	/**
	 * Every step swallows its exception so both closes always run, whether reading ends, is
	 * prevented or fails.
	 */
	public void run()
	{
		try
		{
			rtpInput.clear();
			rtpInput.read(output);
		}
		catch(Exception e)
		{
		}

		try
		{	rtpInput.close();	}
		catch(Exception e)
		{
		}

		try
		{
			output.close();
		}
		catch(Exception e)
		{
		}
	}
}
