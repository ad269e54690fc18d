package com.galvetix.net.block.plugins;

import java.util.Properties;

/***
 *   It defines the interface of a notification plugin.
 */
public interface NotificationPlugin {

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
	 *   It is called to notify this class.
	 *
	 *   Action: 0) add, 1) remove
	 *   Type: 0) IP address 1) user name
	 *
	 *   @param  action   Action
	 *   @param  type     Type
	 *   @param  data     IP address or user name
	 *   @param  reason   The reason
	 *   
	 */
	public void notify(int action, int type, String data, String reason);

	/***
	 *   It is called when this class is about to finish working.
	 */
	public void close();
}
