package com.galvetix.mail;

import org.apache.log4j.Category;

public class Dump {
	
	/**
	 * Taken from com.galvetix.util.Dump when the class loads. setCategory replaces it for this
	 * package.
	 */
	static Category out = null;
	static {
		out = com.galvetix.util.Dump.getCategory();
	}
	
	public static void setCategory(Category category) {
		out = category;
	}
}
