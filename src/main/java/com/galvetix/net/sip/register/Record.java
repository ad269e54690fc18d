/*
 * Holds one registrar binding from an alias URI to a contact ("original") URI, with its expiry,
 * q-value priority, leftover contact parameters and transport. Every constructor calls init, which
 * takes the next number from a class-wide counter, so each record gets a fresh rid, copies
 * included. analyzePacket fills a record from a packet's Expires and matching Contact header.
 * setExpires writes expiry back into packets, and getExpires and getQvalue convert between header
 * text and the stored numbers.
 */
package com.galvetix.net.sip.register;

import com.galvetix.net.sip.SIPheadVal;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;

/**
 * recorder for registrar
 */
public class Record {
	/**
	 * Priority is the q value times 1000, so this default stands for q=1.0.
	 */
	public static final int DEFAULT_PRIORITY = 1000;
	public static final long DEFAULT_EXPIRES = 3600L;
	/**
	 * init overwrites this in every constructor, so a constructed record never keeps 1.
	 */
	public int rid = 1;
	/**
	 * Last rid handed out. It is shared by all records and changed only inside init under the
	 * class lock.
	 */
	public static int ridLast = 0;
	public String nameAlias = null;
	public String nameOriginal = null;
	public String urlAlias = null;
	public String urlOriginal = null;
	/**
	 * -1 means no expiry is known yet. toString shows an expiry of 0 as a removal.
	 */
	public long expires = -1L;

	// q value * 1000
	public int priority = DEFAULT_PRIORITY;
	// contact header params, without expires and q value
	public String acceptpattern = null;
	// uri parameter, null if not set
	public String param = null;
	/**
	 * Milliseconds at construction. The copy constructor replaces it with the source's value, and
	 * setCurrentTime refreshes it.
	 */
	public long timeUpdate = System.currentTimeMillis();
	// URI context transport param
	public String transport = null;

	public Record() {
		init();
	}

	/**
	 * Copies every field except rid, which init has just set to a new number, so a copy never
	 * shares its source's rid.
	 */
	public Record(Record src) {
		init();
		this.nameAlias = src.nameAlias;
		this.nameOriginal = src.nameOriginal;
		this.urlAlias = src.urlAlias;
		this.urlOriginal = src.urlOriginal;
		this.expires = src.expires;
		this.priority = src.priority;
		this.acceptpattern = src.acceptpattern;
		this.param = src.param;
		this.timeUpdate = src.timeUpdate;
		this.transport = src.transport;
	}

	/**
	 * alias and original are not only url.. (contact)
	 * @param alias
	 * @param origin
	 * @param expires
	 * @param priority
	 */
	public Record(String alias, String origin, long expires, int priority) {
		init();
		// remove uri param
		if (alias != null) {
			this.urlAlias = SIPprotocol.getUri(alias);
			this.nameAlias = SIPprotocol.getUserName(alias);
		}
		if (origin != null) {
			// A lone "*" contact is kept as it is rather than passed through getUri.
			if (!origin.equals("*"))
				this.urlOriginal = SIPprotocol.getUri(origin);
			else
				this.urlOriginal = origin;
			this.nameOriginal = SIPprotocol.getUserName(origin);
		}
		this.expires = expires;
		this.priority = priority;
	}

	public Record(String alias, String origin, long expires) {
		init();
		// remove uri param
		if (alias != null) {
			this.urlAlias = SIPprotocol.getUri(alias);
			this.nameAlias = SIPprotocol.getUserName(alias);
		}
		if (origin != null) {
			if (!origin.equals("*"))
				this.urlOriginal = SIPprotocol.getUri(origin);
			else
				this.urlOriginal = origin;
			this.nameOriginal = SIPprotocol.getUserName(origin);
		}
		this.expires = expires;
	}

	public Record(String nalias, String alias, String origin, long expires) {
		init();
		// This form uses the one given name for both the alias and the original.
		this.nameAlias = nalias;
		this.nameOriginal = nalias;
		if (alias != null)
			this.urlAlias = SIPprotocol.getUri(alias);
		if (origin != null) {
			if (!origin.equals("*"))
				this.urlOriginal = SIPprotocol.getUri(origin);
			else
				this.urlOriginal = origin;
		}
		this.expires = expires;
	}

