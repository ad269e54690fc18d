/*
 * Holds text in a StringBuffer, together with a charset name read from the media parameters by
 * init, which therefore needs setParam to run first. The byte setters decode with charsetName,
 * falling back to the platform default when no charset is set or decoding throws. They then call
 * the parseData hook so subclasses can parse the text. getData encodes with the same charset.
 * setCharset keeps charsetName and the charset entry of mediaparam in step.
 */
package com.galvetix.net.content;

import com.galvetix.str.StrUtil;

/**TextContent<br>
 */
public abstract class TextContent extends Content {
	
	public StringBuffer data		= new StringBuffer();
	public String charsetName	= null;
	
	
//------------------------------------------------------------------------------------------
// for construction
//------------------------------------------------------------------------------------------
	/** initializer */
	public void init() {
		// getParam returns the value after "charset=" up to the next ';', so "charset=\"utf-8\";
		// x=1" gives "\"utf-8\"" with its quotes.
		this.charsetName = getParam("charset");
		if (charsetName != null) {
			// strip surrounding quotes
			if (charsetName.charAt(0) == '"' && charsetName.charAt(charsetName.length()-1) == '"') {
				// "\"utf-8\"" becomes "utf-8".
				charsetName = charsetName.substring(1, charsetName.length()-1);
			}
		}
	}


//------------------------------------------------------------------------------------------
// Action
//------------------------------------------------------------------------------------------
	/** clear data */
	public void clear() {
		data.setLength(0);
	}


//------------------------------------------------------------------------------------------
// Data
//------------------------------------------------------------------------------------------
	/** set data */
	public void setData(byte[] bs, String charsetName) {
		// The charset is set first, so the following decode uses it and mediaparam already names
		// it.
		setCharset(charsetName);
		setData(bs);
	}	
	
	/** set data */
	public void setData(byte[] bs) {
		data.setLength(0);
		if (charsetName != null) {
			try {
				data.append(new String(bs, charsetName));
			}
			catch(Exception e) {
				// An unknown charset name throws here, and the text is decoded with the platform
				// default instead.
				data.append(new String(bs));
			}
		}
		else {
			// platform default charset
			data.append(new String(bs));
		}
		// Runs only after the buffer holds the full decoded text.
		parseData();
	}
	
	/** set data */
	public void setData(byte[] bs, int st, int len, String charsetName) {
		setCharset(charsetName);
		setData(bs, st, len);
	}	
	
	/** set data */
	public void setData(byte[] bs, int st, int len) {
		data.setLength(0);
		if (charsetName != null) {
			try {
				// Decodes only the len bytes starting at st.
				data.append(new String(bs, st, len, charsetName));
			}
			catch(Exception e) {
				data.append(new String(bs, st, len));
			}
		}
		else {
			// platform default charset
			data.append(new String(bs, st, len));
		}
		parseData();
	}
	
	/** set data */
	public void setData(String text, String charsetName) {
		setCharset(charsetName);
		setData(text);
	}	
	
	/** set data */
	public void setData(String text) {
		data.setLength(0);
		// Unlike the byte setters, this does not call parseData.
		data.append(text);
	}

	/** get data */
	public byte[] getData() {
		try {
			// Without a charset this encodes with the platform default, matching how
			// setData(byte[]) decodes, so a round trip keeps the bytes.
			if (charsetName != null) {
				return data.toString().getBytes(charsetName);
			}
			else {
				return data.toString().getBytes();
			}
		}
		catch(Exception e) {
			// Reached when charsetName is not a supported encoding.
			return data.toString().getBytes();
		}
	}
	
	/** get size of this data */
	public int getSize() {
		// Counts chars, not encoded bytes: "é" gives 1 here, but getData in UTF-8 returns 2 bytes.
		return data.length();
	}
	
	/** get textual data */
	public String toString() {
		return data.toString();
	}

	
//------------------------------------------------------------------------------------------
// for TextualContent
//------------------------------------------------------------------------------------------
	/** append textual data */
	public void add(String text) {
		data.append(text);
	}

	/** set charset of this content */
	public void setCharset(String charsetName) {
		this.charsetName = charsetName;
		if (charsetName != null) {
			if (mediaparam != null) {
				// Any old charset entry is taken out before the new one goes in.
				mediaparam = StrUtil.removeParam(mediaparam, "charset");
				mediaparam = StrUtil.putParam(mediaparam, "charset", charsetName);
			}
			else {
				// With no existing parameters, mediaparam becomes just "charset=<name>".
				mediaparam = "charset=" + this.charsetName;
			}
		}
		else {
			if (mediaparam != null) {
				// A null charset drops the charset entry and leaves any other parameters.
				mediaparam = StrUtil.removeParam(mediaparam, "charset");
			}
		}
	}
	
	
//------------------------------------------------------------------------------------------
// for extension
//------------------------------------------------------------------------------------------
	public void parseData() {
	}
	
}
