package com.galvetix.net.sip;

import com.galvetix.str.StrUtil;

/**
 * <code>SIPheaderURI</code> provides basic methods for managing SIP URI on a header line.</p>
 */
public class SIPheaderURI
{
/**
 * buffer size for constructing SIP URI string to reduce create a new instance of a buffer.
 */
    public static final int STRBUFSIZE_SIPURI = 64;
    /**
     * Only the starting capacity of the builder in toString. It leaves room for a quoted display
     * name, and the builder still grows past it.
     */
    public static final int STRBUFSIZE_DISP_SIPURI = STRBUFSIZE_SIPURI + 36;

    public String displayname = null;
    public String uri = null;
    /**
     * 0 means unset, 1 writes the URI inside angle brackets, 2 writes it without them. merge
     * copies only a nonzero mode.
     */
    public int modeAngleQuote = 0;
    public SIPparamTable tblParamUri = null;
    public SIPparamTable tblParamHeader = null;
    /**
     * Set when the display name ends right at the URI start, with no space, tab or quote between
     * them.
     */
    public boolean flagNeedRepalce = false;

/**
 * constructs a instance of <code>SIPheaderURI</code>.</p>
 */
    public SIPheaderURI()
    {
    }

/**
 * constructs a instance of <code>SIPheaderURI</code> based on the specified SIP URI string.
 *              (ex. "user &lt;sip:user@host:5060;x=x&gt;;y=y")</p>
 * @param str a SIP URI string. see the parameter=<code>str</code> of the
 *            <code>void set(String str)</code> for details.
 */
    public SIPheaderURI(String str)
    {
        set(str, false);
    }

/**
 * constructs a instance of <code>SIPheaderURI</code> based on the specified SIP URI string.
 *              (ex. "user &lt;sip:user@host:5060;x=x&gt;;y=y")</p>
 * @param str a SIP URI string. see the parameter=<code>str</code> of the
 *            <code>void set(String str)</code> for details.
 * @param flagHeader if <code>false</code>, a URI given without angle brackets
 *                   is marked to be written without them.</p>
 */
    public SIPheaderURI(String str, boolean flagHeader)
    {
        set(str, flagHeader);
    }

/**
 * sets a SIP URI.</p>
 * @param str a SIP URI string. see the parameter=<code>str</code> of the
 *            <code>void  set(String str, boolean flagHeader)</code>
 *            for details.</p>
 */
    public void set(String str)
    {
        set(str, false);
    }

/**
 * sets a SIP URI.</p>
 * @param str a SIP URI string to set.
 *            (ex. "user &lt;sip:user@host:5060;x=x&gt;;y=y")</p>
 * @param flagHeader if <code>false</code>, a URI given without angle brackets
 *                   is marked to be written without them.</p>
 */
    public void set(String str, boolean flagHeader)
    {
        int i;
        String params_uri = null, params_header = null;
        char c;

        // A null str throws NullPointerException here. Trimming lets the index 0 checks below see
        // the first real character.
        str = str.trim();

    // resolve Display Name
        if ( (i = SIPprotocol.idxUriBegin(str)) < 0)
        {
          // no angle bracket
          uri = SIPprotocol.getUri(str); // get URI string
          params_header = SIPprotocol.getHeaderParam(str); // get Header parameter string
        }
        else
        {
          //  SIPheader dispname <sip:user@host:5060;x=x>;y=y
          if (str.charAt(i) == '<')
          {
            // The URI begins with '<', so it is written back with brackets.
            modeAngleQuote = 1;
          }
          else
          {
            // With flagHeader true the mode is left as it was, so an earlier value survives.
            if ( !flagHeader ) modeAngleQuote = 2;
          }

          // set displayname
          if (i > 0)
          {
            displayname = str.substring(0,i).trim();
            displayname = StrUtil.leaveOut('"',displayname);
            c = str.charAt(i - 1);
            // c is the character just before the URI start.
            if (c != ' ' && c != '\t' && c != '"') flagNeedRepalce = true;
          }
          else displayname = "";

          // An empty name is kept as "" only for a quoted empty name such as "" <sip:...>.
          // Otherwise it becomes null, so merge will not overwrite the other side's name with it.
          if (displayname.length() == 0 && str.charAt(0) != '"') displayname = null;

          uri = SIPprotocol.getUri(str); // get URI string

          // Only the bracketed form can separate URI parameters. Without '<', everything after the
          // URI counts as header parameters.
          if ( (i = str.indexOf('<')) >= 0)
          {
            params_uri = SIPprotocol.getUriParam(str); // get URI parameter string
            params_header = SIPprotocol.getHeaderParam(str); // get Header parameter string
          }
          else
          {
            params_header = SIPprotocol.getHeaderParam(str); // get Header parameter string
          }

        }

    // set URI parameters
        if (params_uri != null)
        {
            // An existing table is reused, so a second set() adds to or overrides the old entries
            // rather than replacing them. The no-bracket branch also leaves displayname and
            // modeAngleQuote from before.
            if (tblParamUri == null) tblParamUri = new SIPparamTable();
            tblParamUri.parse(params_uri); // parse parameter string
        }

    // set Header parameters
        if (params_header != null)
        {
            if (tblParamHeader == null) tblParamHeader = new SIPparamTable();
            tblParamHeader.parse(params_header); // parse parameter string
        }

    }

/**
 * puts a URI parameter to this SIP URI.
 *             see {@link #putHeaderParam(String,String)} for details about the
 *             difference between a header parameter and a URI parameter.</p>
 * @param name a parameter name.</p>
 * @param value a value of the parameter.</p>
 */
    public void putUriParam(String name, String value)
    {
        if (tblParamUri == null) tblParamUri = new SIPparamTable();
        tblParamUri.put(name, value);
    }

/**
 * puts a header parameter to this SIP URI.</p>
 *             A header parameter follows the closing angle bracket (&gt;),
 *             while a URI parameter is written inside the angle brackets.
 *             (ex. &lt;sip:user@host;uri_param=x&gt;;header_param=y)</p>
 * @param name a parameter name.</p>
 * @param value a value of the parameter. set <code>null</code> if there is no value.</p>
 */
    public void putHeaderParam(String name, String value)
    {
        if (tblParamHeader == null) tblParamHeader = new SIPparamTable();
        tblParamHeader.put(name, value);
    }

/**
 * gets a value of the specified URI parameter.</p>
 * @param name a parameter name.</p>
 * @return a value of the specified parameter. returns <code>null</code> if
 *         there is no specified parameter.</p>
 */
    public String getUriParam(String name)
    {
        // The lookup name is trimmed and lowercased by the table, so it is case-insensitive.
        if (tblParamUri != null) return(tblParamUri.get(name));
        return(null);
    }

/**
 * gets a value of the specified header parameter.</p>
 * @param name a parameter name.</p>
 * @return a value of the specified parameter. returns <code>null</code> if
 *         there is no specified parameter.</p>
 */
    public String getHeaderParam(String name)
    {
        if (tblParamHeader != null) return(tblParamHeader.get(name));
        return(null);
    }