	public Record(String nameAlias, String nameOriginal, String alias,
			String origin, String pattern, long expires, int priority) {
		init();
		this.nameAlias = nameAlias;
		this.nameOriginal = nameOriginal;
		// remove uri param
		if (alias != null)
			this.urlAlias = SIPprotocol.getUri(alias);
		if (origin != null) {
			if (!origin.equals("*"))
				this.urlOriginal = SIPprotocol.getUri(origin);
			else
				this.urlOriginal = origin;
		}
		this.acceptpattern = pattern;
		this.expires = expires;
		this.priority = priority;
		// decodeParam has an empty body here, so this call has no effect unless a subclass
		// overrides it.
		decodeParam();
	}

	private void init() {
		// The lock makes the increment and the read one step, so two threads building records at
		// the same time never get the same rid.
		synchronized (Record.class) {
			ridLast++;
			this.rid = ridLast;
		}
	}

	public void setCurrentTime() {
		timeUpdate = System.currentTimeMillis();
	}

	public String toString() {
		StringBuilder b = new StringBuilder();
		if (expires == 0L)
			b.append("remove ");
		b.append('\'');
		b.append(urlAlias);
		b.append("' as '");
		b.append(urlOriginal);
		b.append('\'');

		return b.toString();
	}

	// may return null
	public String getMyContact(SIPpacket sp) {
		String hn = "contact";
		Object[] objs = sp.header.getArray();
		int cnt = sp.header.getArrayCount();
		// With urlOriginal set, only a contact whose URI equals it matches. With urlOriginal null,
		// the first contact that is not "*" is returned.
		for (int i = 0; i < cnt; i++) {
			SIPheadVal hv = (SIPheadVal)objs[i];
			if (hv != null && hn.equals(hv.name) && !hv.val.equals("*")
					&& (urlOriginal == null || urlOriginal.equals(SIPprotocol.
							getUri(hv.val))))
				return hv.val;
		}
		return null;
	}

	public void analyzePacket(SIPpacket sp) {
		// The Expires header is read first so that an expires parameter on the matching contact,
		// parsed below, overrides it. Numbers that fail to parse leave the previous value in
		// place.
		String exp = sp.header.get("Expires", "expires");
		if (exp != null) {
			try {
				expires = Long.parseLong(exp);
			} catch (Exception e) {
			}
		}

		String ct = getMyContact(sp);
		if (ct != null) {
			nameOriginal = SIPprotocol.getUserName(ct);
			urlOriginal = SIPprotocol.getUri(ct);
			// param keeps the URI parameters. acceptpattern keeps the header parameters, and
			// expires and q are stripped from it below.
			param = SIPprotocol.getUriParam(ct);
			acceptpattern = SIPprotocol.getHeaderParam(ct);
			if (acceptpattern != null) {
				// get expire value like "...;expires=xxx;..."
				String e = SIPprotocol.getParam(acceptpattern, "expires");
				if (e != null) {
					try {
						expires = Long.parseLong(e);
					} catch (Exception ex) {
					}
					// remove expires param from acceptpattern
					acceptpattern = SIPprotocol.removeParam(acceptpattern,
							"expires");
				}
				// set priority from q value
				String q = SIPprotocol.getParam(acceptpattern, "q");
				if (q != null) {
					try {
						// Examples: "0.5" gives priority 500, ".25" gives 250, "1" gives 1000, and
						// "0.1234" gives 123 because only three decimals are read.
						int n1 = q.indexOf('.');
						if (n1 >= 0) {
							// pattern "nnn.mmm"
							int m2 = 0;
							int n2 = 0;
							// The two padding zeros make sure three characters follow the dot, so
							// "0.5" reads as 500 rather than 5.
							String w = q + "00";
							if (q.length() - 1 > n1)
								m2 = Integer.parseInt(w.substring(n1 + 1, n1
										+ 4));
							if (n1 > 0)
								n2 = Integer.parseInt(q.substring(0, n1));
							priority = n2 * 1000 + m2;
						} else {
							// pattern "nnn"
							priority = Integer.parseInt(q) * 1000;
						}
					} catch (Exception ex) {
					}
					// remove priority param from acceptpattern
					acceptpattern = SIPprotocol.removeParam(acceptpattern, "q");
				}
				// remove ";" when acceptpattern starts with ";"
				// (ex."; xxxx=... ")
				acceptpattern = acceptpattern.trim();
				// Removing parameters can leave a leading ";", which is trimmed off so
				// acceptpattern starts with its first remaining parameter.
				if (acceptpattern.length() > 0
						&& acceptpattern.charAt(0) == ';')
					acceptpattern = acceptpattern.substring(1);
			}
		}

		// URI context transport param
		String transport_param = SIPprotocol.getParam(this.param, "transport");
		if (transport_param != null) {
			this.transport = transport_param.toUpperCase();
			if (this.transport.equals("WS")
					&& sp.transport.toUpperCase().equals("WSS"))
				this.transport = "WSS";
		} else {
			String acceptpattern_param = SIPprotocol.getParam(
					this.acceptpattern, "transport");
			if (acceptpattern_param != null) {
				this.transport = acceptpattern_param.toUpperCase();
				if (this.transport.equals("WS")
						&& sp.transport.toUpperCase().equals("WSS"))
					this.transport = "WSS";
			} else {
				this.transport = sp.transport.toUpperCase();
			}
		}
	}

