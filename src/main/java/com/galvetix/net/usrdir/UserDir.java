/*
 * Defines a pluggable user directory that is initialized with configuration and a logger. It can
 * then look up, add, remove and count user records, and is closed when done. SqlUserDir is the
 * default plugin name.
 */
package com.galvetix.net.usrdir;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;

public interface UserDir {

	/**
	 * default userdir plugin name
	 */
	public static final String DEFAULT_PLUGIN = "SqlUserDir";
	
	public void init(Envrnmt cfg, Logging _log)throws Exception;

	public void close()throws Exception;
	
	public UserRecord lookup(String name, String host, String ip, String transport) throws Exception;


	public boolean append(UserRecord record) throws Exception;

	public boolean remove(UserRecord record) throws Exception;

	public boolean remove(String name) throws Exception;

	public int getCount()throws Exception;

}
