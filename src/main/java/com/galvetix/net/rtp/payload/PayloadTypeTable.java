/*
 * Keeps a list of payload type numbers as Integer objects in a public Vector. Negative values are
 * dropped on add, duplicates are kept, and the other methods read or scan that same Vector.
 */
package com.galvetix.net.rtp.payload;

import java.util.Enumeration;
import java.util.Vector;

public class PayloadTypeTable
{
	public Vector table = new Vector(); 

	public void clear()
	{
		table.clear();
	}

	/*
		negative payload types are ignored
	 */
	public void add( int val )
	{
		if( val > -1 ) {
			table.add( new Integer(val) );
 		}
	}
	
	public int size()
	{
		return table.size();
	}
	
	public int get( int idx )
	{
		return ( (Integer) table.get( idx ) ).intValue();
	}
	
	public Enumeration elements()
	{
		return table.elements();
	}
	public Object[] toArray()
	{
		return table.toArray();
	}

	public boolean hasIt( int val )
	{
		// Linear scan that stops at the first equal value. Each element is cast to Integer.
		for( Enumeration e = table.elements(); e.hasMoreElements(); ) {
			if( ( (Integer) e.nextElement()).intValue() == val ) {
				return true;
			}
		}
		return false;
	}
}
