package com.galvetix.str;

import java.util.ArrayList;

/** 
 * A class containing a method to handle controls like quoted string("..."), 
 * parenthesized expression (...) 
 */
public class StrParse {
  /** Parse String into String array (control like quoted string),
   * and the each strings will be trimmed
   * @param seek_str -- original string
   * @param delimiter -- delimiter (trimmed)
   * */
	public static String[] separate(String seek_str, char delimiter) {
		// Always returns at least one piece: "" gives {""}, and adjacent delimiters give empty
		// pieces. Quotes and backslashes stay in the pieces.
		ArrayList<String> pathList = new ArrayList<String>();
		int level = 0;
		int cur = 0;
		int length = seek_str.length();

		boolean quoted = false;
		boolean escaped = false;

		for (int i = 0; i < length; i++) {
			if (!escaped) {
				char c = seek_str.charAt(i);
				// A backslash makes the next character plain, so an escaped quote or delimiter
				// neither toggles nor splits.
				if (c == '\\') {
					escaped = true;
				} else if (c == '"') {
					quoted = !quoted;
				} else if (!quoted) {
					// An unmatched ')' makes level negative, and splitting still happens at level
					// <= 0, so "a),b" gives {"a)", "b"}. A delimiter of '(', ')', '"' or '\\'
					// never splits, because those are tested first.
					if (c == '(') level++; 
					else if (c == ')') level--; 
					else if (level <= 0 && c == delimiter) { // out of bracket ?
						String str = seek_str.substring(cur, i);
						pathList.add(str.trim()); // INFO trim
						cur = i + 1;
					}
				}
			} else {
				escaped = false;
			}
		}
		String str = seek_str.substring(cur);
		pathList.add(str.trim());

		String []pathArray = new String[pathList.size()];
		pathList.toArray(pathArray);
		return pathArray;
	}

  /** Parse String into String array separated by spaces or tabs (control
   * like quoted string and bracket), not trimming string except the last one
   * @param seek_str -- original string
   * */
	public static String[] parseParam(String seek_str) {
		ArrayList<String> pathList = new ArrayList<String>();
		int level = 0;
		int cur = 0;
		int length = seek_str.length();

		boolean quoted = false;
		boolean escaped = false;

		for (int i = 0; i < length; i++) {
			if (!escaped) {
				char c = seek_str.charAt(i);
				if (c == '\\') {
					escaped = true;
				} else if (c == '"') {
					quoted = !quoted;
				} else if (!quoted) {
					if (c == '(') level++; 
					else if (c == ')') level--; 
					else if (level <= 0 && (c == ' ' || c == '\t')) { // out of bracket ?
						// Runs of blanks add no empty pieces, but the tail is always added, so "a
						// b " gives {"a", "b", ""}.
						if (i >= (cur + 1)) {
							pathList.add(seek_str.substring(cur, i)); // INFO NO TRIM
						}
						cur = i + 1;
					}
				}
			} else {
				escaped = false;
			}
		}
		String str = seek_str.substring(cur);
		pathList.add(str.trim());

		String []pathArray = new String[pathList.size()];
		pathList.toArray(pathArray);
		return pathArray;
	}

  /** Get index of one of the characters in target (control like
   * quoted string) 
   * @param seek_str String (tartget string)
   * @param delims Delimiter characters (control like quoted string)
   * */
	public static int indexOfOneOf(String seek_str, String delims) {
		return indexOfOneOf(seek_str, delims, 0);
	}
	
	/**
	 * Quote state starts fresh at offset, so offset must not fall inside a quoted part.
	 * Parentheses are not tracked here, and -1 means none was found.
	 */
	public static int indexOfOneOf(String seek_str, String delims, 
									int offset) {
		int max = seek_str.length();

		boolean quoted = false;
		boolean escaped = false;

		for (int i = offset; i < max; i++) {
			if (!escaped) {
				char c = seek_str.charAt(i);
				if (c == '\\') {
					escaped = true; // INFO escape using '\'
				} else if (c == '"') {
					quoted = !quoted;
				} else if (quoted == false && delims.indexOf(c) >= 0) {
					return i;
				}
			} else {
				escaped = false;
			}
		}
		return -1;
	}

  /** Get index of the given character (control like quoted string) 
   * @param seek_str String (tartget string)
   * @param delim Character to find (control like quoted string)
   * */
	public static int indexOf(String seek_str, char delim) {
		return indexOf(seek_str, delim, 0);
	}
	
	/**
	 * Same rules as indexOfOneOf, with a single character.
	 */
	public static int indexOf(String seek_str, char delim, 
									int offset) {
		int max = seek_str.length();

		boolean quoted = false;
		boolean escaped = false;

		for (int i = offset; i < max; i++) {
			if (!escaped) {
				char c = seek_str.charAt(i);
				if (c == '\\') {
					escaped = true; // INFO escape using '\'
				} else if (c == '"') {
					quoted = !quoted;
				} else if (quoted == false) {
					if (c == delim) {
						return i;
					}
				}
			} else {
				escaped = false;
			}
		}
		return -1;
	}
	
  /**
   * Find the top level delimiter char. Trace next to parathensis closure.
   */
  public static int seek(String str, char delim) {
    return seek(str, delim, 0);
  }
  /**
   * Unlike indexOf, this also tracks parentheses, so only a delim at the top level and outside
   * quotes is returned. A backslash skips itself and the next character.
   */
  public static int seek(String str, char delim, int offset) {
    int pos = offset;
    int max = str.length();
    int level = 0;
    boolean quoted = false;
    while (pos < max) {
      char c = str.charAt(pos);
      if (c == '\\') {
        pos += 2;
      } else {
    	if (c == '"') {
		  quoted = !quoted;
	    } else if (!quoted) {
	      if (c == '(') level++;
	      else if (c == ')') level--;
	      else if (level <= 0 && c == delim) return pos;
        }
    	pos++;
      }
    }
    return -1;
  }
}
