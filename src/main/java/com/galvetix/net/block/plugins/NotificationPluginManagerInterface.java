package com.galvetix.net.block.plugins;

import com.galvetix.net.block.BlockDatabaseQueueRecord;

/***
 *   It defines the interface for notification-plugin manager classes.
 */ 
public interface NotificationPluginManagerInterface {

	/***
	 *   It returns name of this plugin.
	 */ 
	public String getPluginName();

	/***
	 *   It sequentially enters into to-die mode
	 */
	public void toDie();

	/***
	 *   It dispatches a NOTIFY request to this notification plugin.
	 *
	 *   @param rec  Block record
	 */
	public void doNotify(BlockDatabaseQueueRecord rec);
}
