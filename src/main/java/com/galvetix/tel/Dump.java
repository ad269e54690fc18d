/*
 * Log4j Category read by CoreTelephone; setCategory swaps it for the whole package.
 */
package com.galvetix.tel;

import org.apache.log4j.Category;

public class Dump {
	static Category out = com.galvetix.util.Dump.getCategory();
	public static void setCategory(Category cat) {
		out = cat;
	}
}
