package com.galvetix.format.json;

import com.galvetix.common.ByteUtil;
import com.galvetix.str.ByteString;
import com.galvetix.str.StrEscape;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class is a JSON parser, and provides some methods to get the values by specifing the name,
 * and some array methods to give the corresponding array.
 * The JsonByteParser reads a byte array instead of a String.
 * 
 * @see com.galvetix.format.json.JsonStringParser
 */
public class JsonByteParser implements JsonParser {
	private byte[] data = null;
	private int sizeData = 0;
	/**
	 * Capacity of the stack in seek, counting the slot that holds the target mark.
	 */
	private int maxIndent = 16;
	/**
	 * 0 prefers int, 1 prefers long, and any other value prefers double.
	 */
	private int typePreferredNumber = 0;
	/**
	 * When true, string values from parseValue are JsonString objects that decode on demand.
	 */
	private boolean flagUseJsonString = true;
	/**
	 * Null means the platform default charset.
	 */
	private String charsetName = null;
	
	/**
	 * Construct the JsonParser with the byte array.
	 * @param data byte array that holds the JSON data
	 */
	public JsonByteParser(byte[] data) {
		// The whole array is parsed.
		this.data = data;
		this.sizeData = data.length;
	}
	
	/**
	 * Construct the JsonParser with the byte array and specifying the size of the array.
	 * @param data byte array that holds the JSON data
	 * @param sizeData size of the data. It can be shorter but not longer than the actural size of the data.
	 */
	public JsonByteParser(byte[] data, int sizeData) {
		// A sizeData larger than the array is ignored, so the parser never reads past data.length.
		this.data = data;
		this.sizeData = data.length;
		if (sizeData < this.sizeData) {
			this.sizeData = sizeData;
		}
	}
	
	/**
	 * Construct the JsonParser with the byte array and with some options.
	 * @param data byte array that holds the JSON data
	 * @param sizeData size of the data. It can be shorter but not longer than the actural size of the data.
	 * @param flagUseJsonString if false, the returned string will be converted to String class from byte array.
	 * @param charsetName the charset label
	 */
	public JsonByteParser(byte[] data, int sizeData, boolean flagUseJsonString, String charsetName) {
		this.data = data;
		this.sizeData = data.length;
		if (sizeData < this.sizeData) {
			this.sizeData = sizeData;
		}
		this.flagUseJsonString = flagUseJsonString;
		this.charsetName = charsetName;
	}

	/**
	 * Sets the max indent when it judges if there are mismatches in Brackets and Parentheses.
	 * @param maxIndent max indent. default:16
	 */
	@Override
	public void setMaxIndent(int maxIndent) {
		this.maxIndent = maxIndent;
	}
	

	/**
	 * Sets the preferred type of a number value.
	 * @param typePreferredNumber
	 * <ul>
	 * <li>if set 0, it will return a number value as an Integer. if it cannot be parsed as an int, it will return a Long, or a Double if it contains an invalid character for an integer.
	 * <li>if set 1, it will return a number value as a Long. if it cannot be parsed as a long, it will return a Double.
	 * <li>otherwise, it will return a number value as a Double.
	 * </ul>
	 */
	@Override
	public void setPreferredNumberType(int typePreferredNumber) {
		this.typePreferredNumber = typePreferredNumber;
	}

	/**
	 * Gets the byte array.
	 * @return byte array that holds the JSON data
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * Gets the size of the data.
	 * @return size of the data
	 */
	@Override
	public int size() {
		return sizeData;
	}

	/**
	 * Gets the charset name.
	 * @return the charset lable
	 */
	public String getCharsetName() {
		return this.charsetName;
	}

	/**
	 * Gets the string ranged from the start postion and end postion.
	 *
	 * @param posStart start position
	 * @param posEnd end position, not included
	 * @param escape if the string should escape the escape characters.
	 * @return result string
	 *
	 * @exception Exception various exceptions
	 */
	protected String substring(int posStart, int posEnd, boolean escape) throws Exception {
		// With escape set, StrEscape.remind decodes the escapes in the range. Otherwise the bytes
		// are decoded as they are.
		if (escape) {
			return StrEscape.remind(data, posStart, posEnd, charsetName);
		} else if (charsetName != null) {
			return new String(data, posStart, posEnd - posStart, charsetName);
		} else {
			return new String(data, posStart, posEnd - posStart);
		}
	}
	
	/**
	 * Gets the index of the value specified by the name.
	 * if the value do not exist, returns -1.
	 * For the meaning of the index, please refer internal algorithm.
	 *
	 * @param nameValue value name you are looking for.
	 * @return index of the value specified by the name. if the name do not exist, returns -1.
	 *
	 * @exception Exception various exceptions
	 */
	@Override
	public int getIndexValue(String nameValue) throws Exception {
		return getIndexValue(0, nameValue);
	}
		
