/*
 * Parses one UDP datagram into a SIP start line, header table and optional body, then works out
 * where replies should go, rewriting the top Via with rport and received values and flagging
 * senders behind NAT. getData turns the same fields back into wire bytes. duplicate copies a
 * packet at one of three depths, and composeResponse uses the shallowest depth to build a reply to
 * a request. calcBranchID hashes routing headers into a Via branch value. The static flags are
 * shared by every instance and steer the address decisions in set.
 */
package com.galvetix.net.sip;

import com.galvetix.common.ProductInfo;
import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.IFstat;
import com.galvetix.net.content.Content;
import com.galvetix.net.content.ContentLoader;
import com.galvetix.net.sip.util.Util;
import com.galvetix.str.MsgDigest;
import com.galvetix.str.StrDate;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.regex.Matcher;

/** 
 * A class representing SIP packet.
 */ 
public class SIPpacket extends SIPprotocol {

    public static final int PACKET_SIZE = 2024;
    public static final int MAX_FORWARDS = 70;

    /**
     * Values of the sign field. It stays -1 until putRequestLine has seen a start line.
     */
    public static final int SIGN_REQUEST = 0;
    public static final int SIGN_RESPONSE = 1;

    /**
     * Modes for duplicate(int). ONLY_VARIABLES leaves the copy with a fresh empty header table.
     * HEADERS copies the headers but drops Content-Type and sets Content-Length to 0. WITH_CONTENT
     * also copies the body.
     */
    public static final int DUPLICATE_ONLY_VARIABLES = 0;
    public static final int DUPLICATE_SIP_HEADERS = 1;
    public static final int DUPLICATE_WITH_CONTENT = 2;

    /**
     * calcBranchID keeps this many characters, including the 7-character magic cookie prefix, so
     * 13 digest characters remain.
     */
    public static final int LEN_BRANCH_ID = 20;

    /** Indicates that an unreachable contact raises an exception. */
    public static final int
    MODE_INVALID_CONTACT_EXCEPTION = 0;

    /** Indicates that the contact hostport will be 
     rewrited for tunneling.  */
    public static final int
    MODE_INVALID_CONTACT_TUNE_REMOTE = 1;

    /** Indicates that the contact hostport will be
     tunneled as is. */
    public static final int MODE_INVALID_CONTACT_AS_IS = 2;

    /**
     * When set, a request judged to come from behind NAT is answered at the datagram's source
     * address and port rather than the Via sent-by port.
     */
    public static boolean
    bResponsePort = true;

    /**
     * Default used by composeVia(String, String) to decide whether ";rport" is appended.
     */
    public static boolean
    bAddRport = false;

    /**
     * When false, a request whose Via sent-by and source are both localhost is not treated as
     * coming from behind NAT.
     */
    public static boolean
    bReceivedForLocalhost = false;

    /**
     * Used only when the source address is not global but the Via sent-by is; with bResponsePort
     * it sends responses straight back to the source.
     */
    public static boolean
    bResponsePortFromSameBehindNAT = true;

    /**
     * Consulted in set when a NATed request carries a non-global Contact: throw, replace it with
     * the source, or keep it.
     */
    public static int
    modeInvalidContactBehavior = MODE_INVALID_CONTACT_TUNE_REMOTE;

    /**
     * apRemote is the datagram source, possibly replaced (see set). apResponsable is where
     * responses are sent. apContact is parsed from Contact and may be rewritten. apSentBy comes
     * from the Via sent-by. apSent is never assigned here; it is only cleared when the packet kind
     * changes.
     */
    public AddrPort
    apLocal = null, apRemote = null, apResponsable = null,
    apContact = null, apSent = null, apSentBy = null;

    public boolean
    bFromBehindNAT = false;

    /**
     * Set when an incoming packet carried a Packet-Copy header.
     */
    public boolean
    bDontRoute = false;

    public String
    request = null;

    public String
    requestmethod = null;

    /**
     * hashCode of requestmethod. putRequestLine, putCSeq and set update the two together.
     */
    public int
    hashrequest = 0;

    public int
    sign = -1;

    public int
    responsecode = 0;

    /**
     * Numeric part of CSeq, for example 314 from "314 INVITE".
     */
    public long
    seqnum = 0L;

