/*
 * Receives RTP datagrams on a UDP socket into a ring of packet buffers (RTPstack) that callers
 * drain through getStack, and posts telephone-event digits and session timeouts as messages. init
 * must run first: it opens a socket or shares the given sender's, sets the timeouts and an
 * optional capture file. runImple then loops until stopped and ends by calling close. After
 * setPassThru installs a sender, each received packet is also relayed to that sender's target,
 * with the sequence number, timestamp and SSRC rewritten from the sender's header state.
 */
package com.galvetix.net.sip.ua;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.rtp.RTPpacket;
import com.galvetix.net.rtp.payload.PayloadTypes;
import com.galvetix.net.rtp.payload.PtTelephoneEvent;
import com.galvetix.net.rtp.payload.TelephoneEvent;

import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;

public class RTPreceiver extends RTPuaPacketEx implements RTPreceiverBase
{
	/**
	 * Pass-through sender installed by setPassThru; null turns relaying off, and close clears it.
	 */
	protected RTPsender rtpSender = null;
	/**
	 * Amount subtracted from incoming timestamps when relaying; zero means it is recomputed from
	 * the next relayed packet.
	 */
	protected int timestampOffset = 0;

	/**
	 * Alternates 0/1 across successive 240-byte PCMU packets; buf30 holds a 12-byte header plus
	 * 160 payload bytes.
	 */
	protected int idx30 = 0;
	protected byte[] buf30 = null;



	public void init(Envrnmt env, Logging log, RTPsenderBase sender) throws Exception
	{
		this.env = env;
		this.log = log;

		DatagramSocket socket = null;
		// Sharing the sender's socket makes the receive port and the send port the same.
		if (sender != null) socket = ((RTPsender)sender).socket;

		loglevel = new LogLevel(env.getInt("net.rtp.loglevel.console", 0),
				env.getInt("net.rtp.loglevel.file", 8));

		if (socket == null)
			openSocket(env.getInt("net.rtp.port.min", RTPpacket.RTP_PORT_MIN),
					env.getInt("net.rtp.port.max", RTPpacket.RTP_PORT_MAX),
					2);
		else
			openSocket(socket);

		if (loglevel.Require(1))
		{
			StringBuilder sb = new StringBuilder();
			sb.append("RTP receiver: start: tid=");
			sb.append(tid);
			sb.append(" port=");
			sb.append(getLocalPort());
			sb.append('\n');
			log.println(sb.toString(), loglevel, 1);
		}

		timeoutSessionInitial = env.getLong("net.rtp.session.timeout", TIME_OUT_SESSION_DEFAULT);
		timeoutSessionTimer = timeoutSessionInitial;
		timeoutSocket = env.getInt("net.rtp.timeout", 1000);
		// Bounding receive() with this timeout lets runImple count down the session timeout while
		// no packets arrive.
		this.socket.setSoTimeout((int)timeoutSocket);

		String fileStack = env.getFilePath("path.work", "file.capture");
		if (fileStack != null && fileStack.length() > 0)
		{
			// The capture file name is the configured path plus the current milliseconds, the tid
			// and ".raw".
			fileStack += Long.toString(System.currentTimeMillis()) + tid + ".raw";
			setCaptureStream(new FileOutputStream(fileStack));
		}
	}


	public void close()
	{
		rtpSender = null;

		try
		{
			if (loglevel.Require(1))
			{
				StringBuilder sb = new StringBuilder();
				sb.append("RTP receiver: close: tid=");
				sb.append(tid);
				sb.append('\n');
				sb.append("    total=");
				sb.append(cntPacket);
				sb.append(" packet/sec=");
				sb.append(getPacketPerSec());
				sb.append('\n');
				log.println(sb.toString(), loglevel, 1);
			}
		}
		catch (Throwable e)
		{
		}

		super.close();
	}

