package com.galvetix.net.sip.util;

import com.galvetix.net.AddrPort;
import com.galvetix.str.StrUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

/**
 * This class is for SIP debugging.
 */
public class Effluent {
//	-----------------------------------------------
	
	public static void doEffluentLoop(
		int mode, AddrPort targetad, String infile, String outfile,
		int timeout, int total, int interval_loop
	) {
		int i;
		// Runs total - 1 times with a pause after each, then once more without one. A total of 1
		// or less still sends once, tagged "0".
		for (i = 0; i < total -1; i++) {
			doEffluent(mode, targetad, infile, outfile, timeout, Integer.toString(i));
			if (interval_loop > 0) {
				try{Thread.currentThread().sleep(interval_loop);}catch(Exception e){}
			}
		}
		doEffluent(mode, targetad, infile, outfile, timeout, Integer.toString(i));
	}
	
	public static boolean doEffluent(
		int mode, AddrPort targetad, String infile, String outfile,
		int timeout
	) {
		return doEffluent(mode, targetad, infile, outfile, timeout, null);
	}
	
//	-----------------------------------------------
	/**
	 * Replays the message blocks of a trace log (after "svlistener: debug" or "ualistener: debug",
	 * separated by "=============" lines) to the target over UDP and
	 * optionally records what was sent and received.
	 */
	public static boolean doEffluent(
		int mode, AddrPort targetad, String infile, String outfile,
		int timeout, String callidtag
	) {
		FileReader fre = null;
		FileOutputStream fso = null;
		DatagramSocket dsoc = null;
		try {
			//---- input
			File fm = new File(infile);
			fre = new FileReader(fm);
			LineNumberReader lre = new LineNumberReader(fre);
			//---- output(socket and file)
			// An empty name or "-" means nothing is recorded.
			if (outfile != null && outfile.length() > 0 && !outfile.equals("-")) {
				fso = new FileOutputStream(outfile);
			}
			//----
			int status = 0; // 0=search, 1=listener:..., 2=block
			StringBuilder sb = null;
			int viaindex = 0;
			String pathvia = null;
			//----
			byte[] buffer = new byte[65535];
			DatagramPacket dprecv = new DatagramPacket(buffer, buffer.length);
			dsoc = new DatagramSocket();
			dsoc.setSoTimeout(timeout);
			//---- Via
			pathvia = "Via: SIP/2.0/UDP " + (Util.getSimpleLocalInterface(targetad.getInetAddr(), dsoc)).toString();
			//------------------------------------------------------
			while (true) {
				String str = lre.readLine();
				if (str == null) {
					break;
				}
				//----
				switch (status) {
				case 0: // search
					if (str.indexOf("listener: debug") >= 0) {
						status = 1;
					}
					break;
				case 1: // start-line
					// The separator must directly follow the "listener: debug" line, otherwise
					// searching starts over.
					if (str.startsWith("=============")) {
						status = 2;
						sb = new StringBuilder();
					} else {
						status = 0;
					}
					break;
				case 2: // block
					if (str.startsWith("=============")) {
						status = 0;
						if (sb.length() > 0) {
							byte[] ireqb = sb.toString().getBytes();
							DatagramPacket dpsend = new DatagramPacket(ireqb, ireqb.length, targetad.getInetAddr(), targetad.port);
							dsoc.send(dpsend);
							if (fso != null) {
								fso.write(("<send>\n" + sb.toString() + "\n</send>\n\n").getBytes());
							}
							//-- receive
							String recvrsp = null;
							while (true) {
								try {
									dsoc.receive(dprecv);
									int len = dprecv.getLength();
									recvrsp = new String(buffer, 0, len);
									//--
									if (fso != null) {
										fso.write(("<recv>\n" + recvrsp + "\n</recv>\n\n").getBytes());
									}
								} catch (SocketTimeoutException se) {
									if (fso != null) {
										fso.write(("<recv>\n" + se.toString() + "\n</recv>\n\n").getBytes());
									}
									recvrsp = null;
								}
								//-- search for final response
								if (recvrsp != null && recvrsp.startsWith("SIP/2.0 1")) {
									continue;
								}
								break;
							} // while
						} // SIP/2.0 ...
					} else {
						// mode bits: 0x1 skip responses, 0x2 skip requests, 0x4 replace the first Via of a request
						if (sb.length() == 0) {
							if (str.startsWith("SIP/2.0")) {
								if ((mode & 0x1) != 0) {
									status = 0;
								} else {
									viaindex = 0;
								}
							} else {
								if ((mode & 0x2) != 0) {
									status = 0;
								} else {
									// A value of 1 marks that the next Via line is replaced once
									// by pathvia.
									viaindex = ((mode & 0x4) != 0) ? 1 : 0;
								}
							}
						}
						//--
						if (viaindex == 1 && str.startsWith("Via:")) {
							str = pathvia; // modify
							viaindex = 0;
						}
						//--
						if (callidtag != null) {
							// Each "%1" becomes the loop index, giving each replayed copy distinct
							// values.
							str = StrUtil.replaceAll(str, "%1", callidtag);
						}
						//--
						sb.append(str).append("\r\n");
					}
					break;
				} // switch
			} // while
			//--
			if (fso != null) {
				fso.close();
			}
			lre.close();
			fre.close();
		} catch (Exception e) {
			return false;
		} finally {
			try { if (fso != null) fso.close(); } catch (Exception e) {}
			try { if (fre != null) fre.close(); } catch (Exception e) {}
			if (dsoc != null) dsoc.close();
		}
		return true;
	}
}
