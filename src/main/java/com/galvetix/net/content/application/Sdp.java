package com.galvetix.net.content.application;

import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.content.Content;
import com.galvetix.net.content.application.sdp.MediaDescription;
import com.galvetix.net.content.application.sdp.SdpDescription;
import com.galvetix.net.content.application.sdp.SdpInvalidException;
import com.galvetix.net.content.application.sdp.SdpTableMediaDescription;
import com.galvetix.net.rtp.payload.PayloadTypes;
import com.galvetix.str.StrUtil;

/**
 * SDP body held as lines: one session description, followed by media descriptions that each start
 * at an 'm' line. The text is rebuilt from these lines on output.
 */
public class Sdp extends Content
{
	//--= Constant
	//===========================================================
	public static final String		CONTENT_TYPE		= "application/sdp";
	/**
	 * Computed once; getContentCode returns it.
	 */
	public static final int			CONTENT_TYPE_HASH	= "application/sdp".hashCode();
	//
	private static final int	STRBUFSIZE_SDP	= 256;


	//===========================================================
	//--= Variables
	//===========================================================
	public SdpDescription			descSession		= null;		// session description in SDP
	public SdpTableMediaDescription	tblDescMedia	= null;		// media descriptions in SDP


	//===========================================================
	//-- Constructor
	//===========================================================
	public Sdp()
	{
	}
	
	
	//===========================================================
	//-- Constant methods
	//===========================================================
	public String getContentType()
	{
		return CONTENT_TYPE;
	}
	
	public int getContentCode()
	{
		return CONTENT_TYPE_HASH;
	}
	

	//===========================================================
	//-- Non-constant methods
	//===========================================================
	//--
	//-- clear
	//--
	public void clear()
	{
		// After clear, toString returns an empty string and getSize returns 0.
		descSession	= null;
		if (tblDescMedia != null) {
			tblDescMedia.clear();
			tblDescMedia = null;
		}
	}
	
	//--
	//-- setData
	//--
	public void setData(byte data[])
	{
		setData(data, 0, data.length);
	}
	
	//--
	//-- setData
	//--
	public void setData(byte data[], int offset, int len)
	{
		// Earlier descriptions are dropped, so the first pass always starts a new session
		// description.
		clear();

		// The bytes are decoded with the platform default charset.
		String		strDesc	= StrUtil.cutWhiteSpace(new String(data, offset, len));
		int			del;
		int			offs	= 0;
		String[]	tmp;
		
		SdpDescription		od;					// current description object
		String				strLine	= null;
		// If any CRLF is present, lines are split only at CRLF, and a lone '\n' stays inside a
		// line.
		if (strDesc.indexOf("\r\n") >= 0) {
			//--
			//-- In case that End of Line (EOL) is "\r\n"
			//--
			strDesc += "\r\n";	// the trimmed text lost its final line ending
			do {
				// Each pass fills one description. The loop repeats only when the inner loop
				// stopped at an 'm' line; that line then becomes the next media description.
				if (descSession == null) {
					//-- the lines before the first 'm' line form the session description
					descSession = new SdpDescription();
					od = descSession;
				} else {
					//-- strLine is the 'm' line that starts a new media description
					if (tblDescMedia == null) {
						tblDescMedia = new SdpTableMediaDescription();
					}
					// "m=audio 5004 RTP/AVP 0" splits into m, audio, 5004, RTP/AVP, so tmp[1] is
					// the media and tmp[3] the protocol. A line with fewer than four fields
					// throws.
					tmp = StrUtil.splitOneOf(strLine, " \t=");
					od = new MediaDescription(tmp[1], tmp[3]);
					tblDescMedia.add((MediaDescription)od);
					od.add(strLine);
				}
				// Empty lines are skipped. The last line ends with the line ending appended above.
				while ((del = strDesc.indexOf("\r\n", offs)) >= 0) {
					strLine = strDesc.substring(offs, del);
					offs = del + "\r\n".length();
					if (strLine.length() > 0 &&
						strLine.charAt(0) == 'm') {
						break;
					}
					if (strLine.length() > 0) {
						od.add(strLine);
					}
				}
			} while (del >= 0);
		} else {
			//--
			//-- In case that there is no CRLF, use Line Feed instead.
			//--
			strDesc += "\n";	// the trimmed text lost its final line ending
			do {
				// Same steps as the CRLF branch, with '\n' as the line end.
				if (descSession == null) {
					//-- the lines before the first 'm' line form the session description
					descSession = new SdpDescription();
					od = descSession;
				} else {
					//-- strLine is the 'm' line that starts a new media description
					if (tblDescMedia == null) {
						tblDescMedia = new SdpTableMediaDescription();
					}
					tmp = StrUtil.splitOneOf(strLine, " \t=");
					od = new MediaDescription(tmp[1], tmp[3]);
					tblDescMedia.add((MediaDescription)od);
					od.add(strLine);
				}
				while ((del = strDesc.indexOf('\n', offs)) >= 0) {
					strLine = strDesc.substring(offs, del);
					offs = del + 1;
					if (strLine.length() > 0 &&
						strLine.charAt(0) == 'm') {
						break;
					}
					if (strLine.length() > 0) {
						od.add(strLine);
					}
				}
			} while (del >= 0);
		}
	}
	
