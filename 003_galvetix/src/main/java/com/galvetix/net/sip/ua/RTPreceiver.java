package com.galvetix.net.sip.ua;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.rtp.payload.PayloadTypes;
import com.galvetix.net.rtp.payload.PtTelephoneEvent;
import com.galvetix.net.rtp.payload.TelephoneEvent;

import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;

/**
 * RTP packet processor.
 */
public class RTPreceiver extends RTPuaPacketEx {


	protected RTPsender rtpSender = null;
	protected int timestampOffset = 0;
	
	protected int idx30 = 0;
	protected byte[] buf30 = null;
	
	
	/**
	 * Constructor
	 */
	public RTPreceiver () {
		super();
	}
	
	
	/**
	 * Initializes the RTPreceiver object.
	 * 
	 * @param env environment object
	 * @param log logging object
	 * @param socket preparing socket
	 */
	public void init(Envrnmt env, Logging log, DatagramSocket socket) throws Exception {
		
		this.env = env;
		this.log = log;
		
		// logging control
		loglevel = new LogLevel(env.getInt("net.rtp.loglevel.console", 0), env.getInt("net.rtp.loglevel.file", 8));

		// prepare socket
		if (socket == null) {
			openSocket(env.getInt("net.rtp.port.min", 10000), env.getInt("net.rtp.port.max", 10999), 2);
		}
		else {
			openSocket(socket);
		}
		
		if (loglevel.Require(1)) {
			StringBuffer strbuf = new StringBuffer();
			strbuf.append("RTP receiver: start: tid=").append(tid).append(" port=").append(getLocalPort()).append('\n');
			log.println(strbuf.toString(), loglevel, 1);
		}
		
		// get session timeout config
		this.timeoutSessionInitial = env.getLong("net.rtp.session.timeout", 600 * 1000);
		this.timeoutSessionTimer = timeoutSessionInitial;

		// get socket timeout config
		this.timeoutSocket = env.getInt("net.rtp.timeout", 1000);
		this.socket.setSoTimeout((int) timeoutSocket);
		
		// capture control
		String path = env.getFilePath("path.work", "file.capture");
		if (path != null && path.length() > 0) {
			// The millisecond time, tid and ".raw" are appended directly to the configured path.
			path += String.valueOf(System.currentTimeMillis()) + tid + ".raw";
			this.setCaptureStream(new FileOutputStream(path));
		}
	}


