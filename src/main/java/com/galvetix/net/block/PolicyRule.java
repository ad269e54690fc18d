/*
 * One filter rule: a regex pattern or an address range; outRange -1 means an exact address.
 */
package com.galvetix.net.block;

import java.util.regex.Pattern;

public class PolicyRule {
	public String		title 		= null;
	public boolean		flagBlock 	= true;

	public Pattern		pattern	 	= null;
	public long			inRange 	= 0;
	public long			outRange	= 0;
}
