/*
 * Holds one registration that links a registered alias address to an original contact address,
 * with an expiry, a priority and an optional accept pattern. Each constructor first takes a new id
 * from a static counter. Contact URLs are normalised through SIPaddrPort.adjustUri so that later
 * comparisons use the same form. analyzePacket fills the record from a REGISTER request, and
 * setExpires writes the expiry back into a packet. Both of these, like getMyContact, pick the
 * contact header through the same matching rule.
 */
package com.galvetix.net.sip.common.register;

import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPheadVal;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;

public class Record
{
	public final static long DEFAULT_EXPIRES = 1*60*60; // 1h
	public final static int DEFAULT_PRIORITY = 1000;

	/**
	 * Last id handed out, shared by all instances; init increments it, so the first record gets 1
	 * and the second gets 2.
	 */
	public static int ridLast = 0;
	public int rid = 1;

	/**
	 * Set at construction and refreshed only by setCurrentTime.
	 */
	public long timeUpdate = System.currentTimeMillis();

	public String nameAlias = null;
	public String nameOriginal = null;
	public String urlAlias = null;
	public String urlOriginal = null;
	
	public String acceptpattern = null;
	public long expires = Record.DEFAULT_EXPIRES;
	/**
	 * Contact q value times 1000, so q=0.2 is stored as 200 and the default 1000 stands for q=1.0.
	 */
	public int priority = Record.DEFAULT_PRIORITY;

	/*
	-----------------------------------------------------------------
		constructor
	-----------------------------------------------------------------
	 */
	public Record()
	{
		this.init();
	}

	/*
	-----------------------------------------------------------------
		params
		    registAddr: registered address (alias)
		    cntAddr: contact address (original)
	-----------------------------------------------------------------
	 */
        public Record(
		String registAddr,
		String cntAddr,
		long expires,
		int priority
	)
        {
                this.init();

		if( registAddr != null ) {
			this.urlAlias = SIPprotocol.getUrl(registAddr);
			this.nameAlias = SIPprotocol.getUserName(registAddr);
		}

		if( cntAddr != null ) {
			this.nameOriginal = SIPprotocol.getUserName( cntAddr );
			// Normalised so that equality checks against header contacts in getMyContact and
			// setExpires compare like with like.
			this.urlOriginal =
				SIPaddrPort.adjustUri(
					SIPprotocol.getUrl( cntAddr )
				);
		}
		this.expires = expires;
		this.priority = priority;
	}

	/**
		nameTo is used for both alias and original names.
	 */
        public Record(
		String nameTo,
		String urlTo,
		String contact
	)
        {
                this.init();
		// One name fills both sides; only the alias URL and the contact URL differ.
		this.nameAlias = nameTo;
		this.nameOriginal = nameTo;
		if( urlTo != null ) {
			this.urlAlias = SIPprotocol.getUrl(urlTo);
		}
		if( contact != null ) {
			this.urlOriginal =
				SIPaddrPort.adjustUri(
					SIPprotocol.getUrl( contact )
				);
		}
	}

        public Record(
		String registAddr,
		String cntAddr
	)
        {
                this.init();

		if( registAddr != null ) {
			this.urlAlias = SIPprotocol.getUrl(registAddr);
			this.nameAlias = SIPprotocol.getUserName(registAddr);
		}

		if( cntAddr != null ) {
			this.nameOriginal = SIPprotocol.getUserName( cntAddr );
			this.urlOriginal =
				SIPaddrPort.adjustUri(
					SIPprotocol.getUrl( cntAddr )
				);
		}
	}

        public Record(
		String nameTo,
		String nameOriginal,
		String registAddr,
		String cntAddr,
		String acceptpattern,
		long expires,
		int priority
	)
        {
                this.init();
		this.nameAlias = nameTo;
		this.nameOriginal = nameOriginal;
		if( registAddr != null ) {
			this.urlAlias = SIPprotocol.getUrl(registAddr);
		}
		if( cntAddr != null ) {
			this.urlOriginal =
				SIPaddrPort.adjustUri(
					SIPprotocol.getUrl( cntAddr )
				);
		}
		// Stored as given, without normalisation; analyzePacket may later overwrite it.
		this.acceptpattern = acceptpattern;
		this.expires = expires;
		this.priority = priority;
	}

	/*
	-----------------------------------------------------------------
		util
	-----------------------------------------------------------------
	 */

	/*
	-----------------------------------------------------------------
		assigns a new record id
	-----------------------------------------------------------------
	 */
        private void init()
        {
		Record.ridLast ++;
		this.rid = Record.ridLast;
        }

	public void setCurrentTime()
	{
		this.timeUpdate = System.currentTimeMillis();
	}

	public String toString()
	{
		StringBuffer rtn = new StringBuffer();
		// An expiry of zero is rendered as a removal.
		if( this.expires == 0 ) {
			rtn.append("remove ");
		}
		rtn.append("'");
		rtn.append(this.urlAlias);
		rtn.append("' as '");
		rtn.append(this.urlOriginal);
		rtn.append("'");
		return rtn.toString();
	}