	/**
	 * Gets the index of the value specified by the name, and with offset of the data.
	 * if the value do not exist, returns -1.
	 * For the meaning of the index, please refer internal algorithm.
	 *
	 * @param offset search start position.
	 * @param nameValue value name you are looking for.
	 * @return index of the value specified by the name. if the name do not exist, returns -1.
	 *
	 * @exception Exception various exceptions
	 */
	@Override
	public int getIndexValue(int offset, String nameValue) throws Exception {
		// Returns the index of the first non-whitespace byte of the named value, searching only
		// the names of the object that starts at offset. Nested objects and arrays are skipped
		// whole by seek. For {"a": 12} and "a" it returns 6. Returns -1 when that object closes,
		// or when the data ends after a complete value, without a match.
		byte[] nameBytes = (charsetName != null) ? nameValue.getBytes(charsetName) : nameValue.getBytes();
		int length = nameBytes.length;
		//
		// state:
		//  0: the start
		//  1: white space before {
		//  2: after {
		//  3: the beginning mark of nameValue
		//  4: the end mark of nameValue
		//  5: white space after nameValue
		//  6: :
		//  7: white space after :
		//  8: xx of nameValue:xx
		//  9: white space after xx of nameValue:xx
		//  10: , or before }
		//  11: white space before "
		//
		int state  = 0;
		int offsetMark = offset;
		byte ch;
		boolean flagNameMatched = false;
		while (offsetMark < sizeData) {
			// Even states only skip whitespace and then step to the next odd state in the same
			// pass, where the current byte is checked.
			if ((state & 1) == 0) {
				// skiping <SPACE> <TAB> \n \r
				for (; ; ) {
					if ((ch = data[offsetMark]) != ' ' && ch != '\t' && ch != '\n' && ch != '\r') {
						break;
					}
					if (++offsetMark >= sizeData) {
						// Ending inside a name or before a value means the data is malformed.
						// Ending after a value only means the name is absent.
						if (state < 8) {
							throw new JsonException("Data Ends Unexpectedly");
						} else {
							return -1;
						}
					}
				}
				state++;
			}
			if (state == 1) {
				if (data[offsetMark] == '{') {
					state++;
					offsetMark++;
				} else {
					throw new JsonException("No beginning of Json Object");
				}
			} else if (state == 3) {
				if ((ch = data[offsetMark]) == ',') {
					offsetMark++;
					// A comma where a name is expected is skipped, so {,"a":1} is accepted.
					state = 2;
				} else if (ch == '}') {
					return -1;
				} else if (ch != '\"') {
					throw new JsonException("No beginning of Name");
				} else {
					if (++offsetMark < sizeData) {
						if (flagNameMatched == false) {
							int idxName = 0;
							// Each byte of the encoded nameValue is compared with one byte of the
							// data, and escapes in the key are not decoded. An empty nameValue
							// matches only the key "".
							while (idxName < length && nameBytes[idxName] == data[offsetMark]) {
								offsetMark++;
								idxName++;
								if (offsetMark >= sizeData) {
									throw new JsonException("Data Ends Unexpectedly");
								}
							}
							// A prefix match such as "ab" against the key "abc" fails here and
							// falls through to seek, which skips the rest of the key.
							if (idxName == length && data[offsetMark] == '\"') {
								offsetMark++;
								state++;
								flagNameMatched = true;
								if (offsetMark >= sizeData) {
									throw new JsonException("Data Ends Unexpectedly");
								}
								continue;
							}
						}
					} else {
						throw new JsonException("Data Ends Unexpectedly");
					}
					if ((offsetMark = seekQuote(offsetMark)) >= 0) {
						offsetMark++;
						state++;
					} else {
						throw new JsonException("Data Ends Unexpectedly");
					}
				}
			} else if (state == 5) {
				if (data[offsetMark] == ':') {
					state++;
					offsetMark++;
				} else {
					throw new JsonException("No Name Separator");
				}
			} else if (state == 7) {
				// Once the name has matched, the value is not parsed here; the caller reads it
				// from this index.
				if (flagNameMatched == true) {
					return offsetMark;
				}
				if ((ch = data[offsetMark]) == '\"') {
					if ((offsetMark = seekQuote(offsetMark + 1)) >= 0) {
						offsetMark++;
						state++;
					} else {
						throw new JsonException("No end of String value");
					}
				} else if (ch == '[') {
					if ((offsetMark = seek((byte)']', offsetMark + 1)) >= 0) {
						offsetMark++;
						state++;
					} else {
						throw new JsonException("No end of Array value");
					}
				} else if (ch == '{') {
					if ((offsetMark = seek((byte)'}', offsetMark + 1)) >= 0) {
						offsetMark++;
						state++;
					} else {
						throw new JsonException("No end of Json Object value");
					}
				} else {
					// A bare literal or number ends at whitespace, a comma or a closing mark.
					// Reaching the end of the data first is an error.
					while (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r' &&
							   ch != ',' && ch != '}' && ch != ']') {
						offsetMark++;
						if (offsetMark >= sizeData) {
							throw new JsonException("No end of Value (Boolean, Number or Null)");
						}
						ch = data[offsetMark];
					}
					state++;
				}
			} else if (state == 9) {
				if ((ch = data[offsetMark]) == '}') {
					return -1;
				} else if (ch == ',') {
					state++;
					offsetMark++;
				} else {
					throw new JsonException("No Value Separator idx=" + offsetMark);
				}
			} else if (state == 11) {
				ch = data[offsetMark];
				if (ch == '\"') {
					// The quote is not consumed; state 3 reads it again as the start of the next
					// name.
					state = 3;
				} else if (ch == '}') {
					return -1;
				} else if (ch == ',') {
					offsetMark++;
					// Repeated commas are tolerated by going back to the whitespace state.
					state = 10;
				} else {
					throw new JsonException("No beginning of Name");
				}
			}
		}
		if (state < 8) {
			throw new JsonException("Data Ends Unexpectedly");
		} else {
			return -1;
		}
	}

			
	/**
	 * Returns the index just after the '[' of the named array, or -2 when the value is the null
	 * literal. A missing name throws instead of returning -1, so -2 is the only negative result.
	 */
	private int getIndexArray(int offset, String nameValue) throws Exception {
		int idxValue = getIndexValue(offset, nameValue);
		if (idxValue < 0) {
			throw new JsonException("No Name found", nameValue);
		}
		byte ch = data[idxValue];
		if (ch == '[') {
			// The '[' must not be the last byte, since the element scan starts at the following
			// index.
			if (++idxValue >= sizeData) {
				throw new JsonException("Array value doesn't end with a ] mark: " + nameValue);
			}
		} else if (((ch == 'n' || ch == 'N') && parseNull(idxValue))) {
			return -2;
		} else {
			throw new JsonException("Array value doesn't start with a [ mark", nameValue);
		}
		return idxValue;
	}

	/**
	 * Finds the first ch_end at nesting depth zero, starting at idx, and returns its index, or -1
	 * when the data ends first. Brackets and braces inside quoted strings are ignored, and a
	 * backslash inside a string skips the next byte.
	 */
	private int seek(byte ch_end, int idx) throws Exception {
		byte ch;
		boolean flagDoubleQuote = false;
		// stack of the expected closing marks
		byte[] indent = new byte[maxIndent];
		int indentCount = 0;
		// Slot 0 holds the target mark, so with the default maxIndent of 16 at most 15 open
		// brackets or braces can nest before the exception.
		indent[indentCount] = ch_end;
		while (idx < sizeData) {
			ch = data[idx];
			if (flagDoubleQuote) {
				if (ch == '\"') {
					flagDoubleQuote = false;
				} else if (ch == '\\') {
					// Skips the escaped byte so that \" does not close the string.
					idx++;
				}
			} else {
				// The top of the stack is tested before the quote check, so a seek for a quote
				// mark stops at the next quote that is not inside a nested structure.
				if (ch == indent[indentCount]) {
					if (indentCount == 0) {
						return idx;
					} else {
						indentCount--;
					}
				} else if (ch == '\"') {
					flagDoubleQuote = true;
				} else if (ch == '[') {
					if (++indentCount < maxIndent) {
						indent[indentCount] = ']';
					} else {
						throw new JsonException("Reached the max number of indents");
					}
				} else if (ch == '{') {
					if (++indentCount < maxIndent) {
						indent[indentCount] = '}';
					} else {
						throw new JsonException("Reached the max number of indents");
					}
				}
			}
			idx++;
		}
		return -1;
	}

