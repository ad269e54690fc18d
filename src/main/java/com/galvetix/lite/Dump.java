package com.galvetix.lite;

import org.apache.log4j.Category;

public class Dump {
	/**
	 * Starts as the shared category from com.galvetix.util.Dump. setCategory replaces it for this
	 * package only.
	 */
	static Category out = com.galvetix.util.Dump.getCategory();
	public static void setCategory(Category cat) {
		out = cat;
	}
}