    public SIPheaderTable
    header = new SIPheaderTable();

    public Content
    content = null;

    public SIPpacket()
    {
    }

    /**
     * Parses at once, so construction fails under the same conditions as set.
     */
    public SIPpacket(DatagramSocket ds, DatagramPacket dgrampkt)
    throws Exception
    {
        set(ds, dgrampkt);
    }

    /**
     * Clears the fields derived from the start line first, so a reused object keeps nothing from
     * an earlier message.
     */
    public void set(DatagramSocket ds, DatagramPacket dgrampkt)
    throws Exception
    {
        request = null;
        requestmethod = null;
        hashrequest = 0;
        sign = -1;
        responsecode = 0;
        seqnum = 0L;

        byte[] buf = dgrampkt.getData();
        int len = dgrampkt.getLength();
        // Decoded with the platform default charset. The body offset is later converted back to
        // bytes with that same charset.
        String breath = new String(buf, 0, len);

        int beforeidx = 0, idx = 0, lineno = 0;
        String headername = null, headervalue = null;
        StringBuffer tmppar;

        // Lines are split on '\n' only. A trailing '\r' is stripped by the trim calls below.
        while ((idx = breath.indexOf('\n', beforeidx)) >= 0)
        {
            String line = breath.substring(beforeidx, idx);
            beforeidx = idx + 1;

            // The first line is the start line, which sets sign, method or response code.
            if (lineno == 0) {
                putRequestLine(line.trim());
            } else {

                // The blank line ends the headers. The pending header is stored first, then
                // everything after it becomes the body.
                if (line.trim().length() == 0) {
                    if (headervalue != null)
                        header.add(headername,headervalue);
                    // The character index is re-encoded to bytes so the body offset is a byte
                    // offset. For example, if headers plus the blank line take 300 bytes of a
                    // 450-byte datagram, a 150-byte body is copied.
                    int bodyidx = breath.substring(0, beforeidx).getBytes().length;
                    int ofs = len - bodyidx;
                    // A body without a Content-Type header is dropped, and content stays null.
                    if (ofs > 0) {
                        String str = header.get("Content-Type");
                        if (str != null) {
                            content = ContentLoader.load(str);
                            byte[] cbuf = new byte[ofs];
                            System.arraycopy(buf, bodyidx, cbuf, 0, ofs);
                            content.setData(cbuf);
                        }
                    }
                    break;
                }
                // line is never empty here, because an empty trimmed line has already hit the
                // blank-line branch.
                char c = line.charAt(0);

                // A folded line joins the pending value with one space. It is ignored before the
                // first header.
                if (c == '\t' || c == ' ') {
                    // folded continuation line
                    if (headervalue != null) {
                        tmppar = new StringBuffer();
                        tmppar.append(headervalue);
                        tmppar.append(' ');
                        tmppar.append(line.trim());
                        headervalue = tmppar.toString();
                    }
                } else {
                    // Each header is held in headername/headervalue and only stored when the next
                    // header line or the blank line arrives.
                    if (headervalue != null)
                        header.add(headername, headervalue);

                    int co = line.indexOf(':');
                    // Lines with no colon, or a colon in the first column, start no new header.
                    if (co > 0) {
                        headername = line.substring(0, co).trim();
                        headervalue = line.substring(co + 1).trim();
                    }
                }
            }
            lineno++;
        }

        // Happens when no header was stored, for example when the datagram has no blank line and
        // only one header.
        if (header.size() == 0)
            throw new Exception("Invalid SIP headers");

        apLocal = new AddrPort(ds.getLocalAddress(), ds.getLocalPort());
        apRemote = new AddrPort(dgrampkt.getAddress(), dgrampkt.getPort());

        // A loopback source is replaced by the first interface address, keeping the port. Any
        // failure keeps the loopback address.
        if (apRemote.inetaddr.isLoopbackAddress() &&
            AddressCommon.iftable.size() > 0) {
            try {
                apRemote = new AddrPort(((IFstat)AddressCommon.iftable.get(0)).addr, apRemote.port);
            } catch (Exception e) {
            }
        }

        // Responses take their method from CSeq, for example "314 INVITE" gives INVITE. A CSeq
        // with no space or a non-numeric number makes set throw.
        String cseq = header.get("CSeq");

        if (cseq != null) {
            int spl = cseq.indexOf(' ');
            seqnum = Long.parseLong(cseq.substring(0, spl));

            if (requestmethod == null) {
                requestmethod = cseq.substring(spl+1);
                hashrequest = requestmethod.hashCode();
            }
        }

        // Packet-Copy marks the packet as not to be routed, and its src parameter overrides the
        // remote address. The header is removed so it is not sent on.
        String pktcopy = header.get("Packet-Copy");
        if (pktcopy != null) {
            bDontRoute = true;

            String src = getParam(pktcopy, "src");
            if (src != null) {
                try {
                    apRemote = new SIPaddrPort(src);
                } catch (Exception e) {
                }
            }
            header.remove("Packet-Copy");
        }

        // An unparsable Contact leaves apContact null instead of failing the packet.
        String contact = header.get("Contact");
        apContact = null;

        if (contact != null) {
            try {
                apContact = SIPaddrPort.toAddrPort(contact);
            } catch (Exception e) {
            }
        }

        String via = header.get("Via");
        String SIPpmptr = null;

        if (via != null) {
            // Group 2 of patVia is taken as the sent-by host[:port]. If it cannot be parsed,
            // apSentBy keeps the value it had before this call, since set does not reset it.
            Matcher matcher = patVia.matcher(via);
            if (matcher.find()) {
                SIPpmptr = matcher.group(2);

                try {
                    apSentBy = new SIPaddrPort(SIPpmptr);
                } catch (Exception e) {
                }
            }
        }

        // Default reply target is the datagram source. Requests with a usable sent-by refine it
        // below.
        apResponsable = apRemote.duplicate();

        if (sign == SIGN_REQUEST) {
            if (apSentBy != null) {
                apResponsable = apSentBy.duplicate();

                // A bare ";rport" gets the source port filled in. For example,
                // ";rport;branch=z9hG4bKx" from port 40000 becomes ";rport=40000;branch=z9hG4bKx",
                // and responses go to port 40000.
                int rportidx = via.indexOf(";rport");
                if (rportidx > 0) {  // exist
                    int equalidx = via.indexOf('=', rportidx + 1);
                    int parmidx = via.indexOf(';', rportidx + 1);

                    // An '=' found only after the next ';' belongs to a later parameter, so rport
                    // still has no value.
                    if (equalidx < 0 || (parmidx > 0 && equalidx > parmidx)) {
                        // add the received port number to ;rport
                        tmppar = new StringBuffer();
                        tmppar.append(via.substring(0, rportidx));
                        tmppar.append(";rport=");
                        tmppar.append(apRemote.port);
                        if (parmidx > 0)
                            tmppar.append(via.substring(parmidx));
                        via = tmppar.toString();
                        apResponsable.port = apRemote.port;
                    }
                }

                // received is added when the source IP differs from the sent-by or the sent-by is
                // not a literal IP:port. Any earlier received parameter is removed first so only
                // one remains.
                if (!apSentBy.inetaddr.equals(apRemote.inetaddr) ||
                    !AddrPort.isIpDigitsPort(SIPpmptr)) {

                    tmppar = new StringBuffer();
                    tmppar.append(removeParam(via, "received"));
                    tmppar.append(";received=");
                    tmppar.append(apRemote.inetaddr.getHostAddress());
                    via = tmppar.toString();

                    apResponsable = new AddrPort(apRemote.inetaddr, apResponsable.port);

                    // A Contact on the sent-by host moves with it to the source address. It takes
                    // the whole reply target when the ports match, otherwise it keeps its own
                    // port.
                    if (apContact != null && apContact.inetaddr.equals(apSentBy.inetaddr)) {
                        if (apSentBy.port == apContact.port)
                            apContact = apResponsable.duplicate();
                        else
                            apContact = new AddrPort(apRemote.inetaddr, apContact.port);
                    }

                    // A global source with a non-global sent-by means NAT. Exceptions are a global
                    // sent-by, and localhost on both sides while bReceivedForLocalhost is false.
                    if (apRemote.isGlobalAddress()) {
                        if ((!bReceivedForLocalhost && Util.isLocalHost(apSentBy.inetaddr) &&
                             Util.isLocalHost(apRemote.inetaddr)) ||
                            apSentBy.isGlobalAddress())
                            ;
                        else {
                            header.replace("P-Behind-NAT", "Yes");
                            bFromBehindNAT = true;

                            // The Contact is checked against apResponsable before that is
                            // overwritten, so a Contact equal to the old target follows it to the
                            // source.
                            if (bResponsePort) {
                                if (apContact != null && apContact.equals(apResponsable))
                                    apContact = apRemote.duplicate();
                                apResponsable = apRemote.duplicate();
                            }
                            if (apContact != null && !apContact.isGlobalAddress()) {
                                if (modeInvalidContactBehavior == MODE_INVALID_CONTACT_EXCEPTION)
                                    throw new Exception("'Contact: "+apContact.toString()+
                                                        "' will be not reached.");
                                if (modeInvalidContactBehavior == MODE_INVALID_CONTACT_TUNE_REMOTE)
                                    apContact = apRemote.duplicate();
                            }
                        }
                    } else if (bResponsePortFromSameBehindNAT && bResponsePort &&
                               apSentBy.isGlobalAddress()) {
                        if (apContact != null && apContact.equals(apResponsable))
                            apContact = apRemote.duplicate();
                        apResponsable = apRemote.duplicate();
                    }
                }

                // Catches a private Contact from a global source even when the Via looked fine.
                // Only localhost on both sides is exempt.
                if (!bFromBehindNAT && apContact != null && !apContact.isGlobalAddress() &&
                    apRemote.isGlobalAddress() &&
                    (!Util.isLocalHost(apContact.inetaddr) || !Util.isLocalHost(apRemote.inetaddr))) {
                    header.replace("P-Behind-NAT", "Yes");
                    bFromBehindNAT = true;
                    apContact = apRemote.duplicate();
                }
                // The Via with any rport and received changes is written back before the packet is
                // forwarded.
                header.replace("Via", via);
            } else {
                // Request without a usable Via sent-by: only the Contact is adjusted, and
                // responses go to the datagram source.
                if (apContact != null) {
                    if (!apContact.isGlobalAddress() && apRemote.isGlobalAddress()) {
                        header.replace("P-Behind-NAT", "Yes");
                        bFromBehindNAT = true;
                        apContact = apRemote.duplicate();
                    } else if (Util.isLocalHost(apRemote.inetaddr) && Util.isLocalHost(apContact.inetaddr)) {
                        // Both local: keep the contact port but use the remote address.
                        apContact = new AddrPort(apRemote.inetaddr, apContact.port);
                    }
                }
            }
        } else {
            // Response

            if (apContact != null) {
                // Responses never move apResponsable. Only a private Contact seen from a global
                // source is replaced, unless both are localhost and bReceivedForLocalhost is off.
                if (apRemote.isGlobalAddress() && !apContact.isGlobalAddress()) {
                    if (bReceivedForLocalhost || !Util.isLocalHost(apContact.inetaddr) ||
                        !Util.isLocalHost(apRemote.inetaddr)) {
                        bFromBehindNAT = true;
                        apContact = apRemote.duplicate();
                    }
                } else if (Util.isLocalHost(apRemote.inetaddr) && Util.isLocalHost(apContact.inetaddr)) {
                    // Both local: keep the contact port but use the remote address.
                    apContact = new AddrPort(apRemote.inetaddr, apContact.port);
                }
            }
        }
    }

