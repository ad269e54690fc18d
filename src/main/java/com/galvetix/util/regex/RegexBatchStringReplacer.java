package com.galvetix.util.regex;

/**
 * Post-processes the text a RegexBatch returns.
 */
public interface RegexBatchStringReplacer {
	String replace(String text);
}
