package com.galvetix.util;

/**
 * Helpers for writing text into HTML pages.
 */
public class HtmlUtil {

	/**
	 * Escapes &amp;, &lt;, &gt;, the double and the single quote. null gives "".
	 */
	public static String escape(String s) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Gives "&amp;nbsp;" for null or empty text, so that a table cell keeps its border.
	 */
	public static String spaceIfEmpty(String s) {
		if (s == null || s.length() == 0)
			return "&nbsp;";
		return s;
	}

	/**
	 * Escapes s and writes each line break (CRLF, CR or LF) as "&amp;#10;", so that multi-line
	 * text fits one table cell or attribute.
	 */
	public static String toTableString(String s) {
		String e = escape(s);
		e = StringUtil.replace(e, "\r\n", "&#10;");
		e = StringUtil.replace(e, "\r", "&#10;");
		return StringUtil.replace(e, "\n", "&#10;");
	}

	/**
	 * Writes s for a quoted JavaScript string inside an HTML attribute, a javascript: link too.
	 * Every character but the ASCII letters and digits becomes a backslash-u escape, so no quote,
	 * markup, percent sign or line break can end the literal. null gives "".
	 */
	public static String jsStringInAttribute(String s) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer(s.length() * 6);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}
}