	/**
	 * Returns the index of the closing quote of a string whose content starts at idx, or -1 when
	 * the data ends first. A backslash skips the next byte.
	 */
	private int seekQuote(int idx) {
		while (idx < sizeData) {
			byte ch = data[idx];
			if (ch == '\"') {
				return idx;
			} else if (ch == '\\') {
				idx++;
			}
			idx++;
		}
		return -1;
	}

	/**
	 * Expects idx at the byte after the opening quote and leaves it just past the closing quote.
	 * With lazyParse it returns a JsonString over the raw range. Otherwise it decodes at once,
	 * unescaping only when a backslash was seen.
	 */
	private Object parseStringValue(JsonParserIndex idx, boolean lazyParse) throws Exception {
		boolean containsEscapeCharactor = false;
		int idxStart = idx.idxCurrent;
		byte ch;
		while (idx.idxCurrent < sizeData) {
			ch = data[idx.idxCurrent];
			if (ch == '\"') {
				if (lazyParse) {
					JsonString val = new JsonString(this, idxStart, idx.idxCurrent, containsEscapeCharactor);
					idx.idxCurrent++;
					return val;
				} else {
					String val;
					if (containsEscapeCharactor) {
						val = StrEscape.remind(data, idxStart, idx.idxCurrent, charsetName);
					} else if (charsetName != null) {
						val = new String(data, idxStart, idx.idxCurrent - idxStart, charsetName);
					} else {
						val = new String(data, idxStart, idx.idxCurrent - idxStart);
					}
					idx.idxCurrent++;
					return val;
				}
			} else if (ch == '\\') {
				// The escaped byte is stepped over, so \" does not end the string.
				idx.idxCurrent++;
				containsEscapeCharactor = true;
			}
			idx.idxCurrent++;
		}
		throw new JsonException("String value doesn't end with a quotation mark");
	}

	/**
	 * Tries the preferred type and widens on failure: int, then Long, then Double. A
	 * NumberFormatException whose message starts with "Invalid character:" skips Long and goes
	 * straight to Double. Any other int failure tries Long first. With type 1 a Long failure also
	 * falls through to Double.
	 */
	private Number parseNumberValue(int idxBegining, int lengthValue) throws Exception {
		int typeNumber = this.typePreferredNumber;
		if (typeNumber == 0) {
			try {
				return ByteString.str2int(data, idxBegining, lengthValue);
			} catch (Exception e) {
				if (e instanceof NumberFormatException && e.getMessage().startsWith("Invalid character:")) {
					typeNumber = 2;
				} else {
					typeNumber = 1;
				}
			}
		}
		if (typeNumber == 1) {
			try {
				return new Long(ByteString.str2long(data, idxBegining, lengthValue));
			} catch (Exception e) {
			}
		}
		// The Double step decodes with the platform default charset. Any exception here
		// propagates, and parseValue turns it into "Invalid Value".
		return new Double(new String(data, idxBegining, lengthValue));
	}

