package com.galvetix.util.proptool;

/**
 * Lookups over the entries of a template.
 */
public class PropToolUtils {

	/**
	 * Index of the entry for key, or -1.
	 */
	public static int getIndexByKey(PropertyInfo[] pia, String key) {
		for (int i = 0; i < pia.length; i++) {
			if (key.equals(pia[i].strKey))
				return i;
		}
		return -1;
	}
}
