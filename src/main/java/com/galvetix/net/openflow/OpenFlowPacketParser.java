package com.galvetix.net.openflow;

import com.galvetix.net.openflow.v1.OpenFlowV1PacketParser;
import com.galvetix.str.StrUtil;

///////
// At first, each bytes is parsed only at header (length and xid)
// to move the next packet and to identify of the message
// After parsing the header, the body is parsed as version 1
// if the header version or versionAcceptUnknownAs is 1,
// else an OpenFlowException is thrown

public class OpenFlowPacketParser {
	/**
	 * While this is 1, every version is parsed as version 1 and the else branch never throws.
	 */
	public static byte versionAcceptUnknownAs = 1;
	
	////////
	// the method to parse the byte-data
	static public OpenFlowPacket parse(byte[] data, int idx, OfpHeader hdr) throws Exception {
		OpenFlowPacket pkt = null;
		//switch by version to parse body
		if (versionAcceptUnknownAs == 1 || hdr.version == 1) {
			// Version1
			pkt = OpenFlowV1PacketParser.parse(data, idx, hdr);
		} else {
			StringBuilder s = new StringBuilder();
			s.append("Unsupported Version: ")
				.append(" version=0x").append(hdr.version)
				.append("  idx=").append(idx);
			throw new OpenFlowException(s.toString());
		}
		return pkt;
	}
	static public OpenFlowPacket parse(byte[] data) throws Exception {
		// An empty array returns null.
		return parse(data, 0);
	}
	////////
	// the method to parse the byte-data from some idx
	static public OpenFlowPacket parse(byte[] data, int idx) throws Exception {
		OpenFlowPacket pktTop = null;
		OpenFlowPacket pktPrev = null;
		try {
			// loop
			while (data.length > idx) {
				// header
				OfpHeader hdr = new OfpHeader();
				hdr.parse(data, idx);
				//shift to body
				idx += OfpHeader.SIZE;
				
				//parse body
				OpenFlowPacket pkt = parse(data, idx, hdr);
				
				//insert to list
				if (pktTop == null) {
					pktTop = pkt;
				} else {
					pktPrev.packetNext = pkt;
				}
				pktPrev = pkt;
				//proceed to next packet
				// version must be only one found in that message(packet)
				idx += pkt.getSize(); // do not use hdr.length; there is other cases.
			}
		} catch (OpenFlowException e) {
			// Rethrown as-is so it is not wrapped twice. Every other Throwable becomes an
			// OpenFlowException, so callers catch one type.
			throw e;
		} catch (Throwable e) {
			throw new OpenFlowException(e);
		}
		return pktTop;
	}
	
	public static String typeName(byte ver, byte type) {
		String ret = "unknown";
		// A type byte of 0x80 or above is negative and gives "unknown".
		if (ver == 1 && type >= 0 && type < OpenFlowV1PacketParser.OFPT_names.length) {
			return OpenFlowV1PacketParser.OFPT_names[type];
		}
		return ret;
	}
	
	/**
	 * Walks the packetNext chain, with a separator between packets and none after the last.
	 */
	static public String dump(OpenFlowPacket pkt) throws Exception {
		StringBuilder s = new StringBuilder();
		while (pkt != null) {
			pkt.dump(s);
			pkt = pkt.packetNext;
			if (pkt != null) {
				s.append("\r\n" +
						 "============================\r\n\r\n");
			}
		}
		return s.toString();
	}
	///////
	// Below utility are test-utility
	///////
	static public void main(String[] args) {
		if (args != null && args.length > 0 && args[0] != null && args[0].length() > 0) {
			try {
				String datastr = args[0];
				byte[] data = StrUtil.String2bytes(datastr);
				
				OpenFlowPacket pkt = parse(data);
				
				if (pkt != null) {
					String txt = dump(pkt);
					System.out.println(txt);
					//cross-check
					if (args.length > 1 && args[1] != null && args[1].equals("-r")) {
						StringBuilder sb = new StringBuilder();
						sb.append("<reverse>===================\r\n");
						
						//check byte
						byte[] datarev = pkt.compose();
						if (datarev != null) {
							String sbdatarev = StrUtil.bytes2String(datarev);
							if (datastr.equals(sbdatarev)) {
								sb.append("byte: OK\r\n");
							} else {
								sb.append("byte: NG, Does't match\r\n")
									.append("byte: org.len=").append(data.length).append("\r\n")
									.append("byte: new.len=").append(datarev.length).append("\r\n")
									.append(sbdatarev).append("\r\n");
							}
							
							OpenFlowPacket pktrev = parse(datarev);
							if (pktrev != null) {
								//check text
								String txtrev = dump(pktrev);
								if (txt.equals(txtrev)) {
									sb.append("text: OK\r\n");
								} else {
									sb.append("text: NG, Does't match\r\n")
										.append("text: org.len=").append(txt.length()).append("\r\n")
										.append("text: new.len=").append(txtrev.length()).append("\r\n");
								}
							}
						} else {
							sb.append("byte: NG, No composed data\r\n");
						}
						sb.append("</reverse>==================\r\n");
						System.out.print(sb);
					} // if (args.length >= 2 && args[1] != null && args[1].equals("-r"))
				} // if (pkt != null)
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
