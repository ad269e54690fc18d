package com.galvetix.net.sip.ua.io;

import com.galvetix.thread.ThreadCommon;

import java.io.InputStream;

/**
 * Transmits voice data via RTP.
 */
public class VoiceSpeaker extends ThreadCommon
{
	private InputStream input = null;
	private RtpOutputStream rtpOutput = null;

	/**
	 * 'input' data is sent from 'output'.
	 * 
	 * 
	 * @param	input	java.io.InputStream
	 * @param	output	RtpOutputStream
	 */
	public VoiceSpeaker(InputStream input, RtpOutputStream output)
	{
		this.input = input;
		rtpOutput = output;
	}

	/**
	 * Closes the stream.
	 */
	public void close()
	{
		// Only signals the writing thread; run() closes both streams itself.
		rtpOutput.prevent();
	}

	/**
	 * Errors are ignored so the RTP stream and the input are always closed, however sending ends.
	 */
	public void run()
	{
		try
		{
			rtpOutput.write(input);
		}
		catch(Exception e)
		{
		}

		try
		{	rtpOutput.close();	}
		catch(Exception e)
		{
		}

		try
		{
			input.close();
		}
		catch(Exception e)
		{
		}
		
	}
}