	//--
	//-- getData
	//--
	public byte[] getData()
	{
		String strSdp = toString();
		// Encoded with the platform default charset.
		return strSdp.getBytes();
	}

	//--
	//-- getSize
	//--
	public int getSize()
	{
		// Sum of the byte sizes of the session and media descriptions; null entries are skipped.
		int			result = 0;

		if (descSession != null) {
			result = descSession.getByteSize();
		}
		if (tblDescMedia != null) {
			int ndescs = tblDescMedia.size();
			MediaDescription md;
			for (int i = 0; i < ndescs; i++) {
				md = tblDescMedia.get(i);
				if (md != null) {
					result += md.getByteSize();
				}
			}
		}
		return result;
	}

	//--
	//-- toString
	//--
	public String toString()
	{
		// Every line is written with CRLF, whatever ending the input used.
		StringBuilder	sbuf = new StringBuilder (STRBUFSIZE_SDP);
		if (descSession != null) {
			for (int j = 0, n = descSession.size(); j < n; j++) {
				sbuf.append((String)descSession.get(j))
				    .append("\r\n");
			}
		}
		if (tblDescMedia != null) {
			int ndescs = tblDescMedia.size();
			MediaDescription md;
			for (int i = 0; i < ndescs; i++) {
				md = tblDescMedia.get(i);
				if (md != null) {
					for (int j = 0, n = md.size(); j < n; j++) {
						sbuf.append((String)md.get(j))
						    .append("\r\n");
					}
				}
			}
		}
		return sbuf.toString();
	}


	//--
	//-- takeSessionDesc
	//--
	public SdpDescription takeSessionDesc()
	{
		return descSession;
	}

	//--
	//-- takeMediaDesc
	//--
	public SdpTableMediaDescription takeMediaDesc()
	{
		return tblDescMedia;
	}

	//--
	//-- takeMediaDesc
	//--
	public MediaDescription takeMediaDesc(String key, MediaDescription val)
	{
		return (tblDescMedia == null) ? null : tblDescMedia.get(key, val);
	}

	//--
	//-- takeMediaDesc
	//--
	public MediaDescription takeMediaDesc(String key)
	{
		return (tblDescMedia == null) ? null : tblDescMedia.get(key, null);
	}


	//--
	//-- getMediaAddrPort
	//--
	public AddrPort getMediaAddrPort(String type) throws Exception
	{
		// The address comes from the session 'o' line, not from 'c'. The port comes from the media
		// 'm' line.
		if (descSession == null) {
			throw new SdpInvalidException("Invalid SDP content: Session description is not found.");
		}
		MediaDescription mdesc = (tblDescMedia == null) ? null : tblDescMedia.get(type, null);
		if (mdesc == null) {
			throw new SdpInvalidException("Invalid SDP content: '" + type + "' media description is not found.");
		}
		String	addr;
		int		port;

		String s = descSession.getValue('o');
		if (s == null) {
			throw new SdpInvalidException("Invalid SDP content: 'o' is not found.");
		}
		// Takes the last space-separated field of the 'o' line, which is the address.
		addr = s.substring(s.lastIndexOf(' ') + 1);

		s = mdesc.getValue('m');
		if (s == null) {
			throw new SdpInvalidException("Invalid SDP content: 'm' is not found.");
		}
		// Takes the second field of 'm', so "m=audio 5004 RTP/AVP 0" gives 5004. A non-number
		// throws NumberFormatException.
		int i = s.indexOf(' ') + 1;
		port = Integer.parseInt(s.substring(i, s.indexOf(' ', i)));

		return new AddrPort(addr, port);
	}


