package com.galvetix.util.proptool;

import java.util.Properties;

/**
 * A free text setting; "maxlength" limits its length.
 */
public class TextPropertyInfo extends PropertyInfo {
	public static final String TYPE = "text";

	public TextPropertyInfo(Properties prop) {
		super(prop);
	}

	public String getType() {
		return TYPE;
	}

	/**
	 * The "maxlength" attribute, or Integer.MAX_VALUE for no limit.
	 */
	public int getMaxLength() {
		try {
			return Integer.parseInt(getProperty("maxlength").trim());
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}

	public String toValue(String value, Properties msg) throws PropWrongValueException {
		if (value != null && value.length() > getMaxLength())
			throw new PropWrongValueException(message(msg, "TOO_LONG", "at most " + getMaxLength() + " characters."));
		return value;
	}
}
