package com.galvetix.util.proptool;

import java.util.Properties;

/**
 * A password setting. Pages show DEFAULT_PW_DISPLAY in place of the stored value, and take that
 * text back as "unchanged".
 */
public class PasswordPropertyInfo extends TextPropertyInfo {
	public static final String TYPE = "password";

	public static final String DEFAULT_PW_DISPLAY = "********";

	public PasswordPropertyInfo(Properties prop) {
		super(prop);
	}

	public String getType() {
		return TYPE;
	}

	/**
	 * The text shown when the two password fields differ; msg may override it as PW_NOT_MATCH.
	 */
	public static String PW_NOT_MATCH(Properties msg) {
		return msg.getProperty("PW_NOT_MATCH", "The passwords do not match.");
	}
}
