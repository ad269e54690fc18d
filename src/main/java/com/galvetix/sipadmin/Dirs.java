package com.galvetix.sipadmin;

/**
 * Static holder for shared directory paths; DIR_SV_ROOT stays null until something assigns it.
 */
public class Dirs
{
	/**
	 * The root directory of the SIP server installation.
	 */
	public static String DIR_SV_ROOT;
}