    /**
     * Returns null when no URI is set. In mode 0 or 2, URI parameters follow the URI directly,
     * with no bracket to set them apart from header parameters.
     */
    public String toString()
    {
        if (uri != null)
        {
            StringBuilder uri_str = new StringBuilder(STRBUFSIZE_DISP_SIPURI);
            // A display name is always written quoted, and it switches the object to mode 1 for
            // good. Example: "Bob", sip:bob@h, ;x=1, ;tag=a gives "Bob" <sip:bob@h;x=1>;tag=a.
            if (displayname != null && displayname.length()>0) {
                    uri_str.append('"'); uri_str.append(displayname); uri_str.append("\" ");
                    modeAngleQuote = 1;
            }
            if (modeAngleQuote == 1) uri_str.append('<');
            uri_str.append(uri);
            if (tblParamUri != null) uri_str.append(tblParamUri.toString());
            if (modeAngleQuote == 1) uri_str.append('>');
            if (tblParamHeader != null) uri_str.append(tblParamHeader.toString());
            return(uri_str.toString());
        }
        else
        {
            return(null);
        }
    }

/**
 * returns a SIP URI string which is separated with angle brackets (&lt;&gt;)
 * with a URI parameter.</p>
 * @return a SIP URI string which is separated with angle brackets (&lt;&gt;)
 *         with a URI parameter. the Display Name and Header Parameter are
 *         omitted.
 *         returns <code>null</code> if  URI string is null.</p>
 */
    public String getUriAndParam()
    {
        // Brackets are written whatever modeAngleQuote holds, and display name and header
        // parameters are left out.
        if (uri != null)
        {
            StringBuilder uri_str = new StringBuilder(STRBUFSIZE_SIPURI);
            uri_str.append('<');
            uri_str.append(uri);
            if (tblParamUri != null) uri_str.append(tblParamUri.toString());
            uri_str.append('>');
            return(uri_str.toString());
        }
        else
        {
            return(null);
        }
    }

/**
 * gets a destination IP address, port number and transport protocol
 * based on SIP URI string.</p>
 * @return a destination <code>SIPaddrPort</code>.
 * @exception Exception Signals that an exception has occurred.
 * @see SIPaddrPort
 */
    public SIPaddrPort  toAddrPort()
    throws Exception
    {
        return(toAddrPort(null));
    }

/**
 * gets a destination IP address, port number and transport protocol
 * based on SIP URI string. If there are no URI parameters, the given transport
 * information is used.</p>
 * @param transport a transport protocol to use.</p>
 * @return a destination <code>SIPaddrPort</code>.
 * @exception Exception Signals that an exception has occurred.
 * @see SIPaddrPort
 */
    public SIPaddrPort  toAddrPort(String transport)
    throws Exception
    {
        if (uri != null)
        {
            String hostport, maddr;
            SIPaddrPort addrport;
            int i;

            i = uri.indexOf('@');
            if (i > 0) hostport = uri.substring(i+1);
            else
            if(uri.startsWith("tel:"))hostport = "localhost"; // not sip
            else hostport = uri.substring(uri.indexOf(':')+1); // domain only

            addrport = null;
            // maddr replaces the host but keeps any port from the URI, and the transport argument
            // is not used here. A port that is not a number makes parseInt throw
            // NumberFormatException.
            if ( (maddr = getUriParam("maddr")) != null)
            {
                i = SIPprotocol.indexOfPort(hostport);
                if (i > 0) addrport = new SIPaddrPort(maddr, Integer.parseInt(hostport.substring(i+1)));
                else addrport = new SIPaddrPort(maddr);
            }
            else
            {
                // Any URI parameter table replaces the argument, with null if it has no transport.
                // The argument only counts when there are no URI parameters at all.
                if (tblParamUri != null)
                     transport = tblParamUri.get("transport");
                addrport = new SIPaddrPort(hostport, transport);
            }
            return(addrport);
        }
        else
        {
            return(null);
        }
    }

/**
 * Merges the given SIP URI into this URI instance.</p>
 * <pre>
 *     This method sets values only that are not <code>null</code>.
 *     Properties: Display Name, URI, URI parameters,
 *     Header parameters, Angle Quote mode
 * </pre>
 * @param sipheaderURI a SIP URI.
 */
    public void merge(SIPheaderURI sipheaderURI)
    {
        // A table the target lacks is taken by reference and then shared, so later changes or
        // clear() show through both objects. putAll also copies entries with null values over
        // existing ones. flagNeedRepalce is not merged.
        if ( sipheaderURI == null ) return;

        if ( sipheaderURI.displayname != null ) {
            displayname = sipheaderURI.displayname;
        }
        if ( sipheaderURI.uri != null ) {
            uri = sipheaderURI.uri;
        }
        if ( sipheaderURI.tblParamUri != null ) {
            if ( tblParamUri != null ) {
                tblParamUri.putAll(sipheaderURI.tblParamUri);
            }
            else {
                tblParamUri = sipheaderURI.tblParamUri;
            }
        }
        if ( sipheaderURI.tblParamHeader != null ) {
            if ( tblParamHeader != null ) {
                tblParamHeader.putAll(sipheaderURI.tblParamHeader);
            }
            else {
                tblParamHeader = sipheaderURI.tblParamHeader;
            }
        }
        if ( sipheaderURI.modeAngleQuote != 0 ) {
            modeAngleQuote = sipheaderURI.modeAngleQuote;
        }
    }


