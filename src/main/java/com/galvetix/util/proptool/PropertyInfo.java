package com.galvetix.util.proptool;

import java.util.Properties;

/**
 * One entry of a settings template (see PropertiesTemplateLoader): the setting's key, its caption
 * and comment, and the other attributes of the entry.
 */
public abstract class PropertyInfo {
	public String strKey;
	public String strCaption;
	public String strComment;

	/**
	 * The attributes of the entry, e.g. key, caption, comment, default, maxlength.
	 */
	protected final Properties prop;

	protected PropertyInfo(Properties prop) {
		this.prop = prop;
		strKey = getProperty("key");
		strCaption = getProperty("caption");
		strComment = getProperty("comment");
	}

	public abstract String getType();

	/**
	 * The attribute, or "" when the entry does not set it.
	 */
	public String getProperty(String name) {
		return prop.getProperty(name, "");
	}

	public String getDefault() {
		return getProperty("default");
	}

	/**
	 * false for entries that hold no setting (sections).
	 */
	public boolean hasValue() {
		return true;
	}

	/**
	 * Checks value and returns it as it is to be stored. msg may override the error texts by
	 * their names.
	 */
	public abstract String toValue(String value, Properties msg) throws PropWrongValueException;

	protected String message(Properties msg, String name, String def) {
		String m = msg == null ? null : msg.getProperty(name);
		return strCaption + ": " + (m != null ? m : def);
	}
}
