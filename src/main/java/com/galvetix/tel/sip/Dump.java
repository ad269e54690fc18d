package com.galvetix.tel.sip;

import org.apache.log4j.Category;

/**
 * ロガーです。
 */
public class Dump {
	/**
	 * Starts as the shared category from com.galvetix.util.Dump. setCategory swaps it for every
	 * class in this package.
	 */
	static Category out = com.galvetix.util.Dump.getCategory();

	public static void setCategory(Category cat) {
		out = cat;
	}
}
