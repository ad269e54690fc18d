package com.galvetix.net.content;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Content
 */
public abstract class Content {
	/**
	 * Raw parameter text after the media type, e.g. "charset=utf-8;x=1".
	 */
	public String	mediaparam = null;
	public Object reserve = null;
	

//------------------------------------------------------------------------------------------
// for construction
//------------------------------------------------------------------------------------------
	/** initializer */
	public void init() {}
	

//------------------------------------------------------------------------------------------
// for Mime parameters
//------------------------------------------------------------------------------------------
	/** set parameters in this Mime content */
	public void setParam(String param) {
		this.mediaparam	= param;
	}

	/** get all parameters */
	public String getParam() {
		return this.mediaparam;
	}
	
	/** get specified parameter */
	public String getParam(String key) {
		// A key matches at the start (case-sensitive) or after ';' and optional spaces (any case).
		// In "x=1; charset=a" the key "charset" is found despite the space. For
		// "x=1;charset=utf-8", po becomes 3 + 9 = 12, giving "utf-8".
		if (this.mediaparam == null) return null;

		//	String key="charset", mediaparam="charset=utf-8"
		
		int po, xo;
		key += "=";
		if (mediaparam.startsWith(key)) {
			po = 0;
		}
		else {
			Matcher m = Pattern.compile(";\\s*" + Pattern.quote(key), Pattern.CASE_INSENSITIVE).matcher(mediaparam);
			if (!m.find()) return null;
			po = m.end() - key.length();
		}

		po += key.length();
		xo  = mediaparam.indexOf(';', po);
		// po is at least the key length, so xo > 0 means a ';' follows. "charset=;x" yields "".
		if (xo > 0) return mediaparam.substring(po, xo);
		else return mediaparam.substring(po);
	}
	

//------------------------------------------------------------------------------------------
// abstract methods
//------------------------------------------------------------------------------------------
	/** get media type */
	public abstract String getContentType();

	/** get media type code */
	public abstract int getContentCode();

	/** clear data */
	public abstract void clear();

	/** set data */
	public abstract void setData(byte[] data);
	
	/** set data */
	public abstract void setData(byte[] data, int st, int len);
	
	/** get data */
	public abstract byte[] getData();
	
	/** get size of this data */
	public abstract int getSize();
	

//------------------------------------------------------------------------------------------
// for Sub Media
//------------------------------------------------------------------------------------------
	/**
	 * get some subcontent of multipart content. Otherwise this content
	 * @param contenttype
	 * @return the specified content
	 */
	public Content getContent(String contenttype) {
		// Compares against contenttype.hashCode() as given, so the spelling must hash the same way
		// as the subclass's getContentCode(). A null contenttype throws.
		if (getContentCode() == contenttype.hashCode()) return this;
		else return null;
	}
	
	/**
	 * get some subcontent of multipart content. Otherwise this content
	 * @param content content
	 * @param contenttype
	 * @return the specified content
	 */
	public static Content getContent(Content content, String contenttype) {
		// A null content yields null instead of throwing.
		if (content != null) return content.getContent(contenttype);
		else return null;
	}
	
	
//------------------------------------------------------------------------------------------
// for Utility
//------------------------------------------------------------------------------------------
	/** duplicate this content */
	public Content duplicate() throws Exception {
		// Needs a public no-arg constructor. The last assignment restores mediaparam exactly,
		// whatever setData did to it.
		Content obj = (Content)getClass().newInstance();
		obj.setParam(getParam());
		obj.init();
		obj.setData(getData());
		obj.mediaparam	= this.mediaparam;
		return obj;
	}
}