	/**
	 * Terminates the RTPreceiver object.
	 */
	public void close() {
		rtpSender = null;
		// Logging errors are swallowed so super.close() always runs.
		try {
			if (loglevel.Require(1)) {
				StringBuffer  sbuf = new StringBuffer();
				sbuf.append("RTP receiver: close: tid=").append(tid).append("\n");
				sbuf.append("    total=").append(cntPacket).append(" packet/sec=").append(getPacketPerSec()).append("\n");
				log.println(sbuf.toString(), loglevel, 1);
			}
		}
		catch (Throwable e) {}
		super.close();
	}
	
	
	/**
	 * Main procedure of the thread.
	 */
	public void runImple() {

		// 172 bytes is a 12-byte header plus 160 payload bytes.
		buf30 = new byte[172];
		stack = new RTPstack(env.getInt("net.rtp.stack", 500), env.getInt("net.rtp.size", 260));

		byte[] buf = null;
		int idx = 0;
		int pt = 0;
		DatagramPacket packet = null;
		boolean incmarker = false;
		int ts = 0;
		int tslast = 0;
		
		int maxcounter = 255;
		int cntcounter = 0;

		// -1 means unset and defaults to payload type 0.
		if (payloadType == -1) {
			payloadType = 0;
		}
		
		packet = new DatagramPacket(stack.buf[stack.in], stack.sizePacket);
		
		// do forever
		while (isRunning()) {
			try {
				// do forever
				while (isRunning()) {
					// sleep while muted
					if (bMute) {
						// While muted, nothing is received and the session timer does not count
						// down.
						sleep(10);
						continue;
					}

					idx = stack.in;
					buf = stack.buf[idx];

					// receive packet data
					packet.setData(buf);
					// setData restores the full slot length and undoes the shorter length or buf30
					// left by relaying.
					socket.receive(packet);

					// counting packets
					cntPacket++;
					
					// initialize session timer
					timeoutSessionTimer = timeoutSessionInitial;

					// calcurate offset length of payload data and put values onto stack
					stack.offsetData[idx] = 12 + ((buf[0] & 0x0F) << 2);
					// The header is 12 bytes plus 4 per CSRC (low nibble of byte 0); 0x82 gives
					// 20, so a 172-byte packet carries 152 payload bytes.
					stack.sizeData[idx] = packet.getLength() - stack.offsetData[idx];
					// The slot is not advanced, so the next packet overwrites it; the
					// consecutive-error count is also not reset.
					if (stack.sizeData[idx] < 0) {
						// packet shorter than its RTP header
						continue;
					}
					
					// capture
					capture(buf, stack.offsetData[idx], stack.sizeData[idx]);
					
					// RTP header presentation (marker bit)
					if ((buf[1] & 0x80) != 0) {
						incmarker = true;
					}
					
					// RTP header presentation (payload type)
					pt = buf[1] & 0x7F;
					// The masks undo byte sign extension, e.g. 0x80 in byte 4 must give
					// 0x80000000, not 0xFFFFFF80.
					ts  = buf[4] << 24 & 0xFF000000;
					ts |= buf[5] << 16 & 0x00FF0000;
					ts |= buf[6] << 8  & 0x0000FF00;
					ts |= buf[7]       & 0x000000FF;
					
					// Only the negotiated payload type is queued; stack.in wraps to 0 at
					// sizeStack.
					if (pt == payloadType) {
						// data payload packet
						stack.valid[idx] = true;
						stack.in++;
						if (stack.in == stack.sizeStack) {
							stack.in = 0;
						}
					}
					else if (pt == PayloadTypes.PT_TELEPHONE_EVENT) {
						// telephone-events payload packet
						if (tslast != ts) {
							// Each event timestamp gives one digit. A packet without the end bit
							// arms incmarker, and the next end packet reports the digit. Storing
							// tslast makes repeated end packets with the same timestamp get
							// ignored.
							if (incmarker == false) {
								// first event packet
								if ((buf[stack.offsetData[idx] + 1] & 0x80) == 0) {
									incmarker = true;
								}
							}
							else {
								// second event packet
								if ((buf[stack.offsetData[idx] + 1] & 0x80) != 0) {
									incmarker = false;
									tslast = ts;
									
									PtTelephoneEvent ptevent = new PtTelephoneEvent(buf, stack.offsetData[idx], stack.sizeData[idx]);
									for (Enumeration ndtmfs = ptevent.elements(); ndtmfs.hasMoreElements(); ) {
										TelephoneEvent event = (TelephoneEvent) ndtmfs.nextElement();
										if (event.dtmf != null) {
											// received DTMF digit
											sendMessage(2001L, event.dtmf);
										}
									}
								}
							}
						}
					}
					
					// relaying packet data to RTPsender object
					if (rtpSender != null && rtpSender.apTarget != null && !rtpSender.bSending) {
						
						// With payload type 0 at one byte per sample, 240 bytes is 30 ms. Each
						// pair of these is re-cut into three 160-byte packets: the first 20 ms of
						// A, the last 10 ms of A plus the first 10 ms of B, then the last 20 ms of
						// B.
						if (pt == 0 && stack.sizeData[idx] == 240) {  // sample 30ms
							
							if (idx30 == 0) {
								idx30 = 1;
								// sending 1st packet
								
								// sequence number
								rtpSender.cntPacket++;
								
								// Bytes 2-3 hold the big-endian sequence number; the low byte
								// carries into the high one, so 0x00FF becomes 0x0100.
								if (rtpSender.bufHeader[3] == (byte) 0xFF) {
									rtpSender.bufHeader[3] = (byte) 0x00;
									rtpSender.bufHeader[2]++;
								}
								else {
									rtpSender.bufHeader[3]++;
								}
								buf[2] = rtpSender.bufHeader[2];
								buf[3] = rtpSender.bufHeader[3];
								
								// session
								if (timestampOffset == 0) {
									// initial packet (activate marker bit)
									timestampOffset = ts - rtpSender.timestamp - rtpSender.sizePayload;
									buf[1] |= (byte) 0x80;
								}
	
								// The offset moves incoming timestamps onto the sender's timeline,
								// one payload after its last value. With ts 1000, sender 5000 and
								// sizePayload 160, the offset is -4160 and 5160 is sent. An offset
								// of 0 also means "not set yet".
								rtpSender.timestamp = ts - timestampOffset;
								buf[4] = (byte) ((rtpSender.timestamp & 0xFF000000) >> 24);
								buf[5] = (byte) ((rtpSender.timestamp & 0x00FF0000) >> 16);
								buf[6] = (byte) ((rtpSender.timestamp & 0x0000FF00) >> 8);
								buf[7] = (byte)  (rtpSender.timestamp & 0x000000FF);
								buf[8] = rtpSender.bufHeader[8];
								buf[9] = rtpSender.bufHeader[9];
								buf[10] = rtpSender.bufHeader[10];
								buf[11] = rtpSender.bufHeader[11];
	
								// UDP payload
								packet.setLength(stack.offsetData[idx] + 160);
								packet.setAddress(rtpSender.apTarget.inetaddr);
								packet.setPort(rtpSender.apTarget.port);
								rtpSender.socket.send(packet);
							}
							else {
								// sending 2nd packet
								
								idx30 = 0;
								
								// create packet payload 
								buf30[0] = rtpSender.bufHeader[0];
								// buf30 takes the sender's first two header bytes, so it has no
								// CSRCs and its payload starts at 12.
								buf30[1] = rtpSender.bufHeader[1];
	
								// sequence number
								rtpSender.cntPacket++;
								// stack index of the previous packet
								int idxprev = (idx == 0 ? stack.sizeStack - 1 : idx - 1);

								if (rtpSender.bufHeader[3] == (byte) 0xFF) {
									rtpSender.bufHeader[3] = (byte) 0x00;
									rtpSender.bufHeader[2]++;
								}
								else {
									rtpSender.bufHeader[3]++;
								}
								buf30[2] = rtpSender.bufHeader[2];
								buf30[3] = rtpSender.bufHeader[3];
								
								// session
								if (timestampOffset == 0) {
									// initial packet (activate marker bit)
									timestampOffset = ts - rtpSender.timestamp - rtpSender.sizePayload;
									buf30[1] |= (byte) 0x80;
								}
	
								// The joined packet starts 80 samples before B; with A at T and B
								// at T+240 it gets T+160, minus the offset.
								rtpSender.timestamp = ts - timestampOffset - 80;
								buf30[4] = (byte) ((rtpSender.timestamp & 0xFF000000) >> 24);
								buf30[5] = (byte) ((rtpSender.timestamp & 0x00FF0000) >> 16);
								buf30[6] = (byte) ((rtpSender.timestamp & 0x0000FF00) >> 8);
								buf30[7] = (byte)  (rtpSender.timestamp & 0x000000FF);
								buf30[8] = rtpSender.bufHeader[8];
								buf30[9] = rtpSender.bufHeader[9];
								buf30[10] = rtpSender.bufHeader[10];
								buf30[11] = rtpSender.bufHeader[11];
	
								// UDP payload: last 10ms
								System.arraycopy(stack.buf[idxprev], stack.offsetData[idxprev] + 160, buf30, 12, 80);

								// 1st 10ms
								System.arraycopy(buf, stack.offsetData[idx], buf30, 92, 80);
								
								// sending contiguous 20ms
								packet.setData(buf30, 0, 172);
								packet.setAddress(rtpSender.apTarget.inetaddr);
								packet.setPort(rtpSender.apTarget.port);
								rtpSender.socket.send(packet);
	
								
								// sending 3rd packet
								
								// sequence number
								rtpSender.cntPacket++;
								
								if (rtpSender.bufHeader[3] == (byte) 0xFF) {
									rtpSender.bufHeader[3] = (byte) 0x00;
									rtpSender.bufHeader[2]++;
								}
								else {
									rtpSender.bufHeader[3]++;
								}
								buf30[2] = rtpSender.bufHeader[2];
								buf30[3] = rtpSender.bufHeader[3];
								
								// session
								rtpSender.timestamp = ts - timestampOffset + 80;
								buf30[4] = (byte) ((rtpSender.timestamp & 0xFF000000) >> 24);
								buf30[5] = (byte) ((rtpSender.timestamp & 0x00FF0000) >> 16);
								buf30[6] = (byte) ((rtpSender.timestamp & 0x0000FF00) >> 8);
								buf30[7] = (byte)  (rtpSender.timestamp & 0x000000FF);

								// UDP payload
								System.arraycopy(buf, stack.offsetData[idx] + 80, buf30, 12, 160);
								
								// sending 3rd packet
								packet.setData(buf30, 0, 172);
								packet.setAddress(rtpSender.apTarget.inetaddr);
								packet.setPort(rtpSender.apTarget.port);
								rtpSender.socket.send(packet);
							}
						}
						else {  // other than 30ms : sample 10ms, 20ms and so on
							
							// sequence number
							rtpSender.cntPacket++;
							
							if (rtpSender.bufHeader[3] == (byte) 0xFF) {
								rtpSender.bufHeader[3] = (byte) 0x00;
								rtpSender.bufHeader[2]++;
							}
							else {
								rtpSender.bufHeader[3]++;
							}
							buf[2] = rtpSender.bufHeader[2];
							buf[3] = rtpSender.bufHeader[3];
							
							// session
							if (timestampOffset == 0) {
								// initial packet (activate marker bit)
								timestampOffset = ts - rtpSender.timestamp - rtpSender.sizePayload;
								buf[1] |= (byte) 0x80;
							}
							rtpSender.timestamp = ts - timestampOffset;
							buf[4] = (byte) ((rtpSender.timestamp & 0xFF000000) >> 24);
							buf[5] = (byte) ((rtpSender.timestamp & 0x00FF0000) >> 16);
							buf[6] = (byte) ((rtpSender.timestamp & 0x0000FF00) >> 8);
							buf[7] = (byte)  (rtpSender.timestamp & 0x000000FF);
							buf[8] = rtpSender.bufHeader[8];
							buf[9] = rtpSender.bufHeader[9];
							buf[10] = rtpSender.bufHeader[10];
							buf[11] = rtpSender.bufHeader[11];

							// UDP payload
							packet.setAddress(rtpSender.apTarget.inetaddr);
							packet.setPort(rtpSender.apTarget.port);
							rtpSender.socket.send(packet);
						}
					}
					
					// Only consecutive errors count toward maxcounter, because every processed
					// packet resets the count.
					cntcounter = 0;
				}
			}
			catch (SocketTimeoutException ex) {
				// Each empty wait takes timeoutSocket off the timer; with defaults, 600 in a row
				// send message 2000. A setting of 0 turns this off.
				if (timeoutSessionInitial != 0) {
					timeoutSessionTimer -= timeoutSocket;
					if (timeoutSessionTimer <= 0) {
						timeoutSessionTimer = timeoutSessionInitial;
						
						// session timeout
						sendMessage(2000L);
					}
				}
			}
			catch (Throwable ex) {
				// A sender with no socket stops relaying, but receiving goes on.
				if (rtpSender != null && rtpSender.socket == null) {
					rtpSender = null;
				}
			    try {
					// The loop only resumes while this socket is open and fewer than 255 errors in
					// a row have occurred; otherwise it breaks and closes.
					if (socket != null && !socket.isClosed()) {
						cntcounter++;
						if (loglevel.Require(8)) {
							StringBuffer  sbuf = new StringBuffer();
							sbuf.append("RTP receiver: packet.").append(cntPacket).append(": ERROR: tid=").append(tid).append("\n");
							sbuf.append(Logging.getExceptionMessage(ex));
							log.println(sbuf.toString(), loglevel, 8);
						}
						if (cntcounter < maxcounter) {
							continue;
						}
					}
				}
				catch (Throwable exi) {}
				break;
			}
		}
		
		// finally closing
		close();
	}
	

