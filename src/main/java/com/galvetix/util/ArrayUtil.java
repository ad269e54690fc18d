package com.galvetix.util;

/**
 * Array helpers.
 */
public class ArrayUtil {

	/**
	 * Index of the first value in a, or -1.
	 */
	public static int indexOf(int[] a, int value) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] == value)
				return i;
		}
		return -1;
	}
}