    public AddrPort getAddrPortLocal()
    {
        return apLocal;
    }

    public AddrPort getAddrPortRemote()
    {
        return apRemote;
    }

    public boolean containContent()
    {
        if (content == null)
            return false;
        return true;
    }

    /**
     * "SIP/2.0 180 Ringing" gives a response with code 180. "SIP/2.0 200" without a phrase parses
     * the rest of the line. A request line without a space throws StringIndexOutOfBoundsException.
     */
    public void putRequestLine(String line)
    {
        request = line;
        int oldsign = sign;

        if (request.startsWith("SIP")) {

            sign = SIGN_RESPONSE;

            int tmppos = request.indexOf(' ') + 1;
            int tmppos2 = request.indexOf(' ', tmppos);

            if (tmppos2 > 0)
                responsecode = Integer.parseInt(request.substring(tmppos, tmppos2));
            else
                responsecode = Integer.parseInt(request.substring(tmppos));

        } else {

            sign = SIGN_REQUEST;
            requestmethod = line.substring(0, line.indexOf(' '));
            hashrequest = requestmethod.hashCode();
            responsecode = 0;
        }

        // NAT state and apSent belong to one direction, so they are cleared when the packet
        // switches between request and response.
        if (sign != oldsign) {
            bFromBehindNAT = false;
            apSent = null;
        }
    }