	/**
	 * Returns the offset position of payload data top place on reading stack.
	 *
	 * @return position index ( 0 ... )
	 */
	public int getCurrentPayloadOffset() {
		// valid is not checked, so this reads whatever slot stack.out points at.
		return stack.offsetData[stack.out];
	}
	
	/**
	 * Returns the size of payload data just inside on reading stack.
	 *
	 * @return payload data size
	 */
	public int getCurrentPayloadSize() {
		return stack.sizeData[stack.out];
	}

	/**
	 * Gets payload from stack.
	 * 
	 * @param data buffer to set payload data
	 * @return payload length of RTP packet
	 */
	public int getStack(byte[] data) {
		
		// -1 means the slot at stack.out holds no packet. Extra bytes beyond data.length are
		// dropped, and the slot is still released.
		if (!stack.valid[stack.out]) {
			return -1;
		}
		
		int size = ( data.length < stack.sizeData[stack.out] ? data.length : stack.sizeData[stack.out]);
		System.arraycopy(stack.buf[stack.out], stack.offsetData[stack.out], data, 0, size);
		stack.valid[stack.out] = false;
		stack.out++;
		if (stack.out == stack.sizeStack) {
			stack.out = 0;
		}
		
		return size;	
	}
	
	/**
	 * Gets payload from stack. With the argument you can specify where is the entry and how much length is.
	 * 
	 * @param buf byte array buffer.
	 * @param offset position index of output offset
	 * @param length output length
	 * @return output length of RTP packet
	 */
	public int getStack(byte[] buf, int offset, int length) {
		
		if (!stack.valid[stack.out]) {
			return -1;
		}
		
		int size;
		// size is the smallest of buf.length, length and the stored size; with 512, 160 and 240 it
		// is 160.
		if (buf.length < stack.sizeData[stack.out] &&
			buf.length < length) {
			size = buf.length;
		}
		else {
			if (length < stack.sizeData[stack.out]) {
				size = length;
			}
			else {
				size = stack.sizeData[stack.out];
			}
		}
		System.arraycopy(stack.buf[stack.out], stack.offsetData[stack.out], buf, offset, size);
		stack.valid[stack.out] = false;
		stack.out++;
		if (stack.out == stack.sizeStack) {
			stack.out = 0;
		}
		
		return size;
	}
	
	
	/**
	 * Sets a RTPsender object for relaying RTP packet.
	 * 
	 * @param rtpSender RTPsender object
	 */
	public void setPassThru(RTPsender rtpSender) {
		// Resetting these makes the next relayed packet set a new offset with the marker bit and
		// start a new 30 ms pair. Passing null stops relaying.
		this.rtpSender = rtpSender;
		this.timestampOffset = 0;
		this.idx30 = 0;
	}
	
	/**
	 * Turn off mute mode.
	 */
	public void muteOff() {
		timeoutSessionTimer = timeoutSessionInitial;
		super.muteOff();
	}

}
