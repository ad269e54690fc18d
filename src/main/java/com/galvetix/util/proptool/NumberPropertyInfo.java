package com.galvetix.util.proptool;

import java.util.Properties;

/**
 * An integer setting; "min" and "max" bound it. An empty value is kept empty.
 */
public class NumberPropertyInfo extends TextPropertyInfo {
	public static final String TYPE = "number";

	public NumberPropertyInfo(Properties prop) {
		super(prop);
	}

	public String getType() {
		return TYPE;
	}

	public String toValue(String value, Properties msg) throws PropWrongValueException {
		value = super.toValue(value, msg);
		if (value == null || value.length() == 0)
			return value;
		long n;
		try {
			n = Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new PropWrongValueException(message(msg, "NOT_NUMBER", "must be a number."));
		}
		String min = getProperty("min").trim();
		String max = getProperty("max").trim();
		if ((min.length() > 0 && n < Long.parseLong(min)) || (max.length() > 0 && n > Long.parseLong(max)))
			throw new PropWrongValueException(message(msg, "OUT_OF_RANGE", "must be from " + min + " to " + max + "."));
		return Long.toString(n);
	}
}
