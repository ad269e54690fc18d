/*
 * Operations of a blocked IP-address and username store, implemented by BlockDatabaseHandler:
 * setup through init, a start and stop pair, add and remove requests, lookups and counts.
 */
package com.galvetix.net.block;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;

public interface BlockDatabaseInterface {
	public void init(Envrnmt env, Logging log) throws Throwable;
	public void start();
	public void toDie();
	public void addIPaddr(String ipaddr, String reason);
	public void addUser(String uname);
	public void removeIPaddr(String ipaddr);
	public void removeUser(String uname);
	public boolean isBlockedIPaddr(String ipaddr);
	public boolean isBlockedUser(String uname);
	public int getCount();
	public int getCountDayAgo(int day);
}