    /**
     * Turns the packet into a response with code i. requestmethod is untouched, so the CSeq method
     * still identifies the transaction.
     */
    public void putRequestLine(int i)
    {
        if (sign == SIGN_REQUEST) {
            bFromBehindNAT = false;
            apSent = null;
        }
        request = SIPheader.getResponsePhrase(i);
        sign = SIGN_RESPONSE;
        responsecode = i;
    }

    /**
     * Keeps the CSeq header and the seqnum, requestmethod and hashrequest fields consistent in one
     * call.
     */
    public void putCSeq(long cseq, String method)
    {
        header.replace("CSeq", cseq + " " + method);

        seqnum = cseq;
        requestmethod = method;
        hashrequest = method.hashCode();
    }

    /**
     * A bare "sip:u@h" with tag "t1" becomes "<sip:u@h>;tag=t1". When parameters exist, the first
     * patURITag match is replaced, or removed if tagvalue is null. The result is also stored as
     * the To header.
     */
    public String putTo(String to, String tagvalue)
    {
        if (to.indexOf(';') < 0) {
            if (to.indexOf('<') < 0)
                to = '<' + to + '>';
            if (tagvalue != null)
                to += ";tag=" + tagvalue;
        } else {
            Matcher matcher = patURITag.matcher(to);

            if (matcher.find()) {
                if (tagvalue != null)
                    to = matcher.replaceFirst(";tag=" + tagvalue);
                else
                    to = matcher.replaceFirst("");
            } else
                if (tagvalue != null)
                    to += ";tag=" + tagvalue;
        }

        header.replace("To", to);
        return to;
    }

