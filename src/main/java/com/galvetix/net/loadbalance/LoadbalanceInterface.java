package com.galvetix.net.loadbalance;

/**
 * The interface to provide the data for loadbalancing
 * @see com.galvetix.net.loadbalance.LoadbalanceManager
 *
 */
public interface LoadbalanceInterface {
	/**
	 * returns LoadbalanceStat object or null if it isn't 
	 * @return LoadbalanceStat object to control this object or null if it isn't 
	 */
	public LoadbalanceStat getLBstat();
	
	
	
}
