/*
 * Splits a SIP URI string, with or without a display name in angle brackets, into index ranges
 * over the original string instead of copying substrings. toURI picks the bracketed or plain path,
 * which records where the name and the URI start, and both then share parseSIPuri to mark the
 * user, domain, port and parameter ranges. The getters cut those ranges out of the stored string
 * when they are called.
 */
package com.galvetix.net.sip;

/**
 * <code>SIPuri</code> provides various methods for resolving values between URI string and SIP ipaddress, portnumber and display name.</p> 
 */
public abstract class SIPuri
{
    public abstract String getName();
    public abstract String getUser();
    public abstract String getDomain();
    public abstract String getPort();
    public abstract int    getPortNumber();
    public abstract String getParams();

/**
 * creates an instance of <code>SIPuri</code>.</p> 
 * @param str a URI string.
 * @return an instance of <code>SIPuri</code> if success, and returns <code>null</code> if failed.
 */
    public static SIPuri toURI(String str)
    {
        if (str == null) return(null);

        str = str.trim();

        // Any '<' in the string selects the bracketed form, even when no display name comes before
        // it.
        int i = str.indexOf('<');
        if  (i >= 0)
        {
            return(fullSIPuri(str,i));
        }
        else
        {
            return(simpleSIPuri(str,0,str.length()));
        }
    }

    /**
     * idxStartUri is the index of '<'. For "\"Bob\" <sip:bob@h>" the '<' is at 6; the loop steps
     * back over the space and the quote to index 4, so the name is "Bob" and the URI starts at 7.
     */
    private static SIPuri fullSIPuri(String str, int idxStartUri)
    {
        FullSIPuri suri = new FullSIPuri();
        suri.str = str;
        if (idxStartUri == 0)
        {
            suri.idxName=0;
            suri.idxNameEnd=0;
            suri.idxUri=1;
        }
        else
        {
            if (str.charAt(0) == '"')
                 suri.idxName=1;
            else
                 suri.idxName=0;
            int i = idxStartUri;
            while (i>suri.idxName && (str.charAt(i-1) == '"' || str.charAt(i-1)==' ')) {
                i--;
            }
            suri.idxNameEnd=i;
            suri.idxUri=idxStartUri+1;
        }

        // The URI ends at '>' or, if none is found, at the end of the string; a ';' before that
        // point cuts it shorter, so URI parameters fall outside the host part.
        int i = str.indexOf('>',suri.idxUri);
        if (i < 0)
             suri.idxPortEnd = str.length(); // no '>' found
        else
             suri.idxPortEnd = i;

        i = str.indexOf(';',suri.idxUri);
        if (i > 0 && i < suri.idxPortEnd) suri.idxPortEnd = i;

        return(parseSIPuri(suri, suri.idxUri, suri.idxPortEnd));
    }

    private static SIPuri simpleSIPuri(String str, int idxStartUser, int idxEnd)
    {
        SimpleSIPuri suri = new SimpleSIPuri();
        suri.str = str;
        return(parseSIPuri(suri, idxStartUser, idxEnd));
    }

    /**
     * Returns null when the range is shorter than four characters. A leading "sip:" is skipped in
     * any letter case; other schemes are left in the user part.
     */
    private static SIPuri parseSIPuri(SimpleSIPuri suri, int idxStartUser, int idxEnd)
    {
        // sip:user@domain:port
        //
        if ((idxEnd - idxStartUser) < 4) return(null);

        String str = suri.str;
        if ((str.charAt(idxStartUser) == 's' || str.charAt(idxStartUser) == 'S') 
         && (str.charAt(idxStartUser+1) == 'i' || str.charAt(idxStartUser+1)=='I') 
         && (str.charAt(idxStartUser+2) == 'p' || str.charAt(idxStartUser+2)=='P') 
         && (str.charAt(idxStartUser+3) == ':') 
           )
        {
            suri.idxUsr = idxStartUser+4; // sip:
        }
        else
        {
            suri.idxUsr = idxStartUser;
        }

        // An '@' past idxEnd belongs to later text, so it is treated as absent and the user range
        // stays empty.
        int i = str.indexOf('@',suri.idxUsr);
        if (i < 0 || i > idxEnd)
        {
            suri.idxUserEnd = suri.idxUsr;
            suri.idxDomain = suri.idxUsr;
        }
        else
        {
            suri.idxUserEnd = i;
            suri.idxDomain = i + 1;
        }

        // The host part ends at the first ';' or '>' after the domain start, or at idxEnd if that
        // comes sooner. A ':' inside that span splits it into domain and port.
        int portColon = str.indexOf(':',suri.idxDomain);
        int portSemicolon = str.indexOf(';',suri.idxDomain);
        int portAngleB = str.indexOf('>',suri.idxDomain);
        int portEnd = idxEnd;
        if (portSemicolon >= 0 && portSemicolon < portEnd) portEnd = portSemicolon;
        if (portAngleB >= 0 && portAngleB < portEnd) portEnd = portAngleB;

        if (portColon < 0 || portColon > portEnd)
        {
            suri.idxDomainEnd = portEnd;
            suri.idxPort = portEnd;
        }
        else
        {
            suri.idxDomainEnd = portColon;
            suri.idxPort = portColon + 1;
        }
        suri.idxPortEnd = portEnd;

        if (i < 0 || i>portEnd)
        {
            // check if this 'user' string is IP address
            i = suri.str.indexOf('.',suri.idxDomain); 
            if (i < 0 || i >= suri.idxDomainEnd)
            {
                // if 'user' is not IP address, 'user' should be domain name
                suri.idxUserEnd = suri.idxDomainEnd;
                suri.idxDomain = suri.idxDomainEnd;
            }
        }

        return(suri);
    }

    private static class SimpleSIPuri extends SIPuri
    {
        public String str;
        public int idxUsr;
        public int idxUserEnd;
        public int idxDomain;
        public int idxDomainEnd;
        public int idxPort;
        public int idxPortEnd;

        public String getName() { return(""); }
        public String getUser() { return(str.substring(idxUsr,idxUserEnd)); }
        public String getDomain() { return(str.substring(idxDomain,idxDomainEnd)); }
        public String getPort() { return(str.substring(idxPort,idxPortEnd)); }
        /**
         * An empty or non-numeric port falls back to SIPaddrPort.SIP_PORT instead of throwing.
         */
        public int    getPortNumber() 
        {
            try
            {
                String portstr = getPort();
                if (portstr.length() > 0) return(Integer.parseInt(portstr));
                else return SIPaddrPort.SIP_PORT;
            }
            catch (Exception e)
            {
                return(SIPaddrPort.SIP_PORT);
            }
        }
        /**
         * Everything from the end of the host part onward is returned, so ";x=y" and any '>' and
         * header parameters that follow are included.
         */
        public String getParams() { return(str.substring(idxPortEnd)); }
    }

    /**
     * Adds the display name range; idxName skips a leading quote, and idxNameEnd equals idxName
     * when the string starts with '<'.
     */
    public static class FullSIPuri extends SimpleSIPuri
    {
        public int idxName;
        public int idxNameEnd;
        public int idxUri;
        public FullSIPuri() { super(); }
        public String getName() { return(str.substring(idxName,idxNameEnd)); }
    }

}
