/*
 * Holds one registration binding, an alias URI mapped to an original contact URI, with its expiry,
 * priority and the remaining contact parameters. Constructors normalise URIs with
 * SIPprotocol.getUri and, for the original, also SIPaddrPort.adjustUri, so getMyContact and
 * setExpires compare against the same form. analyzePacket updates the record from a REGISTER
 * packet's Expires header and matching Contact, and setExpires writes the expiry back into a
 * request. Each new record takes the next number from a static counter shared by all instances.
 */
package com.galvetix.net.sip.register;

import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPheadVal;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;

//| 레지스터 상태 정보 클라스

//.........................................................................#

public class Record {

	public int rid = 1;
	/**
	 * Shared by every Record; init increments it and copies the result, so the first record
	 * created gets rid 1.
	 */
	public static int ridLast = 0;

//.............................................................................

	public String nameAlias = null;
	public String nameOriginal = null;

	public String urlAlias = null;
	public String urlOriginal = null;

	public String acceptpattern = null;

//.............................................................................

	public static final long DEFAULT_EXPIRES = 3600L;
	public static final int DEFAULT_PRIORITY = 1000;

	/**
	 * Stays -1 until a constructor or analyzePacket sets it; toString prints "remove" only for 0.
	 */
	public long expires = -1;
	public int priority = DEFAULT_PRIORITY;

	public long timeUpdate = System.currentTimeMillis();

//.............................................................................

	public Record() {
		init();
	}

	public Record(String urlAlias, String urlOriginal, long expires,
									int priority) {
		init();
		if (urlAlias != null) {
			this.urlAlias = SIPprotocol.getUri( urlAlias );
			nameAlias = SIPprotocol.getUserName( urlAlias );
		}
		if (urlOriginal != null) {
			this.urlOriginal = SIPaddrPort.adjustUri(SIPprotocol.getUri( urlOriginal ));
			nameOriginal = SIPprotocol.getUserName( urlOriginal );
		}

		this.expires = expires;
		this.priority = priority;
	}

	public Record(String urlAlias, String urlOriginal, long expires) {
		init();
		if (urlAlias != null) {
			this.urlAlias = SIPprotocol.getUri( urlAlias );
			nameAlias = SIPprotocol.getUserName( urlAlias );
		}
		if (urlOriginal != null) {
			this.urlOriginal = SIPaddrPort.adjustUri(SIPprotocol.getUri( urlOriginal ));
			nameOriginal = SIPprotocol.getUserName( urlOriginal );
		}

		this.expires = expires;
	}

	public Record(String nameAlias, String urlAlias, String urlOriginal,
									long expires) {
		init();
		this.nameAlias = nameAlias;
		// This constructor copies the original name from the alias name instead of parsing it from
		// urlOriginal.
		this.nameOriginal = nameAlias;

		if (urlAlias != null)
			this.urlAlias = SIPprotocol.getUri( urlAlias );
		if (urlOriginal != null)
			this.urlOriginal = SIPaddrPort.adjustUri(SIPprotocol.getUri( urlOriginal ));

		this.expires = expires;
	}

	public Record(String nameAlias, String nameOriginal, String urlAlias, String urlOriginal, String acceptPattern,
									long expires, int priority) {
		init();
		this.nameAlias = nameAlias;
		this.nameOriginal = nameOriginal;
		if (urlAlias != null)
			this.urlAlias = SIPprotocol.getUri( urlAlias );
		if (urlOriginal != null)
			this.urlOriginal = SIPaddrPort.adjustUri(SIPprotocol.getUri( urlOriginal ));
		
		this.acceptpattern = acceptPattern;

		this.expires = expires;
		this.priority = priority;
	}

//.............................................................................

	private void init() {
		ridLast ++;
		rid = ridLast;
	}

	public void setCurrentTime() {
		timeUpdate = System.currentTimeMillis();
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		if (expires == 0)
			buf.append("remove ");

		buf.append('\'');
		buf.append(urlAlias);
		buf.append('\'');
		buf.append(" as ");
		buf.append('\'');
		buf.append(urlOriginal);
		buf.append('\'');

		return buf.toString();
	}