	public void runImple()
	{
		buf30 = new byte[172];
		stack = new RTPstack(env.getInt("net.rtp.stack", STACK_SIZE), env.getInt("net.rtp.size", RTPpacket.PACKET_SIZE_AUDIO));
		// An unset payload type defaults to 0.
		if (payloadType == -1) payloadType = 0;

		int cnt = 0;
		int idxIn;
		int timestamp = 0;
		int timestampEncliped = 0;
		boolean isMarker = false;

		DatagramPacket dp = new DatagramPacket(stack.buf[stack.in], stack.sizePacket);
		byte[] buf;
		PtTelephoneEvent pte = null;
		TelephoneEvent te = null;
		Enumeration enu = null;

		while (isRunning())
		{
			try
			{
				while (isRunning())
				{
					// While muted, the socket is not read, so no packets are stored, relayed or
					// counted.
					if (bMute)
					{
						sleep(10);
						continue;
					}

					idxIn = stack.in;
					buf = stack.buf[idxIn];
					dp.setData(buf);

					socket.receive(dp);

					cntPacket++;
					timeoutSessionTimer = timeoutSessionInitial;

					// fixed RTP header plus 4 bytes per CSRC
					stack.offsetData[idxIn] = 12 + ((((int)buf[0]) & 0x0f) << 2);
					stack.sizeData[idxIn] = dp.getLength() - stack.offsetData[idxIn];
					// A datagram shorter than its header is skipped without incrementIn, so the
					// same slot is reused.
					if (stack.sizeData[idxIn] < 0) continue;

					capture(buf, stack.offsetData[idxIn], stack.sizeData[idxIn]);

					if ((0x80&buf[1]) != 0) isMarker = true;

					int pt = ((int)buf[1]) & 0x7f;
					// Big-endian 32-bit timestamp from header bytes 4-7.
					timestamp = ((0xff&buf[4])<<24 | (0xff&buf[5])<<16 | (0xff&buf[6])<<8 | 0xff&buf[7]);

					if (pt == payloadType)
					{
						// When the ring is nearly full, the oldest packet is dropped so the newest
						// is still stored.
						if (stack.isAlmostFull()) stack.incrementOut();
						stack.incrementIn();
					}
					else if (pt == PayloadTypes.PT_TELEPHONE_EVENT && timestampEncliped != timestamp && stack.sizeData[idxIn] >= 4)
					{
						// A telephone event is reported once: a payload whose byte 1 has 0x80
						// clear arms isMarker, and a later packet with 0x80 set posts its digits
						// and records its timestamp, so repeats carrying that timestamp are
						// ignored.
						if (!isMarker)
						{
							if ((buf[stack.offsetData[idxIn] + 1]&0x80) == 0) isMarker = true;
						}
						else
						{
							if ((buf[stack.offsetData[idxIn] + 1]&0x80) != 0)
							{
								isMarker = false;
								timestampEncliped = timestamp;

								pte = new PtTelephoneEvent(buf, stack.offsetData[idxIn], stack.sizeData[idxIn]);
								enu = pte.elements();

								while (enu.hasMoreElements())
								{
									te = (TelephoneEvent)enu.nextElement();
									if (te.dtmf != null)
									{
										sendMessage(MSG_TEL_EVENT, te.dtmf);
									}
								}
							}
						}
					}

					// Relaying needs a sender with a known target that is not sending its own
					// media; otherwise the packet is only stored.
					if (rtpSender == null || rtpSender.apTarget == null || rtpSender.bSending)
					{
						cnt = 0;
						continue;
					}

					// 30 ms PCMU packets are forwarded as 20 ms packets
					if (pt == 0 && stack.sizeData[idxIn] == 240)
					{
						// On the first packet of a pair, its first 160 bytes go out now and its
						// last 80 stay in its stack slot for the second packet to use.
						if (idx30 == 0)
						{
							idx30 = 1;

							rtpSender.cntPacket++;
							// The 16-bit sequence number in bytes 2-3 is incremented, carrying
							// into byte 2 when the low byte wraps from 0xff.
							if (rtpSender.bufHeader[3] == -1)
							{
								rtpSender.bufHeader[3] = 0;
								rtpSender.bufHeader[2]++;
							}
							else
							{
								rtpSender.bufHeader[3]++;
							}

							buf[2] = rtpSender.bufHeader[2];
							buf[3] = rtpSender.bufHeader[3];

							if (timestampOffset == 0)
							{
								// The offset places the first relayed timestamp one payload after
								// the sender's last one; the marker bit is set on that packet
								// only.
								timestampOffset = timestamp - rtpSender.timestamp - rtpSender.sizePayload;
								buf[1] |= 0x80;
							}

							rtpSender.timestamp = timestamp - timestampOffset;

							buf[4] = (byte)((0xff000000&rtpSender.timestamp)>>24);
							buf[5] = (byte)((0xff0000&rtpSender.timestamp)>>16);
							buf[6] = (byte)((0xff00&rtpSender.timestamp)>>8);
							buf[7] = (byte)(0xff&rtpSender.timestamp);

							// SSRC bytes are copied from the sender, so relayed packets appear to
							// come from it.
							buf[8] = rtpSender.bufHeader[8];
							buf[9] = rtpSender.bufHeader[9];
							buf[10] = rtpSender.bufHeader[10];
							buf[11] = rtpSender.bufHeader[11];

							// Trims the datagram to the header plus 160 payload bytes.
							dp.setLength(stack.offsetData[idxIn] + 160);
							dp.setAddress(rtpSender.apTarget.getInetAddr());
							dp.setPort(rtpSender.apTarget.port);

							rtpSender.socket.send(dp);
						}
						else
						{
							// The second packet yields two datagrams. The first joins the previous
							// packet's last 80 bytes with this packet's first 80. The second
							// carries this packet's last 160. For incoming timestamps T and T+240,
							// the three datagrams get T, T+160 and T+320, each minus the offset.
							idx30 = 0;

							// buf30 has no header of its own, so bytes 0-1 come from the sender's
							// header.
							buf30[0] = rtpSender.bufHeader[0];
							buf30[1] = rtpSender.bufHeader[1];
							rtpSender.cntPacket++;

							// The previous packet sits in the slot before idxIn, wrapping to the
							// last slot.
							int idxIn30 = idxIn - 1;
							if (idxIn30 < 0) idxIn30 = stack.sizeStack -1;

							if (rtpSender.bufHeader[3] == -1)
							{
								rtpSender.bufHeader[3] = 0;
								rtpSender.bufHeader[2]++;
							}
							else
							{
								rtpSender.bufHeader[3]++;
							}

							buf30[2] = rtpSender.bufHeader[2];
							buf30[3] = rtpSender.bufHeader[3];

							if (timestampOffset == 0)
							{
								timestampOffset = timestamp - rtpSender.timestamp - rtpSender.sizePayload;
								buf30[1] |= 0x80;
							}

							rtpSender.timestamp = timestamp - timestampOffset - 80;

							buf30[4] = (byte)((0xff000000&rtpSender.timestamp)>>24);
							buf30[5] = (byte)((0xff0000&rtpSender.timestamp)>>16);
							buf30[6] = (byte)((0xff00&rtpSender.timestamp)>>8);
							buf30[7] = (byte)(0xff&rtpSender.timestamp);

							buf30[8] = rtpSender.bufHeader[8];
							buf30[9] = rtpSender.bufHeader[9];
							buf30[10] = rtpSender.bufHeader[10];
							buf30[11] = rtpSender.bufHeader[11];

							System.arraycopy(stack.buf[idxIn30], stack.offsetData[idxIn30] + 160, buf30, 12, 80);
							System.arraycopy(buf, stack.offsetData[idxIn], buf30, 92, 80);
							// The datagram now points at buf30; the next receive restores the
							// stack buffer through setData.
							dp.setData(buf30, 0, 172);

							dp.setAddress(rtpSender.apTarget.getInetAddr());
							dp.setPort(rtpSender.apTarget.port);

							rtpSender.socket.send(dp);
							rtpSender.cntPacket++;

							if (rtpSender.bufHeader[3] == -1)
							{
								rtpSender.bufHeader[3] = 0;
								rtpSender.bufHeader[2]++;
							}
							else
							{
								rtpSender.bufHeader[3]++;
							}

							buf30[2] = rtpSender.bufHeader[2];
							buf30[3] = rtpSender.bufHeader[3];

							rtpSender.timestamp = timestamp - timestampOffset + 80;

							buf30[4] = (byte)((0xff000000&rtpSender.timestamp)>>24);
							buf30[5] = (byte)((0xff0000&rtpSender.timestamp)>>16);
							buf30[6] = (byte)((0xff00&rtpSender.timestamp)>>8);
							buf30[7] = (byte)(0xff&rtpSender.timestamp);

							System.arraycopy(buf, stack.offsetData[idxIn] + 80, buf30, 12, 160);
							dp.setData(buf30, 0, 172);

							dp.setAddress(rtpSender.apTarget.getInetAddr());
							dp.setPort(rtpSender.apTarget.port);

							rtpSender.socket.send(dp);
						}
					}
					else
					{
						rtpSender.cntPacket++;
						if (rtpSender.bufHeader[3] == -1)
						{
							rtpSender.bufHeader[3] = 0;
							rtpSender.bufHeader[2]++;
						}
						else
						{
							rtpSender.bufHeader[3]++;
						}

						buf[2] = rtpSender.bufHeader[2];
						buf[3] = rtpSender.bufHeader[3];

						if (timestampOffset == 0)
						{
							timestampOffset = timestamp - rtpSender.timestamp - rtpSender.sizePayload;
							buf[1] |= 0x80;
						}

						rtpSender.timestamp = timestamp - timestampOffset;

						buf[4] = (byte)((0xff000000&rtpSender.timestamp)>>24);
						buf[5] = (byte)((0xff0000&rtpSender.timestamp)>>16);
						buf[6] = (byte)((0xff00&rtpSender.timestamp)>>8);
						buf[7] = (byte)(0xff&rtpSender.timestamp);

						buf[8] = rtpSender.bufHeader[8];
						buf[9] = rtpSender.bufHeader[9];
						buf[10] = rtpSender.bufHeader[10];
						buf[11] = rtpSender.bufHeader[11];

						dp.setAddress(rtpSender.apTarget.getInetAddr());
						dp.setPort(rtpSender.apTarget.port);
						rtpSender.socket.send(dp);
					}
					cnt = 0;
				}
			}
			catch (SocketTimeoutException e)
			{
				// Zero disables the session timeout. Otherwise, with an initial value of 30000 and
				// a socket timeout of 1000, the message is sent after 30 timeouts in a row,
				// because every received packet resets the timer.
				if (timeoutSessionInitial != 0)
				{
					timeoutSessionTimer -= timeoutSocket;
					if (timeoutSessionTimer<=0)
					{
						timeoutSessionTimer = timeoutSessionInitial;
						sendMessage(MSG_TIMEOUT_SESSION);
					}
				}
				continue;
			}
			catch (Throwable e)
			{
				// A sender whose socket is gone is dropped, which stops relaying.
				if (rtpSender != null && rtpSender.socket == null) rtpSender = null;

				try
				{
					if (socket!= null && !socket.isClosed())
					{
						// cnt counts errors in a row and is reset after each handled packet; at
						// 255 errors, or if the socket is closed, the loop ends.
						cnt++;
						if (loglevel.Require(8))
						{
							StringBuilder sb = new StringBuilder();
							sb.append("RTP receiver: packet." + cntPacket + ": ERROR: tid=" + tid + "\n");
							sb.append(Logging.getExceptionMessage(e));
							log.println(sb.toString(), loglevel, 8);
						}
						if (cnt < 0xff) continue;
					}
				}
				catch (Throwable ee)
				{
				}
			}
			// Reached when the inner loop stops normally or errors stop being retried, so close
			// runs once.
			break;
		}

		close();
	}


