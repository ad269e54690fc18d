package com.galvetix.util;

import java.util.Properties;

/**
 * Settings shared by the whole application in this VM. A key that was not set falls back to the
 * system property of the same name.
 */
public class Application {
	private static final Properties prop = new Properties();

	public static String getProperty(String key) {
		String v = prop.getProperty(key);
		return v != null ? v : System.getProperty(key);
	}

	public static void setProperty(String key, String value) {
		prop.setProperty(key, value);
	}
}