	/**
	 * Returns the first Contact value whose normalised URI equals urlOriginal, skipping null
	 * entries and the wildcard "*"; when urlOriginal is null the first such Contact is returned.
	 * Returns null when nothing matches.
	 */
	public String getMyContact(SIPpacket ppRegister) {
		String headName = "contact";
		Object[] heads = ppRegister.header.getArray();
		int nHeads = ppRegister.header.getArrayCount();
		for (int i = 0; i < nHeads; i ++) {
			SIPheadVal head = (SIPheadVal)heads[i];
			if (head == null)			continue;
			if (!headName.equals(head.name))	continue;
			if (head.val.equals("*"))	continue;

			if (this.urlOriginal == null) return head.val;
			String abstractUrl = SIPaddrPort.adjustUri(SIPprotocol.getUri( ((SIPheadVal)head).val ));
			if (this.urlOriginal.equals(abstractUrl)) {
				return head.val;
			}
		}
		return null;
	}

	public void analyzePacket(SIPpacket ppRegister) {
		// The header is read first, so an expires parameter on the matching Contact, parsed later,
		// overrides it; a value that does not parse leaves the field unchanged.
		String value = ppRegister.header.get("Expires");
		if (value != null) {
			try {
				expires = Long.parseLong(value);
			} catch (Exception e) {}
		}

		String contact = getMyContact(ppRegister);
		if (contact != null) {
			this.nameOriginal = SIPprotocol.getUserName( contact );
			this.urlOriginal = SIPaddrPort.adjustUri(SIPprotocol.getUri( contact ));
			
			// parameters start after the closing '>' when the address is bracketed
			int paramI = contact.indexOf(';');
			{
				int paramJ = contact.indexOf('>');
				if (paramJ > 0 && paramI > 0 && paramJ > paramI) {
					paramI = contact.indexOf(';',paramJ);
				}
			}
			if (paramI > 0) {
				String params = contact.substring(paramI);
				paramI = params.indexOf(";expires=");
				if (paramI >= 0) {
					value = SIPprotocol.getParam(params, "expires");
					if (value != null) {
						try {
							expires = Long.parseLong(value);
						} catch (Exception e) {}
					}
					// The expires parameter is cut out of params so that only the other parameters
					// end up in acceptpattern.
					int paramJ = params.indexOf(';',paramI+1);
					if (paramJ > 0) {
						params = params.substring(0, paramI)+
									params.substring(paramJ);
					} else {
						params = params.substring(0, paramI);
					}
				}
				paramI = params.indexOf(";q=");
				if (paramI >= 0) {
					value = SIPprotocol.getParam(params, "q");
					if (value != null) {
						try {
							// q is scaled to parts per thousand: q=0.5 gives priority 500, and q=1
							// gives the default 1000.
							priority = (int)(Double.parseDouble(value) * 1000);
						} catch (Exception e) {}
					}
					int paramJ = params.indexOf(';',paramI+1);
					if (paramJ > 0) {
						params = params.substring(0, paramI)+
									params.substring(paramJ);
					} else {
						params = params.substring(0, paramI);
					}
				}
				// params still starts with ';' here, so substring(1) drops it. For
				// ";expires=60;q=0.5;foo=bar" the result is "foo=bar"; if nothing is left,
				// acceptpattern becomes null.
				if(params.length()>1)
					this.acceptpattern = params.substring(1);
				else
					this.acceptpattern = null;
			}
		}
	}

	/**
	 * Uses urlOriginal as the filter, so only Contacts that normalise to it are changed; when it
	 * is null, every non-wildcard Contact is changed.
	 */
	public void setExpires(SIPpacket ppRequest) {
		setExpires(ppRequest, urlOriginal, expires);
	}
	public static void setExpires(SIPpacket ppRequest, String contact,
									long expires) {
		String val = String.valueOf(expires);
		// The Expires header is replaced unconditionally. Each matching Contact then has its
		// expires parameter passed through removeParam and ";expires=" plus the same value
		// appended.
		ppRequest.header.replace("Expires", val);
		{
			String headName = "contact";
			Object[] heads = ppRequest.header.getArray();
			int nHeads = ppRequest.header.getArrayCount();
			for (int i = 0; i < nHeads; i ++) {
				SIPheadVal head = (SIPheadVal)heads[i];
				if (head == null)			continue;
				if (!headName.equals(head.name))	continue;
				if (head.val.equals("*"))	continue;

				if (contact == null || contact.equals(
					SIPaddrPort.adjustUri(SIPprotocol.getUri( ((SIPheadVal)head).val )) )) {
					head.val = SIPprotocol.removeParam(head.val, "expires")+
								";expires="+val;
				}
			}
		}
	}

//-----------------------------------------------------------------------------
}