    /**
     * Entries with null or empty values are skipped. The stored Content-Type and Content-Length
     * are left out and regenerated from content, so the length always matches the body bytes.
     */
    public byte[] getData()
    {
        byte[] ret = null;
        StringBuffer strbuf = new StringBuffer();
        strbuf.append(request);
        strbuf.append("\r\n");

        Object[] tmptabl = header.getArray();
        int count = header.getArrayCount();
        SIPheadVal headval;

        for (int i = 0; i < count; i++) {
            headval = (SIPheadVal) tmptabl[i];
            // Filtering compares the lowercase name field, while the key field is what is written
            // out.
            if (headval != null && headval.val != null && headval.val.length() > 0 &&
                headval.name.equals("content-length") == false &&
                headval.name.equals("content-type") == false) {
                strbuf.append(headval.key);
                strbuf.append(": ");
                strbuf.append(headval.val);
                strbuf.append("\r\n");
            }
        }

        if (content != null) {
            byte[] cbuf = content.getData();

            strbuf.append("Content-Type");
            strbuf.append(": ");
            strbuf.append(content.getContentType());

            String shls = content.getParam();
            if (shls != null) {
                strbuf.append("; ");
                strbuf.append(shls);
            }

            strbuf.append("\r\n");
            strbuf.append("Content-Length");
            strbuf.append(": ");
            strbuf.append(cbuf.length);
            strbuf.append("\r\n");
            strbuf.append("\r\n");

            // Headers are encoded with the default charset and the body bytes are appended
            // unchanged.
            byte[] hbuf = strbuf.toString().getBytes();
            ret = new byte[hbuf.length + cbuf.length];
            System.arraycopy(hbuf, 0, ret, 0, hbuf.length);
            System.arraycopy(cbuf, 0, ret, hbuf.length, cbuf.length);

        } else {
            strbuf.append("Content-Length");
            strbuf.append(": 0");
            strbuf.append("\r\n");
            strbuf.append("\r\n");

            ret = strbuf.toString().getBytes();
        }

        return ret;
    }

    public SIPpacket
    duplicate()
    throws Exception
    {
        return duplicate(DUPLICATE_WITH_CONTENT);
    }