	/**
		internal method
		get contact value.
		@return SIPheadVal.val value.
	 */
	public String getMyContact(SIPpacket request)
	{
		String name2 = "contact";
		Object element[] = request.header.getElement();
		SIPheadVal th = null;

		int count =	request.header.getElementCount();
		for(int i = 0; i < count; i ++) {
			th = (SIPheadVal) element[i];
			if( th == null ) {
				continue;
			}
			// A contact matches only if its header name equals "contact" exactly, its value is
			// non-empty and it is not the wildcard "*".
			if( name2.equals(th.name)
			&&  (th.val.length() > 0)
			&&  !(th.val.equals("*"))
			) {
				// With no original URL yet, the first valid contact is taken; otherwise its
				// normalised URL must equal urlOriginal.
				if( ((this.urlOriginal == null)
				||    this.urlOriginal.equals(
					SIPaddrPort.adjustUri(
						SIPprotocol.getUrl(th.val)
					)
				))
				) {
					return th.val;
				}
			}
		}
		return null;
	} // getMyContact()

	/**
		internal method
		set some of SIPpacket values to this record value,
		from REGISTER request.
	 */
        public void analyzePacket(SIPpacket request)
        {
		String value = null;
		
		/*
			expires
		*/
		value = request.header.get("Expires");
		// An unparseable value is ignored, so the previous expiry stays.
		if( value != null ) {
			try {
				this.expires = Long.parseLong(value);
			}
			catch(Exception e) { /* no need */ }
		}

		/*
			contact
		*/
		value = this.getMyContact(request);
		// When a contact matches, it replaces the original name and URL.
		if( value != null ) { // its contact

       			this.nameOriginal =
				SIPprotocol.getUserName(value);
			this.urlOriginal =
				SIPaddrPort.adjustUri(
					SIPprotocol.getUrl(value)
				);

			/*
				#param (i.e. [;q=<qVal>] or [;expires=<expires>])
			*/
			int begin = value.indexOf(';');
			// If the first ';' lies inside <...>, the search restarts after '>'. For
			// "<sip:a@h;transport=udp>;q=0.5", begin moves from 8 to 23, so only ";q=0.5" is read
			// as parameters.
			int end_bracket = value.indexOf('>');
			if( (end_bracket > 0) && (begin > 0) && (end_bracket > begin) ) {
				begin = value.indexOf(';', end_bracket);
			}
			if( begin > 0 ) {
				String param = value.substring(begin);

				// if
				//	<.. ;expires=30 ;q=0.2>
				int pos = 0, pos_f = 0;
				// Parsed after the Expires header, so a contact expires parameter wins over it.
				pos = param.indexOf(";expires=");
				if( pos >= 0 ) {
					value = SIPprotocol.getTag(param, "expires");
					if( value != null ) try {
						this.expires = Long.parseLong(value);
					}
					catch(Exception e) {}
					
					// Cuts out the expires segment. ";expires=30;q=0.2" has pos 0 and pos_f 11,
					// which leaves ";q=0.2".
					pos_f = param.indexOf(";", pos+1);
					if( pos_f > 0 ) {
						param = param.substring(0, pos).concat(param.substring(pos_f));
					}
					else {
						param = param.substring(0, pos);
					}
				}
				pos = param.indexOf(";q=");
				if( pos >= 0 ) {
					value = SIPprotocol.getTag(param, "q");
					if( value != null ) try {
						// Scales the q value, e.g. "0.5" becomes 500; a value that does not parse
						// keeps the old priority.
						this.priority = (int) (Double.parseDouble(value)*1000);
					}
					catch(Exception e) {}
					
					pos_f = param.indexOf(";", pos+1);
					if( pos_f > 0 ) {
						param = param.substring(0, pos).concat(param.substring(pos_f));
					}
					else {
						param = param.substring(0, pos);
					}
				}

				/*
					remaining params are kept as the accept pattern
				*/
				if( param.length() > 1 ) {
		        	        	// Drops the leading ';'. ";transport=tcp" becomes "transport=tcp",
		        	        	// while a bare ";" or an empty string clears the pattern instead.
		        	        	this.acceptpattern = param.substring(1);
				}
				else {
					this.acceptpattern = null;
				}

			} // if
		} // if

	} // analyzePacket()

	/**
		set expires info to 'Expires' header and contact 'expires' param
		by this.expires.
	*/
	public void setExpires(SIPpacket packet)
	{
		this.setExpires(packet, this.expires);
	}

	/**
		set expires info to 'Expires' header and contact 'expires' param
		by specified value.
	*/
	public void setExpires(SIPpacket packet, long expires)
	{
		String value = String.valueOf(expires);
		// The header always gets the value, even if no contact matches below.
		packet.header.replace("Expires", value);

		/*
			set expires param for contact
		*/
		String name2 = "contact";
		Object element[] = packet.header.getElement();

		int count =	packet.header.getElementCount();
		SIPheadVal th = null;
		for(int i = 0; i < count; i ++) {
			th = (SIPheadVal) element[i];
			if( th == null ) continue;
			if( name2.equals(th.name)
			&&  (th.val.length() > 0)
			&&  !(th.val.equals("*"))
			) {
				if( (this.urlOriginal == null)
				||  this.urlOriginal.equals(
					SIPaddrPort.adjustUri(
						SIPprotocol.getUrl(th.val)
					)
				) ) {
					// Any existing expires tag is removed before the new one is appended. Only the
					// first matching contact is rewritten, since the loop then breaks.
					th.val =
						new StringBuffer()
						.append(
							SIPprotocol.removeTag(
								th.val, "expires"
							)
						).append(";expires=")
						.append(value)
						.toString();
					break;
				}
			}
		}
	}

} // Record
