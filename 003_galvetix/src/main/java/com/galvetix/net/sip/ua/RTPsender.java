/*
 * Sends one RTP stream over UDP. Callers queue audio payloads with putStack, and runImple stamps
 * each queued slot with the next sequence number and timestamp, then sends it on a packettime
 * schedule. init must run first, because it opens the socket and builds the 12-byte header
 * template bufHeader. runImple then waits for apTarget, pre-fills every slot's fixed header bytes
 * and loops until stopped. On an empty queue it can send occasional silent packets, and
 * sendDtmfRfc2833 sends telephone-event packets that share the sequence and timestamp counters
 * under bufHeader's lock.
 */
package com.galvetix.net.sip.ua;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.rtp.RTPpacket;
import com.galvetix.net.rtp.payload.PayloadTypes;
import com.galvetix.telephony.Dtmf;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class RTPsender extends RTPuaPacketEx
{
	// TODO RTPsender : 消音の送信タイミング
	public static final int TIME_PERIOD_PRESEND = 0;

	/**
	 * Timestamp seen at the last idle check, and the number of consecutive idle checks since it
	 * last changed; runImple uses both to pace silent packets.
	 */
	protected int timestampForSilent = 0;
	protected int cntForSentSilent = 0;

	/**
	 * Set true when an audio slot is taken from the queue; set false only on the idle branch while
	 * bSendSilentPacket is on.
	 */
	public boolean bSending = false;
	/**
	 * 12-byte header template: bytes 2-3 hold the running sequence counter, and the array object
	 * is the lock for every sequence and timestamp update.
	 */
	public byte[] bufHeader = null;
	/**
	 * Running 32-bit timestamp, seeded from bytes 4-7 of bufHeader in init and advanced by
	 * sizePayload for each packet.
	 */
	public int timestamp = 0;
	public int packettime = 20; // msec.
	/**
	 * Payload bytes per packet at 8 per millisecond: 20 << 3 = 160.
	 */
	public int sizePayload = packettime << 3;

	/**
	 * 無音パケットのpayloadデータとして埋められる値．<br />
	 * payloadTypeが0の場合は0xFF，8の場合は0x55となる．
	 */
	public byte byteSilence = (byte)0xFF;

	/**
	 * 16-byte telephone-event packet (12 header bytes, then code, volume with end flag, and a
	 * 16-bit duration) and its datagram, both built in runImple and reused by sendDtmfRfc2833.
	 */
	protected byte[] bufTelEvent = null;
	protected DatagramPacket rtppacketTelEvent = null;

	/**
	 * 音声の送信を行っていない時に，無音パケットを送信するか否か<br />
	 * &nbsp;デフォルトはTrue(=送信する)．
	 */
	public boolean bSendSilentPacket = true;

	public RTPsender() { }

	/**
	 * Must run before runImple and sendDtmfRfc2833, which both use socket and bufHeader; with no
	 * socket given it opens one in the configured port range, otherwise the given socket is reused
	 * as is.
	 */
	public void init (Envrnmt env0, Logging log0, DatagramSocket socket0) throws Exception
	{
		env = env0;
		log = log0;
		loglevel = new LogLevel (
			  env.getInt ("net.rtp.loglevel.console", 0)
			, env.getInt ("net.rtp.loglevel.file", 8)
			);

		if (socket0 == null)
		{
			openSocket(env.getInt ("net.rtp.port.min", 10000),env.getInt ("net.rtp.port.max", 10999),2);
		} else
		{
			// for duplex
			openSocket (socket0);
		}

		if (loglevel.Require (1) == true)
		{
			StringBuffer sb = new StringBuffer();
			sb.append ("RTP sender: start: tid=");
			sb.append (tid);
			sb.append (" port=");
			sb.append (getLocalPort());
			sb.append ('\n');
			log.println (sb.toString(),loglevel,1);
		}

		try
		{
			// net.rtp.tos is read as hex with default 16; if reading or applying it throws, 16 is
			// applied instead.
			socket.setTrafficClass (env.getHex ("net.rtp.tos", 16));
		} catch (Exception ex)
		{
			// fall back to the default traffic class
			socket.setTrafficClass (16);
		}

		bufHeader = new byte[12];
		RTPpacket.composeHeaders (bufHeader,0);

		// Reassembles bytes 4-7 big-endian so counting continues from what composeHeaders wrote;
		// the masks undo sign extension, since byte 0x9A would otherwise widen to 0xFFFFFF9A.
		timestamp
			=((((int)bufHeader[4])<<24) & 0xFF000000)
			|((((int)bufHeader[5])<<16) & 0x00FF0000)
			|((((int)bufHeader[6])<< 8) & 0x0000FF00)
			|( ((int)bufHeader[7])      & 0x000000FF)
			;

		setResponsePort(true);
	}

	public void close ()
	{
		// Logging failures are swallowed so that super.close always runs.
		try
		{
			if (loglevel.Require (1) == true)
			{
				StringBuffer sb = new StringBuffer();
				sb.append ("RTP sender: close: tid=");
				sb.append (tid);
				sb.append ("\n");
				sb.append ("    total=");
				sb.append (cntPacket);
				sb.append (" packet/sec=");
				sb.append (getPacketPerSec());
				sb.append ("\n");
				log.println (sb.toString(),loglevel,1);
			}
		} catch (Throwable tex)
		{
			// logging is not available
		}

		super.close();
	}

	public void runImple ()
	{
		// Each slot is 12 header bytes plus sizePayload (172 bytes at 20 ms), so setPacketTime
		// must be called before this line.
		stack = new RTPstack (env.getInt("net.rtp.stack",500), 12+sizePayload);

		// Polls every 30 ms until a target address is set or the thread no longer exists.
		while ((isExistence() == true) && (apTarget == null))
		{
			try { sleep (30); } catch (Exception ex) {} //check interval
		}

		if (isRunning() == false)
		{
			// started and stopped, immediately
			close();
			return;
		}

		bufTelEvent = new byte[16];

		// procedure of setting RTP header and RTP telephone event

		// copy the first header byte
		bufTelEvent[0] = bufHeader[0];

		// telephon event payload type
		bufTelEvent[1] = (byte)PayloadTypes.PT_TELEPHONE_EVENT;

		// set an identifier as this session
		bufTelEvent[8] = bufHeader[8];
		bufTelEvent[9] = bufHeader[9];
		bufTelEvent[10] = bufHeader[10];
		bufTelEvent[11] = bufHeader[11];

		// set parameter for sending
		rtppacketTelEvent = new DatagramPacket (bufTelEvent,16);
		rtppacketTelEvent.setAddress (apTarget.inetaddr);
		rtppacketTelEvent.setPort (apTarget.port);

		// An unset payload type (-1) becomes 0; byteSilence is chosen for types 0 and 8 only.
		if (payloadType == -1)
		{
			payloadType = 0;
		}

		if (payloadType == 0)
		{
			byteSilence = (byte)0xFF;
		} else
		if (payloadType == 8)
		{
			byteSilence = (byte)0x55;
		}

		// bAllocated stays false while each slot's fixed bytes (first byte, payload type, bytes
		// 8-11) are copied from the template; bytes 2-7 are written per packet at send time.
		stack.bAllocated = false;
		for (int i=0; i<stack.sizeStack; i++)
		{
			stack.buf[i][0] = bufHeader[0];
			stack.buf[i][1] = (byte)payloadType;
			stack.buf[i][8] = bufHeader[8];
			stack.buf[i][9] = bufHeader[9];
			stack.buf[i][10] = bufHeader[10];
			stack.buf[i][11] = bufHeader[11];
		}
		stack.in = 0;
		stack.out = 0;
		stack.bAllocated = true;

		// One reusable silent packet with the same fixed header, its payload filled by
		// composeSilence.
		byte bufPacketForSilent[] = new byte [stack.sizePacket];
		bufPacketForSilent[0] = bufHeader[0];
		bufPacketForSilent[1] = (byte)payloadType;
		bufPacketForSilent[8] = bufHeader[8];
		bufPacketForSilent[9] = bufHeader[9];
		bufPacketForSilent[10] = bufHeader[10];
		bufPacketForSilent[11] = bufHeader[11];

		RTPpacket.composeSilence (payloadType,bufPacketForSilent,12,sizePayload);
		DatagramPacket packet = new DatagramPacket (bufPacketForSilent,stack.sizePacket);
		packet.setAddress (apTarget.inetaddr);
		packet.setPort (apTarget.port);

		byte[] buf;
		long timeLatestSend = 0,timeCurrent,timeSleep,timeDiff;
		int cntDrop = 0;

		// After an exception the catch block decides, by continue or break, whether this outer
		// loop re-enters the inner one.
		while (isRunning() == true)
		{
			try
			{
			while (isRunning() == true)
			{
				// While muted the queue is not drained, so queued slots wait.
				if (bMute == true)
				{
					// muted
					sleep (10);
					continue;
				}

				if (stack.valid[stack.out] == true)
				{
					buf = stack.buf[stack.out];
					bSending = true;
					cntForSentSilent = 0;
					synchronized (bufHeader) {
					cntPacket ++;

					// Increments the 16-bit sequence in bytes 2-3 with carry, e.g. 0x12FF becomes
					// 0x1300.
					if (bufHeader[3] == (byte)0xFF)
					{
						bufHeader[3] = 0;
						bufHeader[2] ++;
					} else
					{
						bufHeader[3] ++;
					}

					timestamp += sizePayload;

					packet.setData (buf);

					// The next packet is due packettime ms after timeLatestSend. At 20 ms with a
					// due time of 1000: now 975 gives timeDiff 25 and a 25 ms sleep, now 990 gives
					// 10 and an immediate send, and in both cases timeLatestSend becomes 1020.
					timeCurrent = System.currentTimeMillis();
					timeSleep = timeLatestSend + packettime;
					timeDiff = timeSleep - timeCurrent;

					// Being more than 80 ms late resets the schedule to now; timeLatestSend starts
					// at 0, so the first queued packet always lands here.
					if (timeDiff < -80)
					{
						// sending fell far behind: skip ahead and mark the packet
						timeLatestSend = timeCurrent;

						// In this branch the timestamp jumps a further 60000, the sequence
						// advances 2 more (3 in total, same carry rule), and the marker bit 0x80
						// of byte 1 is set.
						timestamp += 60000;

						if (bufHeader[3] == (byte)0xFF)
						{
							bufHeader[3] = 1;
							bufHeader[2] ++;
						} else
						if (bufHeader[3] == (byte)0xFE)
						{
							bufHeader[3] = 0;
							bufHeader[2] ++;
						} else
						{
							bufHeader[3] += 2;
						}

						buf[1] |= 0x80;
					} else
					{
						// Waits of 17 ms or less are skipped and the packet goes out at once.
						if (timeDiff > 17)
						{
							sleep (timeDiff);
						}
						timeLatestSend += packettime;
					}

					// Copies this packet's own sequence and timestamp into the slot while still
					// holding the lock, so sendDtmfRfc2833 cannot advance the counters in between.
					buf[2] = bufHeader[2];
					buf[3] = bufHeader[3];
					buf[4] = (byte)((timestamp & 0xFF000000)>>24);
					buf[5] = (byte)((timestamp & 0x00FF0000)>>16);
					buf[6] = (byte)((timestamp & 0x0000FF00)>>8);
					buf[7] = (byte)( timestamp & 0x000000FF);
					}

					// When the flag is raised, the audio datagram is re-aimed at the current
					// apTarget before sending.
					if (bCheckResponsePort == true)
					{
						// set packet target from own
						bCheckResponsePort = false;
						packet.setAddress (apTarget.inetaddr);
						packet.setPort (apTarget.port);
					}

					socket.send (packet);

					// Clears the marker again because the slot buffer is reused for later
					// payloads.
					if ((buf[1] & 0x80) != 0) { buf[1] &= 0x7F; }

					// Frees the slot and advances out, wrapping to 0.
					stack.valid[stack.out] = false;
					stack.out ++;
					if (stack.out == stack.sizeStack)
					{
						stack.out = 0;
					}
				} else
				{
					if (bSendSilentPacket)
					{
						bSending = false;

						// Idle checks run every 200 ms. A check that finds a changed timestamp
						// only records it; the counter then reaches 7 on the eighth check, so a
						// silent packet goes out about every 1.6 s. Each one advances timestamp
						// and so restarts the cycle.
						if (timestampForSilent != timestamp)
						{
							timestampForSilent = timestamp;
							cntForSentSilent = 0;
						} else
						{
							cntForSentSilent ++;

							if (cntForSentSilent > 6)
							{
								cntForSentSilent = 0;
								timestampForSilent = timestamp;

								synchronized (bufHeader) {
								cntPacket ++;

								if (bufHeader[3] == (byte)0xFF)
								{
									bufHeader[3] = 0;
									bufHeader[2] ++;
								} else
								{
									bufHeader[3] ++;
								}

								timestamp += sizePayload;
								bufPacketForSilent[2] = bufHeader[2];
								bufPacketForSilent[3] = bufHeader[3];
								bufPacketForSilent[4] = (byte)((timestamp & 0xFF000000)>>24);
								bufPacketForSilent[5] = (byte)((timestamp & 0x00FF0000)>>16);
								bufPacketForSilent[6] = (byte)((timestamp & 0x0000FF00)>>8);
								bufPacketForSilent[7] = (byte)( timestamp & 0x000000FF);
								}

								// timeLatestSend is set to now, so the next audio packet is
								// scheduled from this send.
								packet.setData (bufPacketForSilent);

								timeLatestSend = System.currentTimeMillis();
								socket.send (packet);
							}
						}
					}

					sleep (200); // RTP_CHECK_INTERVAL
				}

				// A fully completed iteration resets the count of consecutive errors.
				cntDrop = 0;
			}

			} catch (Throwable ex)
			{
				// stop quietly once the socket has been closed
				try
				{
					if ((socket == null) || (socket.isClosed() == true)) { break; }

					if (loglevel.Require (8) == true)
					{
						StringBuffer sb = new StringBuffer();
						sb.append ("RTP sender: packet.");
						sb.append (cntPacket);
						sb.append (": ERROR: tid=");
						sb.append (tid);
						sb.append ('\n');
						sb.append (Logging.getExceptionMessage (ex));
						log.println (sb.toString(),loglevel,8);
					}

					// Up to 254 consecutive failures re-enter the loop; the 255th, or a failure
					// while logging, breaks out and the sender closes.
					cntDrop ++;
					if (cntDrop < 255) { continue; }
				} catch (Throwable tex)
				{
					// can not use log
				}
				break;
			}
		}
		close();
	}

	/**
	 * Must be called before runImple builds the stack; sizePayload becomes t*8, e.g. 30 gives 240
	 * bytes.
	 */
	public void setPacketTime (int t)
	{
		packettime = t;
		sizePayload = packettime << 3;
	}

	public int getPayloadSize ()
	{
		return sizePayload;
	}

	/**
	 * Copies the payload to offset 12 of the slot at in, marks it valid and advances in with
	 * wrap-around; runImple sends every slot at its full stack.sizePacket length whatever length
	 * was copied.
	 */
	public void putStack (byte[] buf)
	{
		System.arraycopy (buf,0,stack.buf[stack.in],12,buf.length);
		stack.valid[stack.in] = true;
		stack.in ++;
		if (stack.in == stack.sizeStack) { stack.in = 0; }
	}

	/**
	 * Same as the single-array form, copying sizeData bytes from offset.
	 */
	public void putStack (byte[] buf,int offset, int sizeData)
	{
		System.arraycopy (buf,offset,stack.buf[stack.in],12,sizeData);
		stack.valid[stack.in] = true;
		stack.in ++;
		if (stack.in == stack.sizeStack) { stack.in = 0; }
	}

	public void sendDtmfInBand(Dtmf dtmf) {
		// TODO modify the algorithm of Dtmf
	}

	/**
	 * Requires runImple to have built bufTelEvent. One timestamp covers the whole event and all
	 * six packets carry it, while each packet gets its own sequence number; with the 20 ms sleeps
	 * the call blocks about 120 ms.
	 */
	public void sendDtmfRfc2833(Dtmf dtmf) throws Exception{
		// Sets the marker bit, for the first packet of the event only.
		bufTelEvent[1] = (byte)(bufTelEvent[1] | (byte)0x80);

		synchronized (bufHeader) {
		timestamp += sizePayload;

		bufTelEvent[4] = (byte)((timestamp & 0xFF000000)>>24);
		bufTelEvent[5] = (byte)((timestamp & 0x00FF0000)>>16);
		bufTelEvent[6] = (byte)((timestamp & 0x0000FF00)>>8);
		bufTelEvent[7] = (byte)( timestamp & 0x000000FF);
		}

		bufTelEvent[12] = (byte)dtmf.code;
		bufTelEvent[13] = (byte)dtmf.volume;

		// Duration field is dtmf.duration × 8 in 16 bits, e.g. 100 gives 800 (0x0320).
		int duration = (dtmf.duration << 3);
		bufTelEvent[14] = (byte)((duration & 0x0000FF00)>>8);
		bufTelEvent[15] = (byte)(duration & 0x000000FF);

		// send telephone event packet 6 times

		for (int i=0; i<6; i++)
		{
			synchronized (bufHeader) {
			cntPacket ++;

			if (bufHeader[3] == (byte)0xFF)
			{
				bufHeader[3] = 0;
				bufHeader[2] ++;
			} else
			{
				bufHeader[3] ++;
			}

			bufTelEvent[2] = bufHeader[2];
			bufTelEvent[3] = bufHeader[3];
			}

			// set end bit from the 4th packet on
			if (i == 3)
				bufTelEvent[13] = (byte)(bufTelEvent[13] | 0x80);

			socket.send (rtppacketTelEvent);

			// remove marker bit after the 1st packet
			if (i==0)
				bufTelEvent[1] = (byte)PayloadTypes.PT_TELEPHONE_EVENT;

			// 1 packet / 20ms
			sleep (20);
		}
	}
}