    /**
     * Address objects are duplicated so rewriting one packet's addresses cannot affect the other.
     * Strings are immutable and shared.
     */
    public SIPpacket
    duplicate(int mode)
    throws Exception
    {
        SIPpacket ret = new SIPpacket();

        if (apLocal != null)
            ret.apLocal = apLocal.duplicate();
        if (apRemote != null)
            ret.apRemote = apRemote.duplicate();
        if (apResponsable != null)
            ret.apResponsable = apResponsable.duplicate();
        if (apContact != null)
            ret.apContact = apContact.duplicate();
        if (apSent != null)
            ret.apSent = apSent.duplicate();
        if (apSentBy != null)
            ret.apSentBy = apSentBy.duplicate();

        ret.bFromBehindNAT = bFromBehindNAT;
        ret.bDontRoute = bDontRoute;
        ret.request = request;
        ret.sign = sign;
        ret.requestmethod = requestmethod;
        ret.hashrequest = hashrequest;
        ret.responsecode = responsecode;
        ret.seqnum = seqnum;

        if (mode != DUPLICATE_ONLY_VARIABLES) {

            ret.header = header.duplicate();

            if (mode == DUPLICATE_WITH_CONTENT) {
                if (content != null)
                    ret.content = content.duplicate();
            } else {
                // Headers only

                ret.header.remove("Content-Type");
                // Without a body the copy must not advertise one, although getData recomputes both
                // headers anyway.
                ret.header.replace("Content-Length", "0");
            }
        }

        return ret;
    }

    /**
     * Prints From/To URIs, or "" when absent, the remote address, the current time and the fully
     * serialized packet.
     */
    public String packetDump()
    {
        StringBuffer strbuf = new StringBuffer();
        String shls;

        strbuf.append("from=<");
        shls = getUri(header.get("From"));
        if (shls != null)
            strbuf.append(shls);
        else
            strbuf.append("\"\"");

        strbuf.append("> to=<");
        shls = getUri(header.get("To"));
        if (shls != null)
            strbuf.append(shls);
        else
            strbuf.append("\"\"");

        strbuf.append('>');

        if (apRemote != null) {
            strbuf.append(" remote=(");
            strbuf.append(apRemote.toString());
            strbuf.append(')');
        }

        strbuf.append("\n at ");
        strbuf.append(new Date(System.currentTimeMillis()));
        strbuf.append("\n==============================================\n");
        strbuf.append(new String(getData()));
        strbuf.append("\n==============================================\n");

        return strbuf.toString();
    }

    /**
     * Dumps raw datagram text without parsing, which works even for datagrams that set rejects.
     */
    public static String packetDump(DatagramPacket dgrampkt)
    {
        StringBuffer strbuf = new StringBuffer();

        strbuf.append("remote=");
        strbuf.append(dgrampkt.getAddress().getHostAddress());
        strbuf.append(':');
        strbuf.append(dgrampkt.getPort());

        strbuf.append("\n at ");
        strbuf.append(new Date(System.currentTimeMillis()));
        strbuf.append("\n==============================================\n");
        strbuf.append(new String(dgrampkt.getData(), 0, dgrampkt.getLength()));
        strbuf.append("\n==============================================\n");

        return strbuf.toString();
    }

    /**
     * These accessors pass straight through to the header table, so name matching and ordering
     * follow SIPheaderTable.
     */
    public void addValue(String key, String value)
    {
        header.add(key, value);
    }

    public String getValue(String key)
    {
        return header.get(key);
    }

    public boolean removeValue(String key)
    {
        return header.remove(key);
    }

    public void insertValue(String key, String value)
    {
        header.insert(key, value);
    }

    public void replaceValue(String key, String value)
    {
        header.replace(key, value);
    }

    public String discardValue(String where)
    {
        return header.discard(where);
    }

    public String calcBranchID(String strSalt)
    {
        return calcBranchID("MD5", strSalt);
    }