	/**
	 * Describes the packet at the read position, which is the next one getStack returns.
	 */
	public int getCurrentPayloadOffset()
	{
		return stack.offsetData[stack.out];
	}

	public int getCurrentPayloadSize()
	{
		return stack.sizeData[stack.out];
	}


	/**
	 * Returns -1 if empty. Otherwise copies the oldest payload, cut to buf.length, and advances
	 * the read position, so a cut remainder is lost.
	 */
	public int getStack(byte[] buf)
	{
		if (stack.isEmpty()) return -1;
		int size;
		if (buf.length < stack.sizeData[stack.out]) size = buf.length;
		else size = stack.sizeData[stack.out];

		System.arraycopy(stack.buf[stack.out], stack.offsetData[stack.out], buf, 0, size);
		stack.incrementOut();

		return size;
	}


	/**
	 * Copies sizeBuf or the stored size, whichever is smaller, or buf.length when that is below
	 * both, into buf at offsetBuf. Returns -1 when empty.
	 */
	public int getStack(byte[] buf, int offsetBuf, int sizeBuf)
	{
		if (stack.isEmpty()) return -1;
		int size;
		if (buf.length < stack.sizeData[stack.out] && buf.length < sizeBuf) size = buf.length;
		else
			if (sizeBuf < stack.sizeData[stack.out]) size = sizeBuf;
			else size = stack.sizeData[stack.out];

		System.arraycopy(stack.buf[stack.out], stack.offsetData[stack.out], buf, offsetBuf, size);
		stack.incrementOut();

		return size;
	}


	/**
	 * Resetting the offset and the pairing phase makes the next relayed packet realign timestamps
	 * to this sender.
	 */
	public void setPassThru(RTPsender sender)
	{
		rtpSender = sender;

		timestampOffset = 0;
		idx30 = 0;
	}



	public void muteOff()
	{
		// Unmuting restarts the session countdown, so time spent muted does not count toward a
		// timeout.
		timeoutSessionTimer = timeoutSessionInitial;
		super.muteOff();
	}


	public void setTimeoutSessionTimer(long timer)
	{
		timeoutSessionTimer = timer;
	}

	public long getTimeoutSessionInitial()
	{
		return timeoutSessionInitial;
	}

	public boolean getMute()
	{
		return bMute;
	}
}
