package com.galvetix.pager.handler;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;
import com.galvetix.pager.PagerResult;
import com.galvetix.thread.ThreadCommon;

/**
 * Base class for PagerHandler
 */
public abstract class PagerHandlerBase extends ThreadCommon 
{
	// destination
	private String dest = null;

	/**
	 * Execute initialization
	 * 
	 * @param dest
	 * 	destination such as ipaddress
	 * 
	 * @param option
	 * 	option for connection
	 * 
	 * @param env
	 * 	runtime environment setting
	 * 
	 * @param logSystem
	 * 	system log
	 *  
	 * @param flagDebug
	 * 	true => do logging for debug
	 *  
	 * @throws Exception
	 */
	public void initSystem (final String dest, final String option, final Envrnmt env, Logging logSystem, boolean flagDebug) throws Exception
	{
		// Stored before init() runs, so subclasses can already read getDestination() during init.
		// PagerManager registers the handler under the same dest string it passes in here.
		this.dest = dest;
		init(dest, option, env, logSystem, flagDebug);
	}

	/**
	 * destination
	 * @return
	 * 	destination that passed to initSystem()
	 */
	public String getDestination ()
	{
		// Null until initSystem() has run.
		return dest;
	}

	/**
	 * Execute initialization
	 * 
	 * @param dest
	 * 	destination such as ipaddress
	 * 
	 * @param option
	 * 	option for connection
	 * 
	 * @param env
	 * 	runtime environment setting
	 * 
	 * @param logSystem
	 * 	system log
	 *  
	 * @param flagDebug
	 * 	true => do logging for debug
	 *  
	 * @throws Exception
	 */
	public abstract void init (final String dest, final String option, final Envrnmt env, Logging logSystem, boolean flagDebug) throws Exception;

	/**
	 * Execute closing
	 */
	public abstract void close ();

	/**
	 * Add status of handler
	 * @param sb
	 * 	buffer object
	 *  
	 * @param flagVerbose
	 * 	verbose information
	 */
	public abstract void statLine (StringBuilder sb, boolean flagVerbose);

	/**
	 * Send a message with byte array
	 * 
	 * @param pagerId
	 * 	pager-id to send a message
	 * 
	 * @param msg
	 * 	message
	 * 
	 * @param timeoutInMsec
	 * 	timeout value
	 * 
	 * @return
	 * 	result of message
	 */
	public abstract PagerResult doSendMessage (String pagerId, byte[] msg, long timeoutInMsec) throws Exception;

	/**
	 * Send a message with string
	 * 
	 * @param pagerId
	 * 	pager-id to send a message
	 * 
	 * @param msg
	 * 	message
	 * 
	 * @param timeoutInMsec
	 * 	timeout value
	 * 
	 * @return
	 * 	result of message
	 */
	public abstract PagerResult doSendMessage (String pagerId, String msg, long timeoutInMsec) throws Exception;
}