    /**
     * Concatenates Route values, To and From tags, Call-ID, request URI, Via without parameters,
     * seqnum and the salt, then digests them. A missing piece is appended as "null" by
     * StringBuffer. Equal inputs give equal branches, so the salt is what varies them.
     */
    public String calcBranchID(String digest_alg, String strSalt)
    {
        StringBuffer sb = new StringBuffer();
        String shls;

        //  Route headers and To/From tags
        String[] s = header.getArray("Route");
        if (s != null)
            for (int i = 0; i < s.length; i++)
                sb.append(s[i]);

        sb.append(getParam(header.get("To"), "tag"));
        sb.append(getParam(header.get("From"), "tag"));

        //  Call ID
        sb.append(header.get("Call-ID"));

        //  Request URI
        sb.append(getUri(request));

        //  Via without parameters
        shls = header.get("Via");
        if (shls != null) {
            int pos = shls.indexOf(';');
            if (pos > 0) shls = shls.substring(0, pos);
            sb.append(shls);
        }

        //  cseq
        sb.append(seqnum);

        //  incorporate a salt in to the digest
        sb.append(strSalt);

        //  The magic cookie is used for RFC style transaction
        try {
            //  calculate the Digest.
            StringBuffer sb2 = new StringBuffer("z9hG4bK");
            // The magic cookie "z9hG4bK" is prefixed to the digest text.
            sb2.append(MsgDigest.calcDigest(digest_alg, sb.toString()));
            shls = sb2.toString();

        } catch (Exception ex) {
            // Fallback: build the ID from hash codes.
            sb = new StringBuffer();

            // If the digest fails, hex hash codes of the same inputs are used, skipping nulls. The
            // "aa" filler helps keep the string at least 20 characters long for the final
            // substring.
            sb.append("z9hG4bK");

            sb.append("aa");

            String[] s2 = header.getArray("Route");
            if (s2 != null)
                for (int i = 0; i < s2.length; i++)
                    sb.append(Integer.toHexString(s2[i].hashCode()));

            shls = getParam(header.get("To"), "tag");
            if (shls != null)
                sb.append(Integer.toHexString(shls.hashCode()));

            shls = getParam(header.get("From"), "tag");
            if (shls != null)
                sb.append(Integer.toHexString(shls.hashCode()));

            //  Call ID
            shls = header.get("Call-ID");
            if (shls != null)
                sb.append(Integer.toHexString(shls.hashCode()));

            //  Request URI
            shls = getUri(request);
            if (shls != null)
                sb.append(Integer.toHexString(shls.hashCode()));

            //  Via without parameters
            shls = header.get("Via");
            if (shls != null) {
                int pos = shls.indexOf(';');
                if (pos > 0) shls = shls.substring(0, pos);
                sb.append(Integer.toHexString(shls.hashCode()));
            }
            //  cseq
            sb.append(seqnum);

            //  incorporate a salt in to the digest
            if (strSalt != null)
                sb.append(Integer.toHexString(strSalt.hashCode()));

            shls = sb.toString();
        }

        //  trim the digest
        return shls.substring(0, LEN_BRANCH_ID);
    }

    /**
     * Returns -1 when Max-Forwards is absent or not an integer.
     */
    public int getMaxForwards()
    {
        int ret = -1;
        String shls = header.get("Max-Forwards");
        if (shls != null) {
            try {
                ret = Integer.parseInt(shls);
            } catch (Exception e) {
                ret = -1;
            }
        }
        return ret;
    }

