/*
 * Holds a package-wide log4j logger that setLogger can replace.
 */
package com.galvetix.sipadmin;

import org.apache.log4j.Logger;

public class Dump
{
	static Logger out = com.galvetix.util.Dump.getLogger();
	public static void setLogger(Logger log){
		out = log;
	}
}
