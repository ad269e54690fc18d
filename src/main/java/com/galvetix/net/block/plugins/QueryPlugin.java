package com.galvetix.net.block.plugins;

import java.util.Properties;

/***
 *   It defines the interface of a query plugin.
 */
public interface QueryPlugin {

	/***
	 *   It allows the implementation class to initialize its members.
	 *
	 *   It is called when this class is instantiated by the manager thread.
	 *   
	 *   @param  pr   The system properties
	 *   
	 *   @exception  Exception             If this class was not initialized properly.
	 */
	public void init(Properties pr) throws Exception;

	/***
	 *   It is called to detect whether this IP address is malicious.
	 *
	 *   @param  ip   The target IP address
	 *   @return int  1 if the address was found to be malicious
	 */
	public int query(String ip);

	/***
	 *   It is called when this class is about to finish working.
	 */
	public void close();
}