    /**
     * True only when both Expires and Date parse and Date plus Expires seconds lies before now.
     * For example, Expires "60" adds 60000 ms. Any parse failure counts as not expired.
     */
    public boolean checkExpired()
    {
        String delta = header.get("Expires");

        if (delta != null) {
            String stardate = header.get("Date");

            if (stardate != null) {

                try {
                    long calc = Long.parseLong(delta) * 1000;

                    if (StrDate.parseRFC1123(stardate) + calc < System.currentTimeMillis())
                        return true;
                        
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    // public static methods

    public static AddrPort analyzeViaAddress(String via)
    throws Exception
    {
        AddrPort ret = null;

        Matcher matcher = patVia.matcher(via);

        if (matcher.find()) {

            String SIPpmptr = matcher.group(2);

            try {
                ret = new SIPaddrPort(SIPpmptr);
            } catch (Exception e) {
            }

            int port = (ret != null) ? ret.port : 5060;

            // If sent-by will not resolve, its port text is still kept so that maddr or received
            // can supply the host.
            if (ret == null) {
                int co = SIPpmptr.indexOf(':');

                if (co > 0) {
                    try {
                        port = Integer.parseInt(SIPpmptr.substring(co + 1));
                    } catch (Exception e) {
                    }
                }
            }

            String tmppar = getParam(via, "maddr");

            if (tmppar != null) {
                try {
                    ret = new AddrPort(tmppar, port);
                } catch (Exception e) {
                }
            }

            // received is consulted only when maddr is absent or failed to resolve.
            if (ret == null || tmppar == null) {
                tmppar = getParam(via, "received");
                if (tmppar != null) {
                    try {
                        ret = new AddrPort(tmppar, port);
                    } catch (Exception e) {
                    }
                }
            }

            if (ret != null) {
                tmppar = getParam(via, "rport");
                if (tmppar != null && tmppar.length() > 0) {
                    try {
                        ret.port = Integer.parseInt(tmppar);
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Also thrown when the Via does not match patVia at all.
        if (ret == null)
            throw new UnknownHostException(via);

        return ret;
    }

    /**
     * maddr replaces the Route host but keeps its port. An unparsable route makes toAddrPort
     * throw.
     */
    public static AddrPort analyzeRouteAddress(String route)
    throws Exception
    {
        AddrPort ret = SIPaddrPort.toAddrPort(route);

        String tmppar = getParam(route, "maddr");
        if (tmppar != null) {
            try {
                ret = new AddrPort(tmppar, ret.port);
            } catch (Exception e) {
            }
        }
        return ret;
    }

    public static String composeVia(AddrPort ap, String branch)
    {
        return composeVia(ap.toString(), branch);
    }

    public static String composeVia(String sentBy, String branch)
    {
        return composeVia(sentBy, branch, bAddRport);
    }

    /**
     * Always builds a UDP Via. For example, ("h:5060", "z9hG4bKabc", true) gives "SIP/2.0/UDP
     * h:5060;rport;branch=z9hG4bKabc".
     */
    public static String composeVia(String sentBy, String branch,
                                    boolean bAddRport)
    {
        StringBuffer sb = new StringBuffer();

        sb.append("SIP/2.0");
        sb.append("/UDP ");
        sb.append(sentBy);
        if (bAddRport) {
            sb.append(";rport");
        }
        sb.append(";branch=");
        sb.append(branch);
        return sb.toString();
    }

    /**
     * A packet that is already a response is returned unchanged. For requests, only the fields are
     * copied, the status line is set, and the dialog headers are rebuilt in a fresh table.
     */
    public SIPpacket composeResponse(int response, String contact,
                                     Content content)
    throws Exception
    {
        String shls;

        if (sign == SIPpacket.SIGN_RESPONSE)
            return this;

        SIPpacket response_packet = this.duplicate(SIPpacket.DUPLICATE_ONLY_VARIABLES);
        SIPheaderTable header_new = response_packet.header;

        response_packet.putRequestLine(response);

        header_new.add("Via", header.getArray("Via"));
        header_new.add("Record-Route", header.getArray("Record-Route"));
        header_new.add("Route", header.getArray("Route"));

        header_new.add("From", header.get("From"));
        shls = header.get("To");

        // Non-100 responses need a To tag. When missing, one is made from the current millis and
        // the new table's hash, for example "…;tag=1700-5d22".
        if (response != 100 && shls != null &&
            shls.indexOf(";tag=") < 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(shls);
            sb.append(";tag=");
            sb.append(System.currentTimeMillis());
            sb.append('-');
            sb.append(header_new.hashCode());
            shls = sb.toString();
        }
        header_new.add("To", shls);

        header_new.add("Call-ID", header.get("Call-ID"));
        header_new.add("CSeq", header.get("CSeq"));
        if (contact != null) {
            // A bare contact is wrapped in angle brackets. Values already containing '<', '>' or
            // ';' are kept as given.
            if (contact.indexOf('<') < 0 && contact.indexOf('>') < 0 && contact.indexOf(';') < 0)
                contact = '<' + contact + '>';
            header_new.add("Contact", contact);
        }
        header_new.add("Event", header.get("Event"));

        header_new.add("Server", ProductInfo.getInfo());

        // The given Content object is attached as is, not copied.
        response_packet.content = content;

        return response_packet;
    }
}
