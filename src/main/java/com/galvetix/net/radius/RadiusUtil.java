package com.galvetix.net.radius;

import com.galvetix.str.MsgDigest;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import net.sourceforge.jradiusclient.RadiusAttribute;
import net.sourceforge.jradiusclient.RadiusPacket;

/**
 * RADIUS util class.
 */
public class RadiusUtil {
	
	/**
	 * Prebuilt "name=value" strings, stored as raw bytes in the platform default charset.
	 */
	static final byte[] ATTR_PDD_TIME_0 = "pdd-time=0".getBytes();
	static final byte[] ATTR_H323_CALL_ORIGIN_PROXY = "h323-call-origin=proxy".getBytes();
	static final byte[] ATTR_H323_CALL_TYPE_VOIP = "h323-call-type=VoIP".getBytes();
	static final byte[] ATTR_SESSION_PROTOCOL_SIPV2 = "session-protocol=sipv2".getBytes();

	/**
	 * Big-endian: 0x01020304 gives {1,2,3,4}.
	 */
	public static byte[] intToBytes(int i) {
		byte []buf= new byte[4];
		buf[0]=(byte)(0xff&(i>>>24));
		buf[1]=(byte)(0xff&(i>>>16));
		buf[2]=(byte)(0xff&(i>>>8));
		buf[3]=(byte)(0xff&(i>>>0));
		return buf;
    }

	/**
	 * Only the low 32 bits are written, big-endian, into 4 bytes.
	 */
	public static byte[] longToBytes(long i) {
		byte []buf= new byte[4];
		buf[0]=(byte)(0xff&(i>>>24));
		buf[1]=(byte)(0xff&(i>>>16));
		buf[2]=(byte)(0xff&(i>>>8));
		buf[3]=(byte)(0xff&(i>>>0));
		return buf;
    }
	
	/**
	 * Layout: 4-byte vendor id (big-endian), 1-byte type, 1-byte length, then the value. The
	 * length counts the type and length bytes, so "abc" gives a 9-byte buffer with buf[5] = 5. The
	 * value must be at most 253 bytes for the length to fit in one byte.
	 */
	public static byte[] composeVSA(int vendor, byte attrType, byte[] value) {
		int len = value.length;
		byte[] buf = new byte[len + 6];
		buf[0] = (byte)((vendor & 0xff000000) >> 24);
		buf[1] = (byte)((vendor & 0x00ff0000) >> 16);
		buf[2] = (byte)((vendor & 0x0000ff00) >> 8);
		buf[3] = (byte)( vendor & 0x000000ff);
		buf[4] = attrType;
		buf[5] = (byte)(len + 2);
		System.arraycopy(value, 0, buf, 6, len);
		return buf;
	}