	/**
	 * Checks the four bytes after idxValue for "ull" and a terminator, ignoring case; callers
	 * check the first byte themselves. Because a terminator is required, a null in the last four
	 * bytes of the data is not matched.
	 */
	private boolean parseNull(int idxValue) {
		// "null"
		byte ch;
		if (idxValue + 4 < sizeData &&
				((ch = data[idxValue+1]) == 'u' || ch == 'U') &&
				((ch = data[idxValue+2]) == 'l' || ch == 'L') &&
				((ch = data[idxValue+3]) == 'l' || ch == 'L') &&
				((ch = data[idxValue+4]) == ' ' || ch == '\t' || ch == '\n' || ch == '\r' ||
						ch == ',' || ch == '}' || ch == ']')) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Parses one value at idx.idxCurrent and leaves idx on the byte after it. Strings follow
	 * flagUseJsonString, and objects and arrays recurse.
	 */
	private Object parseValue(JsonParserIndex idx) throws Exception {
		byte ch = data[idx.idxCurrent];
		if (ch == '\"') {
			idx.idxCurrent++;
			return parseStringValue(idx, flagUseJsonString);
		} else if (ch == '{') {
			idx.idxCurrent++;
			return parseJsonObjectValue(idx);
		} else if (ch == '[') {
			idx.idxCurrent++;
			return parseArray(idx);
		} else {
			int idxValueBegining = idx.idxCurrent;
			// Scalars end at whitespace, a comma or a closing mark; a scalar running to the end of
			// the data throws.
			while (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r' &&
					   ch != ',' && ch != '}' && ch != ']') {
				idx.idxCurrent++;
				if (idx.idxCurrent >= sizeData) {
					throw new JsonException("No end of Value");
				}
				ch = data[idx.idxCurrent];
			}
			// A leading digit, '-' or '.' means a number, and any parse failure becomes "Invalid
			// Value".
			if ((ch = data[idxValueBegining]) >= '0' && ch <= '9' || ch == '-' || ch == '.') {
				try {
					return parseNumberValue(idxValueBegining, idx.idxCurrent - idxValueBegining);
				} catch (Exception e) {
					throw new JsonException("Invalid Value");
				}
			} else {
				// Literals must have exactly the literal's length and match ignoring case, so
				// "TRUE" is true and "nulls" is invalid.
				int lengthValue = idx.idxCurrent - idxValueBegining;
				if (lengthValue == 5) {
					if ((ch == 'f' || ch == 'F') &&
							((ch = data[idxValueBegining+1]) == 'a' || ch == 'A') &&
							((ch = data[idxValueBegining+2]) == 'l' || ch == 'L') &&
							((ch = data[idxValueBegining+3]) == 's' || ch == 'S') &&
							((ch = data[idxValueBegining+4]) == 'e' || ch == 'E')) {
						return Boolean.FALSE;
					}
				} else if (lengthValue == 4) {
					if ((ch == 't' || ch == 'T') &&
							((ch = data[idxValueBegining+1]) == 'r' || ch == 'R') &&
							((ch = data[idxValueBegining+2]) == 'u' || ch == 'U') &&
							((ch = data[idxValueBegining+3]) == 'e' || ch == 'E')) {
						return Boolean.TRUE;
					} else if ((ch == 'n' || ch == 'N') &&
							((ch = data[idxValueBegining+1]) == 'u' || ch == 'U') &&
							((ch = data[idxValueBegining+2]) == 'l' || ch == 'L') &&
							((ch = data[idxValueBegining+3]) == 'l' || ch == 'L')) {
						// JSON null maps to Java null, the same result HashMap.get gives for an
						// absent key.
						return null;
					}
				}
			}
		}
		throw new JsonException("Invalid Value");
	}

	/**
	 * Expects idx after '['. flagOneArg records whether the current slot already holds a value.
	 */
	private ArrayList parseArray(JsonParserIndex idx) throws Exception {
		byte ch;
		ArrayList localList = new ArrayList();
		boolean flagOneArg = false;
		while (idx.idxCurrent < sizeData) {
			ch = data[idx.idxCurrent];
			if (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r') {
				if (ch == ',') {
					// A comma with no value before it adds null, so [,1] gives [null, 1]. [1,]
					// gives [1], because ']' adds nothing.
					if (flagOneArg == false) {
						localList.add(null);
					}
					flagOneArg = false;
					idx.idxCurrent++;
				} else if (ch == ']') {
					idx.idxCurrent++;
					return localList;
				} else if (!flagOneArg) {
					flagOneArg = true;
					localList.add(parseValue(idx));
				} else {
					// Two values with no comma between them are rejected.
					throw new JsonException("No Value Separator idx=" + idx.idxCurrent);
				}
			} else {
				idx.idxCurrent++;
				if (idx.idxCurrent >= sizeData) {
					throw new JsonException("Array value doesn't end with a ] mark");
				}
			}
		}
		if (idx.idxCurrent >= sizeData) {
			throw new JsonException("Data Ends Unexpectedly");
		}
		return localList;
	}

	/**
	 * Expects idx after '{' and returns at the matching '}', leaving idx after it. Uses the
	 * odd/even state scheme of getIndexValue, without states 0 and 1.
	 */
	private HashMap parseJsonObjectValue(JsonParserIndex idx) throws Exception {
		byte ch;
		String name = null;
		HashMap localMap = new HashMap();
        
		//
		// state:
		//  2: after {
		//  5: white space after nameValue
		//  7: white space after :
		//  9: white space after xx of nameValue:xx
		//  10: , or before }
		//  11: white space before "
		//
		int state  = 2;
		while (idx.idxCurrent < sizeData) {
			if ((state & 1) == 0) {
				// skiping <SPACE> <TAB> \n \r
				for (; ; ) {
					if ((ch = data[idx.idxCurrent]) != ' ' && ch != '\t' && ch != '\n' && ch != '\r') {
						break;
					}
					if (++idx.idxCurrent >= sizeData) {
						if (state < 8) {
							throw new JsonException("Data Ends Unexpectedly");
						} else {
							throw new JsonException("No Name found");
						}
					}
				}
				state++;
			}
			if (state == 3) {
				if ((ch = data[idx.idxCurrent]) == ',') {
					idx.idxCurrent++;
					state = 2;
				} else if (ch == '}') {
					idx.idxCurrent++;
					return localMap;
				} else if (ch != '\"') {
					throw new JsonException("No beginning of Name");
				} else if (++idx.idxCurrent < sizeData) {
					int idxTemp;
					// Keys are taken raw between the quotes; escapes are not decoded.
					if ((idxTemp = seekQuote(idx.idxCurrent)) >= 0) {
						if (charsetName != null) {
							name = new String(data, idx.idxCurrent, idxTemp - idx.idxCurrent, charsetName);
						} else {
							name = new String(data, idx.idxCurrent, idxTemp - idx.idxCurrent);
						}
						idx.idxCurrent = idxTemp + 1;
						state++;
					} else {
						throw new JsonException("Data Ends Unexpectedly");
					}
				} else {
					throw new JsonException("Data Ends Unexpectedly");
				}
			} else if (state == 5) {
				if (data[idx.idxCurrent] == ':') {
					state++;
					idx.idxCurrent++;
				} else {
					throw new JsonException("No Name Separator", name);
				}
			} else if (state == 7) {
				try {
					// A repeated name overwrites the earlier value in the map.
					localMap.put(name, parseValue(idx));
					state++;
				} catch (JsonException e) {
					// The error is tagged with the key whose value failed.
					e.setValueName(name);
					throw e;
				}
			} else if (state == 9) {
				if ((ch = data[idx.idxCurrent]) == '}') {
					idx.idxCurrent++;
					return localMap;
				} else if (ch == ',') {
					state++;
					idx.idxCurrent++;
				} else {
					throw new JsonException("No Value Separator name=" + name + "  idx=" + idx.idxCurrent);
				}
			} else if (state == 11) {
				ch = data[idx.idxCurrent];
				if (ch == '\"') {
					state = 3;
				} else if (ch == '}') {
					idx.idxCurrent++;
					return localMap;
				} else if (ch == ',') {
					idx.idxCurrent++;
					state = 10;
				} else {
					throw new JsonException("No beginning of Name");
				}
			}
		}
		throw new JsonException("Data Ends Unexpectedly");
	}

	/**
	 * Determines if the value specified by the name is null.
	 *
	 * @param nameValue value name you are looking for.
	 * @return <code>true</code>if the value specified by the name is null, otherwise <code>false</code>
	 *
	 * @exception JsonException parsing error
	 */
	@Override
	public boolean isNull(String nameValue) throws Exception {
		return isNull(0, nameValue);
	}
		
	/**
	 * Determines if the value specified by the name, and with offset of the data is null.
	 *
	 * @param offset search start position.
	 * @param nameValue value name you are looking for.
	 * @return <code>true</code>if the value specified by the name is null, otherwise <code>false</code>
	 *
	 * @exception JsonException parsing error
	 */
	@Override
	public boolean isNull(int offset, String nameValue) throws Exception {
		byte ch;
		int idxValue = getIndexValue(offset, nameValue);
		if (idxValue < 0) {
			throw new JsonException("No Name found", nameValue);
		}
		if (((ch = data[idxValue]) == 'n' || ch == 'N') && parseNull(idxValue)) {
			return true;
		} else {
			throw new JsonException("Unknown value", nameValue);
		}
	}

	/**
	 * Gets the String value by name, and replaces the escape characters 
	 *
	 * @param nameValue value name you are looking for.
	 * @return String value.
	 *
	 * @exception JsonException parsing error
	 */
	@Override
	public String getStringValue(String nameValue) throws Exception {
		return getStringValue(0, nameValue);
	}
		
	/**
	 * Gets the String value by name, and with offset of the data, and replaces the escape characters .
	 *
	 * @param offset search start position.
	 * @param nameValue value name you are looking for.
	 * @return String value.
	 *
	 * @exception JsonException parsing error
	 */
	@Override
	public String getStringValue(int offset, String nameValue) throws Exception {
		byte ch;
		int idxValue = getIndexValue(offset, nameValue);
		if (idxValue < 0) {
			throw new JsonException("No Name found", nameValue);
		}
		if ((ch = data[idxValue]) == '\"') {
			try {
				return (String)parseStringValue(new JsonParserIndex(idxValue + 1), false);
			} catch (JsonException e) {
				e.setValueName(nameValue);
				throw e;
			} catch (Exception e) {
				throw new JsonException(e, nameValue);
			}
		} else if ((ch == 'n' || ch == 'N') && parseNull(idxValue)) {
			return null;
		} else {
			throw new JsonException("String value doesn't start with a quotation mark", nameValue);
		}
	}

	
	/**
	 * Gets the Integer value by name
	 *
	 * @param nameValue value name you are looking for.
	 * @return Integer value.
	 *
	 * @exception Exception parsing error
	 */
	@Override
	public int getIntValue(String nameValue) throws Exception {
		return getIntValue(0, nameValue);
	}
		
	/**
	 * Gets the Integer value by name, and with offset of the data.
	 *
	 * @param offset search start position.
	 * @param nameValue value name you are looking for.
	 * @return Integer value.
	 *
	 * @exception Exception parsing error
	 */
	@Override
	public int getIntValue(int offset, String nameValue) throws Exception {
		byte ch;
		try {
			int idxValue = getIndexValue(offset, nameValue);
			if (idxValue < 0) {
				throw new JsonException("No Name found", nameValue);
			}
			// Only a digit or '-' may start the value. The value ends at a terminator or at the
			// end of the data.
			if (((ch = data[idxValue]) >= '0' && ch <= '9') || ch == '-') {
				int idxEnd = idxValue + 1;
			 	while (idxEnd < sizeData) {
			 		if ((ch = data[idxEnd]) == ' ' || ch == '\t' || ch == '\n' || ch == '\r' ||
			 				ch == ',' || ch == '}' || ch == ']') {
			 			break;
			 		} else {
			 			idxEnd++;
			 		}
			 	}
				return ByteString.str2int(data, idxValue, idxEnd - idxValue);
			} else {
				throw new JsonException("Invalid int value", nameValue);
			}
		} catch (JsonException e) {
			throw e;
		} catch (Exception e) {
			throw new JsonException(e, nameValue);
		} 
	}

	/**
	 * Gets the Long value by name
	 *
	 * @param nameValue value name you are looking for.
	 * @return Long value.
	 *
	 * @exception Exception parsing error
	 */
	@Override
	public long getLongValue(String nameValue) throws Exception {
		return getLongValue(0, nameValue);
	}
		
	/**
	 * Gets the Long value by name, and with offset of the data.
	 *
	 * @param offset search start position.
	 * @param nameValue value name you are looking for.
	 * @return Long value.
	 *
	 * @exception Exception parsing error
	 */
	@Override
	public long getLongValue(int offset, String nameValue) throws Exception {
		byte ch;
		try {
			int idxValue = getIndexValue(offset, nameValue);
			if (idxValue < 0) {
				throw new JsonException("No Name found", nameValue);
			}
			if (((ch = data[idxValue]) >= '0' && ch <= '9') || ch == '-') {
				int idxEnd = idxValue + 1;
			 	while (idxEnd < sizeData) {
			 		if ((ch = data[idxEnd]) == ' ' || ch == '\t' || ch == '\n' || ch == '\r' ||
			 				ch == ',' || ch == '}' || ch == ']') {
			 			break;
			 		} else {
			 			idxEnd++;
			 		}
			 	}
				return ByteString.str2long(data, idxValue, idxEnd - idxValue);
			} else {
				throw new JsonException("Invalid int value", nameValue);
			}
		} catch (JsonException e) {
			throw e;
		} catch (Exception e) {
			throw new JsonException(e, nameValue);
		} 
	}

	/**
	 * Gets the Double value by name
	 *
	 * @param nameValue value name you are looking for.
	 * @return Double value.
	 *
	 * @exception Exception parsing error
	 */
	@Override
	public double getDoubleValue(String nameValue) throws Exception {
		return getDoubleValue(0, nameValue);
	}
		
	/**
	 * Gets the Double value by name, and with offset of the data.
	 *
	 * @param offset search start position.
	 * @param nameValue value name you are looking for.
	 * @return Double value.
	 *
	 * @exception Exception parsing error
	 */
	@Override
	public double getDoubleValue(int offset, String nameValue) throws Exception {
		byte ch;
		try {
			int idxValue = getIndexValue(offset, nameValue);
			if (idxValue < 0) {
				throw new JsonException("No Name found", nameValue);
			}
			if ((ch = data[idxValue]) >= '0' && ch <= '9' || ch == '-' || ch == '.') {
				int idxEnd = idxValue + 1;
			 	while (idxEnd < sizeData) {
			 		if ((ch = data[idxEnd]) == ' ' || ch == '\t' || ch == '\n' || ch == '\r' ||
			 				ch == ',' || ch == '}' || ch == ']') {
			 			break;
			 		} else {
			 			idxEnd++;
			 		}
			 	}
			 	return Double.parseDouble(new String(data, idxValue, idxEnd - idxValue));
			} else {
				throw new JsonException("Invalid number value", nameValue);
			}
		} catch (JsonException e) {
			throw e;
		} catch (Exception e) {
			throw new JsonException(e, nameValue);
		} 
	}

	/**
	 * Gets the boolean value by name
	 *
	 * @param nameValue value name you are looking for.
	 * @return boolean value.
	 *
	 * @exception Exception parsing error
	 */
	@Override
	public boolean getBooleanValue(String nameValue) throws Exception {
		return getBooleanValue(0, nameValue);
	}
		
	/**
	 * Gets the boolean value by name, and with offset of the data.
	 *
	 * @param offset search start position.
	 * @param nameValue value name you are looking for.
	 * @return boolean value.
	 *
	 * @exception Exception parsing error
	 */
	@Override
	public boolean getBooleanValue(int offset, String nameValue) throws Exception {
		byte ch;
		int idxValue = getIndexValue(offset, nameValue);
		if (idxValue < 0) {
			throw new JsonException("No Name found", nameValue);
		}
		// The literal must be followed by a terminator inside the data, and matching ignores case.
		if (((ch = data[idxValue]) == 't' || ch == 'T') &&
				idxValue + 4 < sizeData &&
				((ch = data[idxValue + 1]) == 'r' || ch == 'R') &&
				((ch = data[idxValue + 2]) == 'u' || ch == 'U') &&
				((ch = data[idxValue + 3]) == 'e' || ch == 'E') &&
				((ch = data[idxValue + 4]) == ' ' || ch == '\t' || ch == '\n' || ch == '\r' ||
						ch == ',' || ch == '}' || ch == ']')) {
			return true;
		}
		if ((ch == 'f' || ch == 'F') &&
				idxValue + 5 < sizeData &&
				((ch = data[idxValue + 1]) == 'a' || ch == 'A') &&
				((ch = data[idxValue + 2]) == 'l' || ch == 'L') &&
				((ch = data[idxValue + 3]) == 's' || ch == 'S') &&
				((ch = data[idxValue + 4]) == 'e' || ch == 'E') &&
				((ch = data[idxValue + 5]) == ' ' || ch == '\t' || ch == '\n' || ch == '\r' ||
						ch == ',' || ch == '}' || ch == ']')) {
			return false;
		} else {
			throw new JsonException("Invalid boolean value", nameValue);
		}
	}

	/**
	 * Gets the String array value by name.
	 *
	 * @param nameValue value name you are looking for.
	 * @return String array value.
	 *
	 * @exception Exception parsing error
	 */
	@Override
	public String[] getStringArray(String nameValue) throws Exception {
		return getStringArray(0, nameValue);
	}

	/**
	 * Gets the String array value by name, and with offset of the data.
	 *
	 * @param offset search start position.
	 * @param nameValue value name you are looking for.
	 * @return String array value.
	 *
	 * @exception Exception parsing error
	 */
	@Override
	public String[] getStringArray(int offset, String nameValue) throws Exception {
		int idxValue = getIndexArray(offset, nameValue);
		if (idxValue == -2) {
			return null;
		}

		byte ch;
		ArrayList localList = new ArrayList();
		JsonParserIndex idx = new JsonParserIndex(idxValue);

		// State 1 means a value was just read, so a comma must come next.
		int state = 0;  // 0: before the element, 1: like "...
		try {
			while (idx.idxCurrent < sizeData) {
				if ((ch = data[idx.idxCurrent]) == ' ' || ch == '\t' || ch == '\n' || ch == '\r') {
					if (++idx.idxCurrent >= sizeData) {
						throw new JsonException("Array value doesn't end with a ] mark", nameValue);
					}
				} else if (ch == '\"') {
					if (state != 0) {
						throw new JsonException("No Value Separator idx=" + idx.idxCurrent, nameValue);
					}
					state = 1;
					idx.idxCurrent++;
					localList.add((String)parseStringValue(idx, false));
				} else if (ch == ',') {
					// An empty slot becomes null, as in parseArray.
					if (state == 0) {
						localList.add(null);
					}
					state = 0;
					idx.idxCurrent++;
				} else if (ch == ']') {
					// The ']' is not consumed, so the check below sees an index inside the data.
					break;
				} else if ((ch == 'n' || ch == 'N') && parseNull(idx.idxCurrent)) {
					if (state != 0) {
						throw new JsonException("No Value Separator idx=" + idx.idxCurrent, nameValue);
					}
					state = 1;
					// Skips the four bytes of the literal, whose terminator parseNull has already
					// checked.
					idx.idxCurrent += 4;
					localList.add(null);
				} else {
					throw new JsonException("Invalid character in the array", nameValue);
				}
			}
		} catch (JsonException e) {
			throw e;
		} catch (Exception e) {
			throw new JsonException(e, nameValue);
		}
		if (idx.idxCurrent >= sizeData) {
			throw new JsonException("Data Ends Unexpectedly", nameValue);
		} else {
			String localValues[] = new String[localList.size()];
			localList.toArray(localValues);
			return localValues;
		}
	}


	/**
	 * Gets the int array value by name.
	 *
	 * @param nameValue value name you are looking for.
	 * @return int array value.
	 *
	 * @exception Exception parsing error
	 */
	@Override
	public int[] getIntArray(String nameValue) throws Exception {
		return getIntArray(0, nameValue);
	}

	/**
	 * Gets the int array value by name, and with offset of the data.
	 *
	 * @param offset search start position.
	 * @param nameValue value name you are looking for.
	 * @return int array value.
	 *
	 * @exception Exception parsing error
	 */
	@Override
	public int[] getIntArray(int offset, String nameValue) throws Exception {
		int idxValue = getIndexArray(offset, nameValue);
		if (idxValue == -2) {
			return null;
		}

		byte ch;
		ArrayList localList = new ArrayList();
		int offsetMark = idxValue;
		int state = 0;  // 0: before the element, 1: like 456  ...
		try {
			while (offsetMark < sizeData) {
				if ((ch = data[offsetMark]) == ' ' || ch == '\t' || ch == '\n' || ch == '\r') {
					if (++offsetMark >= sizeData) {
						throw new JsonException("Array value doesn't end with a ] mark", nameValue);
					}
				} else if (ch == ',') {
					state = 0;
					offsetMark++;
				} else if (ch == ']') {
					break;
				} else if (state != 0) {
					throw new JsonException("No Value Separator idx=" + offsetMark, nameValue);
				} else if ((ch >= '0' && ch <= '9') || ch == '-' || ch == '.') {
					int idxStart = offsetMark;
					offsetMark++;
					while (offsetMark < sizeData) {
						if ((ch = data[offsetMark]) == ' ' || ch == '\t' || ch == '\n' || ch == '\r' ||
								ch == ',' || ch == '}' || ch == ']') {
							break;
						} else {
							offsetMark++;
						}
					}
					state = 1;
					// Elements are boxed in the list and unboxed only after the closing ']' is
					// found.
					localList.add(Integer.valueOf(ByteString.str2int(data, idxStart, offsetMark - idxStart)));
				} else {
					throw new JsonException("Invalid number value", nameValue);
				}
			}
		} catch (JsonException e) {
			throw e;
		} catch (Exception e) {
			throw new JsonException(e, nameValue);
		}
		if (offsetMark >= sizeData) {
			throw new JsonException("Data Ends Unexpectedly", nameValue);
		} else {
			int[] localValues = new int[localList.size()];
			for (int i = 0; i < localValues.length; i++) {
				localValues[i] = ((Integer)localList.get(i)).intValue();
			}
			return localValues;
		}
	}


	/**
	 * Gets the long array value by name.
	 *
	 * @param nameValue value name you are looking for.
	 * @return long array value.
	 *
	 * @exception Exception parsing error
	 */
	@Override
	public long[] getLongArray(String nameValue) throws Exception {
		return getLongArray(0, nameValue);
	}

	/**
	 * Gets the long array value by name, and with offset of the data.
	 *
	 * @param offset search start position.
	 * @param nameValue value name you are looking for.
	 * @return long array value.
	 *
	 * @exception Exception parsing error
	 */
	@Override
	public long[] getLongArray(int offset, String nameValue) throws Exception {
		int idxValue = getIndexArray(offset, nameValue);
		if (idxValue == -2) {
			return null;
		}

		byte ch;
		ArrayList localList = new ArrayList();
		int offsetMark = idxValue;
		int state = 0;  // 0: before the element, 1: like 456  ...
		try {
			while (offsetMark < sizeData) {
				if ((ch = data[offsetMark]) == ' ' || ch == '\t' || ch == '\n' || ch == '\r') {
					if (++offsetMark >= sizeData) {
						throw new JsonException("Array value doesn't end with a ] mark", nameValue);
					}
				} else if (ch == ',') {
					state = 0;
					offsetMark++;
				} else if (ch == ']') {
					break;
				} else if (state != 0) {
					throw new JsonException("No Value Separator idx=" + offsetMark, nameValue);
				} else if ((ch >= '0' && ch <= '9') || ch == '-' || ch == '.') {
					int idxStart = offsetMark;
					offsetMark++;
					while (offsetMark < sizeData) {
						if ((ch = data[offsetMark]) == ' ' || ch == '\t' || ch == '\n' || ch == '\r' ||
								ch == ',' || ch == '}' || ch == ']') {
							break;
						} else {
							offsetMark++;
						}
					}
					state = 1;
					localList.add(Long.valueOf(ByteString.str2long(data, idxStart, offsetMark - idxStart)));
				} else {
					throw new JsonException("Invalid number value", nameValue);
				}
			}
		} catch (JsonException e) {
			throw e;
		} catch (Exception e) {
			throw new JsonException(e, nameValue);
		}
		if (offsetMark >= sizeData) {
			throw new JsonException("Data Ends Unexpectedly", nameValue);
		} else {
			long[] localValues = new long[localList.size()];
			for (int i = 0; i < localValues.length; i++) {
				localValues[i] = ((Long)localList.get(i)).longValue();
			}
			return localValues;
		}
	}


	/**
	 * Gets the double array value by name.
	 *
	 * @param nameValue value name you are looking for.
	 * @return double array value.
	 *
	 * @exception Exception parsing error
	 */
	@Override
	public double[] getDoubleArray(String nameValue) throws Exception {
		return getDoubleArray(0, nameValue);
	}

	/**
	 * Gets the double array value by name, and with offset of the data.
	 *
	 * @param offset search start position.
	 * @param nameValue value name you are looking for.
	 * @return double array value.
	 *
	 * @exception Exception parsing error
	 */
	@Override
	public double[] getDoubleArray(int offset, String nameValue) throws Exception {
		int idxValue = getIndexArray(offset, nameValue);
		if (idxValue == -2) {
			return null;
		}

		byte ch;
		ArrayList localList = new ArrayList();
		int offsetMark = idxValue;
		int state = 0;  // 0: before the element, 1: like 456  ...
		try {
			while (offsetMark < sizeData) {
				if ((ch = data[offsetMark]) == ' ' || ch == '\t' || ch == '\n' || ch == '\r') {
					if (++offsetMark >= sizeData) {
						throw new JsonException("Array value doesn't end with a ] mark", nameValue);
					}
				} else if (ch == ',') {
					state = 0;
					offsetMark++;
				} else if (ch == ']') {
					break;
				} else if (state != 0) {
					throw new JsonException("No Value Separator idx=" + offsetMark, nameValue);
				} else if ((ch >= '0' && ch <= '9') || ch == '-' || ch == '.') {
					int idxStart = offsetMark;
					offsetMark++;
					while (offsetMark < sizeData) {
						if ((ch = data[offsetMark]) == ' ' || ch == '\t' || ch == '\n' || ch == '\r' ||
								ch == ',' || ch == '}' || ch == ']') {
							break;
						} else {
							offsetMark++;
						}
					}
					state = 1;
					localList.add(Double.valueOf(Double.parseDouble(new String(data, idxStart, offsetMark - idxStart))));
				} else {
					throw new JsonException("Invalid number value", nameValue);
				}
			}
		} catch (JsonException e) {
			throw e;
		} catch (Exception e) {
			throw new JsonException(e, nameValue);
		}
		if (offsetMark >= sizeData) {
			throw new JsonException("Data Ends Unexpectedly", nameValue);
		} else {
			double[] localValues = new double[localList.size()];
			for (int i = 0; i < localValues.length; i++) {
				localValues[i] = ((Double)localList.get(i)).doubleValue();
			}
			return localValues;
		}
	}


	/**
	 * Gets the boolean array value by name.
	 *
	 * @param nameValue value name you are looking for.
	 * @return boolean array value.
	 *
	 * @exception Exception parsing error
	 */
	@Override
	public boolean[] getBooleanArray(String nameValue) throws Exception {
		return getBooleanArray(0, nameValue);
	}

	/**
	 * Gets the boolean array value by name, and with offset of the data.
	 *
	 * @param offset search start position.
	 * @param nameValue value name you are looking for.
	 * @return boolean array value.
	 *
	 * @exception Exception parsing error
	 */
	@Override
	public boolean[] getBooleanArray(int offset, String nameValue) throws Exception {
		int idxValue = getIndexArray(offset, nameValue);
		if (idxValue == -2) {
			return null;
		}

		byte ch;
		ArrayList localList = new ArrayList();
		int offsetMark = idxValue;
		int state = 0;  // 0: before the element, 1: like true  ...
		try {
			while (offsetMark < sizeData) {
				if ((ch = data[offsetMark]) == ' ' || ch == '\t' || ch == '\n' || ch == '\r') {
					if (++offsetMark >= sizeData) {
						throw new JsonException("Array value doesn't end with a ] mark", nameValue);
					}
				} else if (ch == ',') {
					state = 0;
					offsetMark++;
				} else if (ch == ']') {
					break;
				} else if ((ch == 't' || ch == 'T') &&
							offsetMark + 4 < sizeData &&
							((ch = data[offsetMark + 1]) == 'r' || ch == 'R') &&
							((ch = data[offsetMark + 2]) == 'u' || ch == 'U') &&
							((ch = data[offsetMark + 3]) == 'e' || ch == 'E') &&
							offsetMark + 5 < sizeData &&
							((ch = data[offsetMark + 4]) == ' ' || ch == '\t' || ch == '\n' || ch == '\r' ||
									ch == ',' || ch == '}' || ch == ']')) {
					if (state != 0) {
						throw new JsonException("No Value Separator idx=" + offsetMark, nameValue);
					}
					// Advances past "true" and leaves the terminator for the next pass.
					offsetMark += 4;
					state = 1;
					localList.add(Boolean.valueOf(true));
				} else if ((ch == 'f' || ch == 'F') &&
							offsetMark + 5 < sizeData &&
							((ch = data[offsetMark + 1]) == 'a' || ch == 'A') &&
							((ch = data[offsetMark + 2]) == 'l' || ch == 'L') &&
							((ch = data[offsetMark + 3]) == 's' || ch == 'S') &&
							((ch = data[offsetMark + 4]) == 'e' || ch == 'E') &&
							offsetMark + 6 < sizeData &&
							((ch = data[offsetMark + 5]) == ' ' || ch == '\t' || ch == '\n' || ch == '\r' ||
									ch == ',' || ch == '}' || ch == ']')) {
					if (state != 0) {
						throw new JsonException("No Value Separator idx=" + offsetMark, nameValue);
					}
					// Advances past "false" and leaves the terminator for the next pass.
					offsetMark += 5;
					state = 1;
					localList.add(Boolean.valueOf(false));
				} else {
					throw new JsonException("Invalid boolean value in the array", nameValue);
				}
			}
		} catch (JsonException e) {
			throw e;
		} catch (Exception e) {
			throw new JsonException(e, nameValue);
		}
		if (offsetMark >= sizeData) {
			throw new JsonException("Data Ends Unexpectedly", nameValue);
		} else {
			boolean[] localValues = new boolean[localList.size()];
			for (int i = 0; i < localValues.length; i++) {
				localValues[i] = ((Boolean)localList.get(i)).booleanValue();
			}
			return localValues;
		}
	}


	/**
	 * Gets the JSON Object (also recognized as HashMap) value by name.
	 *
	 * @param nameValue value name you are looking for.
	 * @return Json Object (also recognized as HashMap) value.
	 *
	 * @exception Exception parsing error
	 */
	@Override
	public HashMap getJsonObjectValue(String nameValue) throws Exception {
		return getJsonObjectValue(0, nameValue);
	}

	/**
	 * Gets the json object (also recognized as map) value by name, and with offset of the data.
	 *
	 * @param offset search start position.
	 * @param nameValue value name you are looking for.
	 * @return json object (also recognized as map) value.
	 *
	 * @exception Exception parsing error
	 */
	@Override
	public HashMap getJsonObjectValue(int offset, String nameValue) throws Exception {
		byte ch;
		int idxValue = getIndexValue(offset, nameValue);
		if (idxValue < 0) {
			throw new JsonException("No Name found", nameValue);
		}
		if ((ch = data[idxValue]) == '{') {
			try {
				// Parsing starts at the byte after the '{'.
				return parseJsonObjectValue(new JsonParserIndex(idxValue + 1));
			} catch (JsonException e) {
				e.setValueName(nameValue);
				throw e;
			} catch (Exception e) {
				throw new JsonException(e, nameValue);
			}
		} else if ((ch == 'n' || ch == 'N') && parseNull(idxValue)) {
			return null;
		} else {
			throw new JsonException("Json Object value doesn't start with a { mark", nameValue);
		}
	}

	/**
	 * Parses the JSON Object data
	 *
	 * @return JSON Object (also recognized as map) value.
	 *
	 * @exception Exception parsing error
	 */
	@Override
	public Object parse() throws Exception {
		return getValue(0);
	}

	
	/**
	 * Gets the JSON Value from the start of the data.
	 *
	 * @return Value (also recognized as map) value.
	 *
	 * @exception Exception parsing error
	 */
	@Override
	public Object getValue() throws Exception {
		return getValue(0);
	}

	
	/**
	 * Gets the JSON Value from the start position of the data.
	 *
	 * @param offset search start position.
	 * @return Json Value.
	 *
	 * @exception Exception parsing error
	 */
	@Override
	public Object getValue(int offset) throws Exception {
		// offset must be an index inside data, since its byte is read before any bounds check.
		// Leading whitespace is skipped, and a value of any type is returned.
		byte ch;
		int i = offset;
		while ((ch = data[i]) == ' ' || ch == '\t' || ch == '\n' || ch == '\r') {
			if (++i >= sizeData) {
				throw new JsonException("Json Object value doesn't start with a { mark");
			}
		}
		try {
			return parseValue(new JsonParserIndex(i));
		} catch (JsonException e) {
			throw e;
		} catch (Exception e) {
			throw new JsonException(e);
		}
	}

	
	/**
	 * Gets the JSON Value by name.
	 *
	 * @param nameValue value name you are looking for.
	 * @return Json Value.
	 *
	 * @exception Exception parsing error
	 */
	@Override
	public Object getValue(String nameValue) throws Exception {
		return getValue(0, nameValue);
	}

	/**
	 * Gets the JSON Value by name, and with offset of the data.
	 *
	 * @param offset search start position.
	 * @param nameValue value name you are looking for.
	 * @return Json Value.
	 *
	 * @exception Exception parsing error
	 */
	@Override
	public Object getValue(int offset, String nameValue) throws Exception {
		int idxValue = getIndexValue(offset, nameValue);
		if (idxValue < 0) {
			throw new JsonException("No Name found", nameValue);
		}
		try {
			return parseValue(new JsonParserIndex(idxValue));
		} catch (JsonException e) {
			e.setValueName(nameValue);
			throw e;
		} catch (Exception e) {
			throw new JsonException(e, nameValue);
		}
	}
	
	
	/**
	 * Gets the generic array value by name.
	 *
	 * @param nameValue value name you are looking for.
	 * @return generic array value.
	 *
	 * @exception Exception parsing error
	 */
	@Override
	public ArrayList getArray(String nameValue) throws Exception {
		return getArray(0, nameValue);
	}

	/**
	 * Gets the generic array value by name, and with offset of the data.
	 *
	 * @param offset search start position.
	 * @param nameValue value name you are looking for.
	 * @return generic array value.
	 *
	 * @exception Exception parsing error
	 */
	@Override
	public ArrayList getArray(int offset, String nameValue) throws Exception {
		int idxValue = getIndexArray(offset, nameValue);
		if (idxValue == -2) {
			return null;
		}

		try {
			// idxValue already points after the '['.
			return parseArray(new JsonParserIndex(idxValue));
		} catch (JsonException e) {
			e.setValueName(nameValue);
			throw e;
		} catch (Exception e) {
			throw new JsonException(e, nameValue);
		}
	}
	
	/**
	 * Test on Commmand Line
	 * 
	 * <pre>
	 * # java com.galvetix.format.json.JsonByteParser filename ...
	 * </pre>
	 *
	 * @param args <ul>
	 *   <li>args[0] : filename to test
	 *   <li>all the arguments are passed to JsonStringParser.doTest
	 * </ul>
	 */
	public static void main(String[] args) {
		if (args != null && args.length > 0 && args[0] != null && args[0].length() > 0) {
			byte[] data = null;
			try { data = ByteUtil.readFile(args[0]); } catch (Exception e) { e.printStackTrace(); }
			// An empty or unreadable file runs no test.
			if (data != null && data.length > 0)
				JsonStringParser.doTest(new JsonByteParser(data, data.length), args);
		}
	}
}