    /**
     * The parameter tables are cloned shallowly, which is enough while values are Strings.
     * flagNeedRepalce is not copied and stays false.
     */
    public SIPheaderURI duplicate()
    {
        SIPheaderURI dup = new SIPheaderURI();
        dup.displayname = displayname;
        dup.uri = uri;
        dup.modeAngleQuote = modeAngleQuote;
        if ( tblParamUri != null ) dup.tblParamUri = (SIPparamTable)tblParamUri.clone();
        if ( tblParamHeader != null ) dup.tblParamHeader = (SIPparamTable)tblParamHeader.clone();
        return dup;
    }

    /**
     * Applies one name/value setting. A null or empty value for "uri" throws at charAt(0).
     */
    public void parse(String name, String value)
    {
        if (name.equalsIgnoreCase("uri"))
        {
            uri = value;
            if(uri.charAt(0) == '<')
            {
                modeAngleQuote = 1;
                uri = uri = SIPprotocol.getUri(uri);
            }
        }
        else
        if (name.equalsIgnoreCase("displayname"))
        {
            displayname = value;
        }
        else
        if (name.equalsIgnoreCase("option/anglequote"))
        {
            String v = value.toLowerCase();
            // "of" is accepted as well as "off". Other values leave the mode unchanged.
            if (v.equals("true") || v.equals("on")) modeAngleQuote = 1;
            else
            if (v.equals("false") || v.equals("of") || v.equals("off")) modeAngleQuote = 2;
        }
        else
        {
            // An empty value is stored as null, so toString drops the parameter. parse() stores a
            // bare parameter as "" instead, which is written as the name alone.
            if (value != null && value.length() == 0) value = null;
            // The substring lengths 10 and 6 match the prefixes "uri/param/" and "param/".
            if (StrUtil.startsWithIgnoreCase(name, "uri/param/"))
                putUriParam(name.substring(10), value);
            else
            if (StrUtil.startsWithIgnoreCase(name, "param/"))
                putHeaderParam(name.substring(6), value);
        }
    }

    /**
     * Only the parameter tables are reset. Display name, URI and mode stay as they are.
     */
    public void clear()
    {
        if ( tblParamUri != null ) {
            // Emptying the table first also empties it for any object that shares it through
            // merge.
            tblParamUri.clear();
            tblParamUri = null;
        }
        if ( tblParamHeader != null ) {
            tblParamHeader.clear();
            tblParamHeader = null;
        }
    }


}