	/**
	 * set expires value into packet.
	 * @param sp
	 */
	public void setExpires(SIPpacket sp) {
		// Passing urlOriginal limits the rewrite to contacts for this binding. A record whose
		// urlOriginal is null rewrites every contact.
		setExpires(sp, urlOriginal, expires);
	}

	/**
	 * set expires value into packet. if url is null, all contacts are set.
	 * @param sp
	 * @param url
	 * @param expires
	 */
	public static void setExpires(SIPpacket sp, String url, long expires) {
		String exp = Long.toString(expires);
		// The Expires header is set first. Then each matching contact that is not "*" has any old
		// expires parameter removed and ";expires=N" appended.
		sp.header.replace("Expires", "expires", exp);
		String hn = "contact";
		Object[] objs = sp.header.getArray();
		int cnt = sp.header.getArrayCount();
		for (int i = 0; i < cnt; i++) {
			SIPheadVal hv = (SIPheadVal)objs[i];
			if (hv != null && hn.equals(hv.name) && !hv.val.equals("*")
					&& (url == null || url.equals(SIPprotocol.getUri(hv.val)))) {
				String s = SIPprotocol.removeParam(hv.val, "expires");
				// The extra 9 is the length of ";expires=".
				StringBuilder b = new StringBuilder(s.length() + exp.length()
						+ 9);
				b.append(s);
				b.append(";expires=");
				b.append(exp);
				hv.val = b.toString();
			}
		}
	}

	// no-op
	public void encodeParam() {
	}

	// no-op
	public void decodeParam() {
	}

	// static method to get expires value, -1 if not available
	public static long getExpires(SIPpacket sp) {
		// An expires parameter on the Contact header takes precedence. The Expires header is used
		// only when that value is missing, unparsable or negative.
		long exp = -1L;
		String ct = sp.header.get("Contact", "contact");
		if (ct != null) {
			// get expire value like "...;expires=xxx;..."
			String ap = SIPprotocol.getHeaderParam(ct);
			if (ap != null) {
				String e = SIPprotocol.getParam(ap, "expires");
				if (e != null) {
					try {
						exp = Long.parseLong(e);
					} catch (Exception ex) {
					}
				}
			}
		}
		if (exp < 0) {
			String e = sp.header.get("Expires", "expires");
			if (e != null) {
				try {
					exp = Long.parseLong(e);
				} catch (Exception ex) {
				}
			}
		}
		return exp;
	}

	// create q-value with up to 3 decimal digits
	public String getQvalue() {
		// Examples: priority 500 gives "0.5", 250 gives "0.25", 5 gives "0.005", and 1000 gives
		// "1.0", because trailing zeros are cut but one digit always stays after the dot.
		StringBuilder b = new StringBuilder();
		b.append(priority / 1000);
		b.append('.');
		String q = "00" + Integer.toString(priority % 1000);
		q = q.substring(q.length() - 3);
		int n = q.length() - 1;
		while (n > 0 && q.charAt(n) == '0')
			n--;
		b.append(q.substring(0, n + 1));
		return b.toString();
	}

	public Object clone() {
		// The copy constructor gives the clone a new rid.
		return new Record(this);
	}
}
