package com.galvetix.net.openflow.v1.packet.stat;

/**
 * OpenFlow statistics information
 * 
 */
public abstract class OfpStat 
{
	/** Link to the next object for multiple statistics */
	public OfpStat statNext = null;
	
	/**
	 * Parse bytes
	 * @param data data
	 * @param st Start
	 * @param ed End
	 * @throws Exception
	 */
	public abstract void parse( byte[] data, int st, int ed ) throws Exception;
	
	/**
	 * Return compose bytes size
	 * @return
	 * @throws Exception
	 */
	public abstract int getSize() throws Exception;

	/**
	 * Compose
	 * @param data
	 * @param st Start position
	 * @throws Exception
	 */
	public abstract void compose( byte[] data, int st ) throws Exception;
	
	/**
	 * Display contents
	 * @param out
	 * @throws Exception
	 */
	public abstract void dump( StringBuilder out ) throws Exception;
}
