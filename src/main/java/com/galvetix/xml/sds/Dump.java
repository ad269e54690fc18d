/*
 * Holds the log4j category this package writes its errors to.
 */
package com.galvetix.xml.sds;

import org.apache.log4j.Category;

public class Dump {
	
	static Category out = com.galvetix.util.Dump.getCategory();
	

	public static void setCategory(Category cat) {
		out = cat;
	}
}
