package com.galvetix.util.proptool;

import java.util.Properties;

/**
 * A heading between the settings of a template; it holds no setting.
 */
public class SectionPropertyInfo extends PropertyInfo {
	public static final String TYPE = "section";

	public SectionPropertyInfo(Properties prop) {
		super(prop);
	}

	public String getType() {
		return TYPE;
	}

	public boolean hasValue() {
		return false;
	}

	public String toValue(String value, Properties msg) {
		return null;
	}
}