	//--
	//-- compose
	//--
	public void compose(String user, AddrPort ap, String audioCodecs, int videoDummyPort, long version, long since)
	{
		// Sets the v, o, s, c and t session lines, then builds or removes the audio description.
		if (descSession == null) {
			descSession = new SdpDescription();
		}
		//-- every description must have 'v'
		descSession.replaceValue('v', "v=0");

		//-- tmp is the common "network type, address type, address" part
		String tmp = (ap.isIPv6()) ?
						"IN IP6 " + AddressCommon.removeBracket(ap.szAddr) :
						"IN IP4 " + ap.szAddr;
		StringBuilder sbuf = new StringBuilder(64);

		if (user == null) {
			user = "-";
		}
		// For example, user null, version 1 and since 2 give "o=- 1 2 IN IP4 " followed by the
		// address.
		sbuf.append("o=").append(user).append(' ').append(version).append(' ').append(since).append(' ').append(tmp);
		descSession.replaceValue('o', sbuf.toString());

		//-- every description must have 's'
		descSession.replaceValue('s', "s=-");
		descSession.replaceValue('c', "c=" + tmp);
		//-- every description must have 't'
		descSession.replaceValue('t', "t=0 0");

		MediaDescription	mdAudio;
		// Null or empty codecs remove any audio description.
		if (audioCodecs == null || audioCodecs.length() == 0) {
			if (tblDescMedia != null)
				tblDescMedia.remove("audio");
		} else {
			if (tblDescMedia == null) {
				tblDescMedia = new SdpTableMediaDescription();
				//-- the media description has no 'm' line
				mdAudio = new MediaDescription("audio", "RTP/AVP");

				tblDescMedia.add(mdAudio);
			} else {
				mdAudio = tblDescMedia.get("audio", null);
				if (mdAudio == null) {
					//-- the media description has no 'm' line
					mdAudio = new MediaDescription("audio", "RTP/AVP");
					tblDescMedia.add(mdAudio);
				} else {
					//-- we already have a audio description, then replace its content
					mdAudio.removeValue('m');
					mdAudio.removeValue('a');
					mdAudio.removeValue('c');
				}
			}
			sbuf.setLength(0);
			// Port 5004 with codecs "0 8 101" gives "m=audio 5004 RTP/AVP 0 8 101".
			sbuf.append("m=audio ").append(ap.port).append(" RTP/AVP ").append(audioCodecs);
			mdAudio.addValue('m', sbuf.toString());

			appendRtpmap(mdAudio, audioCodecs);
			//-- payload type 101: telephone-event
			if (PayloadTypes.hasIt(audioCodecs, 101)) {
				// Offers events 0 through 16.
				mdAudio.addValue('a', "a=fmtp:101 0-16");
			}
		}
	}

	/**
	 * Adds one a=rtpmap line for each listed payload type that has a known name. Non-numbers and
	 * unknown types are skipped.
	 */
	public static void appendRtpmap(SdpDescription sd, String pts)
	{
		String[]		strs	= StrUtil.split(pts, ' ');
		StringBuilder	sbuf	= null;
		for (int i = 0; i < strs.length; i++) {
			try {
				int pt = Integer.parseInt(strs[i]);
				String tempPM = PayloadTypes.getPayloadTypeName(pt);
				if (tempPM != null) {
					if (sbuf == null) {
						// 13 is "a=rtpmap:" (9 characters) plus up to three digits plus a space.
						sbuf = new StringBuilder(13 + tempPM.length());
					} else {
						sbuf.setLength(0);
					}
					sbuf.append("a=rtpmap:").append(pt).append(' ').append(tempPM);
					sd.addValue('a', sbuf.toString());
				}
			} catch (Exception e) {
				//-- skip entries that are not payload type numbers
			}
		}
	}


	/**
	 * Copies both parts through their own duplicate methods; a null part stays null.
	 */
	public Content duplicate() throws Exception
	{
		Sdp content = new Sdp();
		if (descSession != null)  content.descSession  = descSession.duplicate();
		if (tblDescMedia != null) content.tblDescMedia = tblDescMedia.duplicate();
		return content;
	}
}