	/**
	 * Adds one Vendor-Specific attribute for each "<VendorSpecific>.<vendor>.<attrType>" property,
	 * only when the property VendorSpecific itself is "true". Example: prefix "vsa" and
	 * "vsa.9.1=x" give vendor 9, type 1, value "x".
	 */
	public static void setVSA(Properties acnt, String VendorSpecific, RadiusPacket rpReq)
	throws Exception {
		if (acnt == null) return;
		if (rpReq == null) return;
		if (!"true".equals(acnt.getProperty(VendorSpecific))) return;
		VendorSpecific = VendorSpecific + ".";
		int offset = VendorSpecific.length();
		Iterator it = acnt.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry me = (Map.Entry)it.next();
			String key = (String)me.getKey();
			if (!key.startsWith(VendorSpecific)) continue;
			// key format: <prefix>.<vendor>.<attrType>
			int vendor = -1, attrType = -1;
			// Searching from offset+1 means the vendor part has at least one character.
			int p = key.indexOf('.', offset+1);
			if (p > 0) {
				// A non-numeric vendor or type throws NumberFormatException out of this method, so
				// the attributes after it are not added.
				vendor = Integer.parseInt(key.substring(offset, p));
				attrType= Integer.parseInt(key.substring(p+1));
			} else {
				continue;
			}
			String value = ((String)me.getValue()).trim();
			// Only the low 8 bits of attrType are kept.
			byte[] vsa = composeVSA(vendor, (byte)attrType, value.getBytes());
			// 26 = Vendor-Specific attribute
			RadiusAttribute rsAti = new RadiusAttribute(26, vsa);
			rpReq.setAttribute(rsAti);
		}
	}

	/**
	 * Layout: 1-byte type, 1-byte length (value length + 2), then the value. "ab" gives {type, 4,
	 * 'a', 'b'}.
	 */
	public static byte[] composeDigestAttribute(int type, byte[] value) {
		int len = value.length;
		byte[] buf = new byte[len + 2];
		buf[0] = (byte)(type & 0x000000ff);
		buf[1] = (byte)(len + 2);
		System.arraycopy(value, 0, buf, 2, len);
		return buf;
	}

	/**
	 * Converts a SIP response code to a Q.931 cause code.
	 * @param code a SIP response code.
	 * @return the corresponding Q.931 cause code, or -1 if there is none.
	 */
	public static int transSIP2Q931(int code) {
		// Any code below 300, including zero and negative codes, maps to 16. Codes not listed,
		// such as 3xx, stay -1.
		int q931 = -1;
		//1xx, 2xx
		if      (code < 300) q931 = 16;
		//401 Unauthorized / 403 Forbidden
		else if (code == 401 || code == 403) q931 = 57;
		//404 Not Found
		else if (code == 404) q931 = 3;
		//415 Unsupported Media Type / 501 Not Implemented
		else if (code == 415 || code == 501) q931 = 79;
		else if (code == 480) q931 = 18;
		else if (code == 484) q931 = 28;
		else if (code == 502) q931 = 38;
		else if (code == 503) q931 = 63;
		else if (code == 580) q931 = 47;
		else if (code == 606) q931 = 58;
		//400 Bad Request
		//405 Method Not Allowed
		//406 Not Acceptable
		//411 Length Required
		//413 Request Entity Too Large
		//414 Request-URI Too Long
		//420 Bad Extension
		//481 Call Leg/Transaction Does Not Exist
		//482 Loop Detected
		//483 Too Many Hops
		//487 Request Terminated
		//488 Not Acceptable Here
		//505 Version Not Supported
		else if (code == 400 ||
				 code == 405 || code == 406 || code == 411 ||
				 code == 413 || code == 414 ||
				 code == 420 ||
				 code == 481 || code == 482 || code == 483 ||
				 code == 487 || code == 488 ||
				 code == 505) q931 = 127;
		//486 Busy Here
		//600 Busy Everywhere
		else if (code == 486 || code == 600) q931 = 17;
		//402 Payment Required
		//407 Proxy Authentication Required
		//603 Decline
		else if (code == 402 || code == 407 || code == 603) q931 = 21;
		//410 Gone
		//485 Ambiguous
		//604 Does Not Exist Anywhere
		else if (code == 410 || code == 485 || code == 604) q931 = 1;
		//408 Request Timeout
		//504 Server Time-out
		else if (code == 408 || code == 504) q931 = 102;
		//409 Conflict
		//500 Server Internal Error
		else if (code == 409 || code == 500) q931 = 41;
		return q931;
	}

	/**
	 * Builds "h323-conf-id=" followed by the MD5 of callid as uppercase hex, in four groups of 8
	 * separated by spaces. A 16-byte digest gives 13 + 32 + 3 = 48 bytes, which is the array size.
	 */
	public static byte[] generateConfID(String callid) {
		byte[] hvi = MsgDigest.calcDigestMD5Byte(callid);
		int len = hvi.length;
		byte[] conf = new byte[len*2 + 3 + 10 + 3];
		conf[0] = (byte)'h';
		conf[1] = (byte)'3';
		conf[2] = (byte)'2';
		conf[3] = (byte)'3';
		conf[4] = (byte)'-';
		conf[5] = (byte)'c';
		conf[6] = (byte)'o';
		conf[7] = (byte)'n';
		conf[8] = (byte)'f';
		conf[9] = (byte)'-';
		conf[10] = (byte)'i';
		conf[11] = (byte)'d';
		conf[12] = (byte)'=';
		int t = 13;
		for (int i=0;i<len;i++) {
			// Positions 21, 30 and 39 fall just after each group of 8 hex digits.
			if (t == 21 || t == 30 || t == 39) conf[t++] = (byte)' ';
			
			byte hex = (byte)((hvi[i]>>4)&0xf);
			if (hex <= 9) {
				conf[t++] = (byte)(hex + 0x30);
			} else {
				conf[t++] = (byte)(hex + 'A' - 10);
			}
			hex = (byte)(hvi[i]&0xf);
			if (hex <= 9) {
				conf[t++] = (byte)(hex + 0x30);
			} else {
				conf[t++] = (byte)(hex + 'A' - 10);
			}
		}
		return conf;
	}

}
