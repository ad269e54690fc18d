package com.galvetix.net.sip.management;

public interface ManagementCallback {

	//*********************************************************
	//*** method

	// method for non-block execution
	/**
	 * procEnd
	 *
	 * @param	id	id
	 * @param	result	result
	 */
	public void procEnd(int id, String result);
	
}
