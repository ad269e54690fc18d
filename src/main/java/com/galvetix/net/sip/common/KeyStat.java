package com.galvetix.net.sip.common;

/**
 * Key of a session in the SIPsessionTable: Call-ID, hash of the request method that opened the
 * dialog, and the key code (SIPpacket.getKeyCode()). Used as a HashMap key.
 * toString() gives "callid;method;keycode" (hex), which the one-string constructor reads back;
 * a plain Call-ID gives method and key code 0.
 */
public class KeyStat {
	private final String callid;
	private final int hashMethod;
	private final int keycode;

	public KeyStat(String callid, int hashMethod, int keycode) {
		this.callid = callid;
		this.hashMethod = hashMethod;
		this.keycode = keycode;
	}

	public KeyStat(String key) {
		int k2 = key.lastIndexOf(';'), k1 = k2 > 0 ? key.lastIndexOf(';', k2 - 1) : -1;
		String cid = key;
		int hm = 0, kc = 0;
		if (k1 > 0) {
			try {
				hm = (int)Long.parseLong(key.substring(k1 + 1, k2), 16);
				kc = (int)Long.parseLong(key.substring(k2 + 1), 16);
				cid = key.substring(0, k1);
			} catch (NumberFormatException e) {
				hm = kc = 0;
			}
		}
		callid = cid;
		hashMethod = hm;
		keycode = kc;
	}

	public String getCallID() { return callid; }

	public int getKeyCode() { return keycode; }

	public int hashCode() {
		return (callid == null ? 0 : callid.hashCode()) ^ (hashMethod * 31) ^ keycode;
	}

	public boolean equals(Object o) {
		if (!(o instanceof KeyStat)) return false;
		KeyStat k = (KeyStat)o;
		return hashMethod == k.hashMethod && keycode == k.keycode
				&& (callid == null ? k.callid == null : callid.equals(k.callid));
	}

	public String toString() {
		return callid + ';' + Integer.toHexString(hashMethod) + ';' + Integer.toHexString(keycode);
	}
}
