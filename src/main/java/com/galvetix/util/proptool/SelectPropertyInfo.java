package com.galvetix.util.proptool;

import com.galvetix.util.StringUtil;

import java.util.Properties;

/**
 * A choice: "options" lists the labels and "values" the stored values, both separated by ','.
 */
public class SelectPropertyInfo extends PropertyInfo {
	public static final String TYPE = "select";

	private final String[] options;
	private final String[] values;

	public SelectPropertyInfo(Properties prop) {
		super(prop);
		options = StringUtil.separateToArrayWithTrim(getProperty("options"), ',');
		String v = getProperty("values");
		values = v.length() == 0 ? options : StringUtil.separateToArrayWithTrim(v, ',');
	}

	public String getType() {
		return TYPE;
	}

	public String[] getOptions() {
		return options;
	}

	public String[] getValues() {
		return values;
	}

	public String toValue(String value, Properties msg) throws PropWrongValueException {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value))
				return value;
		}
		throw new PropWrongValueException(message(msg, "NOT_SELECTABLE", "not one of the choices."));
	}
}
