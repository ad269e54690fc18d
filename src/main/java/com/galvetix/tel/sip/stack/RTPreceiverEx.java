/*
 * Receives RTP datagrams into the slots of a ring buffer, parses each header, and moves the ring
 * on only for packets of the negotiated payload type. Telephone-event packets become DTMF digits
 * posted as message 2001, each packet is then handed to the attached AudioExchanger, and when a
 * sender has a target and its bSending flag is clear the packet is relayed with sequence number,
 * timestamp and SSRC rewritten, with 240-byte PCMU payloads split into 160-byte ones. Socket
 * timeouts count down a session timer that posts message 2000; other failures end the loop after
 * 255 in a row, or at once if the socket is closed.
 */
package com.galvetix.tel.sip.stack;

import com.galvetix.common.Logging;
import com.galvetix.net.rtp.payload.PayloadTypes;
import com.galvetix.net.rtp.payload.PtTelephoneEvent;
import com.galvetix.net.rtp.payload.TelephoneEvent;
import com.galvetix.net.sip.ua.RTPreceiver;
import com.galvetix.net.sip.ua.RTPstack;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;

public class RTPreceiverEx extends RTPreceiver {
	public final SIPhandlerEx sh;
	
	public RTPreceiverEx(SIPhandlerEx sh) {
		this.sh = sh;
	}
	
	/**
	 * Read into a local once per packet by runImple; while null, no hand-off happens.
	 */
	protected AudioExchanger aex;
	
	public void setExchanger(AudioExchanger aex) {
		this.aex = aex;
	}

	/**
	 * Timestamp and slot index of the packet in progress, kept on the object that is passed to the
	 * exchanger.
	 */
	public int timestamp;
	public int idxTmp;
	public DatagramPacket rtppacket;
	public PCMBuffer pcmBuf;
	
	/**
	 * Creates the buffer only on the first call, so later calls keep the existing one.
	 */
	public void initPCMBuffer() {
		if (pcmBuf == null) {
			pcmBuf = new PCMBuffer();
		}
	}
	
	public void runImple() {
		stack = new RTPstack( 
			env.getInt( "net.rtp.stack", 500 ),
			env.getInt( "net.rtp.size", 252 ) );
		int nError = 0;
		// fall back to payload type 0 when none was set
		if( payloadType == -1 ) payloadType = 0;
		// Bound to the current input slot here, and bound again before every receive.
		rtppacket = new DatagramPacket( stack.buf[ stack.in ], stack.sizePacket );
		// Armed by an RTP marker bit or by an event packet that has not ended; cleared when a
		// digit is dispatched.
		boolean bStartEvent = false;
		// Timestamp of the last dispatched event, so repeated end packets of one event yield a
		// single digit.
		int lastEventTimestamp = 0;
		while( isRunning() ) {
			try {
				while( isRunning() ) {
					// While muted the socket is not read at all; the loop just polls with
					// sleep(10).
					if( bMute ) {
						sleep( 10 );
						continue;
					} else {}
					idxTmp = stack.in;
					byte[] tmp = stack.buf[ idxTmp ];
					// Binding again is needed because the relay path may leave the packet pointing
					// at buf30 or cut to 160 payload bytes.
					rtppacket.setData( tmp );
					socket.receive( rtppacket );
					cntPacket++;
					// Any datagram restarts the session countdown used by the timeout handler.
					timeoutSessionTimer = timeoutSessionInitial;
					
					// keep information
					if( rtppacket.getLength() < 12 )
						continue;
					// Header is 12 fixed bytes plus 4 per CSRC from the low nibble of byte 0; for
					// tmp[0]=0x82 the count is 2 and the payload starts at 20.
					stack.offsetData[ idxTmp ] = 12 + ( ( tmp[ 0 ] & 0xf ) << 2 );
					stack.sizeData[ idxTmp ] = rtppacket.getLength() - stack.offsetData[ idxTmp ];
					// Negative when the CSRC list claims more bytes than arrived.
					if( stack.sizeData[ idxTmp ] < 0 )
						continue;
					capture( tmp, stack.offsetData[ idxTmp ], stack.sizeData[ idxTmp ] );
					
					// check mark
					if( ( tmp[ 1 ] & 0x80 ) != 0 )
						bStartEvent = true;
					// get payloadType
					int pt = tmp[ 1 ] & 0x7f;
					// Big-endian 32-bit read of bytes 4..7; masking each shifted byte stops sign
					// extension of negative bytes.
					timestamp = 
						( tmp[ 4 ] << 24 ) & 0xff000000 |
						( tmp[ 5 ] << 16 ) & 0x00ff0000 |
						( tmp[ 6 ] << 8 ) & 0x0000ff00 |
						tmp[ 7 ] & 0x000000ff ;
					
					// packet arrived
					if( pt == payloadType ) {
						// Only matching packets are kept: the input index moves on and wraps to 0,
						// so any other packet's slot is reused by the next receive.
						stack.valid[ idxTmp ] = true;
						stack.in++;
						if( stack.in == stack.sizeStack )
							stack.in = 0;
					} else if( pt == PayloadTypes.PT_TELEPHONE_EVENT && stack.sizeData[ idxTmp ] >= 4 ) {
						// Bit 0x80 of payload byte 1 is the event end flag. A digit is sent only
						// when an end packet follows a start and has a new timestamp; an unended
						// packet with no pending start arms the start flag.
						if( lastEventTimestamp != timestamp ) {
							if( bStartEvent ) {
								if( ( tmp[ stack.offsetData[ idxTmp ] + 1 ] & 0x80 ) != 0 ) {
									bStartEvent = false;
									lastEventTimestamp = timestamp;
									Enumeration events = new PtTelephoneEvent( tmp, stack.offsetData[ idxTmp ], stack.sizeData[ idxTmp ] ).elements();
									while( events.hasMoreElements() ) {
										TelephoneEvent event = (TelephoneEvent) events.nextElement();
										if( null != event.dtmf )
											sendMessage( 2001L, event.dtmf );
									}
								} else {}
							} else if( ( tmp[ stack.offsetData[ idxTmp ] + 1 ] & 0x80 ) == 0 )
								bStartEvent = true;
						} else {}
					}
					// hand the received packet to the exchanger
					AudioExchanger ex = aex;
					// The local copy means a concurrent setExchanger(null) cannot clear it between
					// the check and the call.
					if( null != ex )
						ex.exec( this );
					// retransmission
					if(	rtpSender != null
						&& rtpSender.apTarget != null
						&& !rtpSender.bSending ) {
						// 240-byte PCMU payloads are paired: two received packets, 480 bytes, go
						// out as three 160-byte packets.
						if(	pt == PayloadTypes.PT_PCMU
							&& stack.sizeData[ idxTmp ] == 240 ) {
							// repack 240-byte payloads into packets of 160 bytes
							if( idx30 == 0 ) {
								// First of a pair: send this slot's first 160 payload bytes in
								// place and keep the last 80 for the next packet.
								idx30 = 1;
								// sequence number
								rtpSender.cntPacket++;
								// Sequence number is bufHeader bytes 2-3; a low byte of -1 (0xFF)
								// rolls to 0 and carries, so 0x01FF becomes 0x0200.
								if( rtpSender.bufHeader[ 3 ] == -1 ) {
									rtpSender.bufHeader[ 3 ] = 0;
									rtpSender.bufHeader[ 2 ]++;
								} else
									rtpSender.bufHeader[ 3 ]++;
								tmp[ 2 ] = rtpSender.bufHeader[ 2 ];
								tmp[ 3 ] = rtpSender.bufHeader[ 3 ];
								// calculate timestamp
								if( timestampOffset == 0 ) {
									// The first relayed packet fixes the offset so its timestamp
									// continues the sender's: received 1000, sender 400,
									// sizePayload 160 give offset 440 and 560 = 400 + 160; the
									// marker bit flags the jump.
									timestampOffset = timestamp - rtpSender.timestamp - rtpSender.sizePayload;
									tmp[ 1 ] |= 0x80;
								} else {}
								rtpSender.timestamp = timestamp - timestampOffset;
								tmp[ 4 ] = (byte) ( ( rtpSender.timestamp & 0xff000000 ) >> 24 );
								tmp[ 5 ] = (byte) ( ( rtpSender.timestamp & 0x00ff0000 ) >> 16 );
								tmp[ 6 ] = (byte) ( ( rtpSender.timestamp & 0x0000ff00 ) >> 8 );
								tmp[ 7 ] = (byte) ( rtpSender.timestamp & 0x000000ff );
								// SSRC
								tmp[ 8 ] = rtpSender.bufHeader[ 8 ];
								tmp[ 9 ] = rtpSender.bufHeader[ 9 ];
								tmp[ 10 ] = rtpSender.bufHeader[ 10 ];
								tmp[ 11 ] = rtpSender.bufHeader[ 11 ];
								// transmitting
								rtppacket.setLength( stack.offsetData[ idxTmp ] + 80 * 2 );
								rtppacket.setAddress( rtpSender.apTarget.getInetAddr() );
								rtppacket.setPort( rtpSender.apTarget.port );
								rtpSender.socket.send( rtppacket );
							} else {
								// Second of a pair: one packet joins the previous slot's last 80
								// bytes with this slot's first 80, the next carries this slot's
								// last 160 bytes.
								idx30 = 0;
								rtpSender.cntPacket++;
								// copy RTP header
								buf30[ 0 ] = rtpSender.bufHeader[ 0 ];
								buf30[ 1 ] = rtpSender.bufHeader[ 1 ];
								// previous packet
								int idxTmpTmp = idxTmp - 1;
								// Index before idxTmp, wrapping from 0 to sizeStack - 1.
								if( idxTmpTmp < 0 )
									idxTmpTmp = stack.sizeStack - 1;
								// sequence number
								if( rtpSender.bufHeader[ 3 ] == -1 ) {
									rtpSender.bufHeader[ 3 ] = 0;
									rtpSender.bufHeader[ 2 ]++;
								} else
									rtpSender.bufHeader[ 3 ]++;
								buf30[ 2 ] = rtpSender.bufHeader[ 2 ];
								buf30[ 3 ] = rtpSender.bufHeader[ 3 ];
								// timestamp
								if( timestampOffset == 0 ) {
									timestampOffset = timestamp - rtpSender.timestamp - rtpSender.sizePayload;
									buf30[ 1 ] |= 0x80;
								} else {}
								// With this slot at received timestamp T, the previous one started
								// at T - 240, so its bytes 160..239 begin at T - 80.
								rtpSender.timestamp = timestamp - timestampOffset - 80;
								buf30[ 4 ] = (byte) ( ( rtpSender.timestamp & 0xff000000 ) >> 24 );
								buf30[ 5 ] = (byte) ( ( rtpSender.timestamp & 0x00ff0000 ) >> 16 );
								buf30[ 6 ] = (byte) ( ( rtpSender.timestamp & 0x0000ff00 ) >> 8 );
								buf30[ 7 ] = (byte) ( rtpSender.timestamp & 0x000000ff );
								buf30[ 8 ] = rtpSender.bufHeader[ 8 ];
								buf30[ 9 ] = rtpSender.bufHeader[ 9 ];
								buf30[ 10 ] = rtpSender.bufHeader[ 10 ];
								buf30[ 11 ] = rtpSender.bufHeader[ 11 ];
								System.arraycopy(
										stack.buf[ idxTmpTmp ], stack.offsetData[ idxTmpTmp ] + 80 * 2,
										buf30, 12,
										80 );
								System.arraycopy(
									tmp, stack.offsetData[ idxTmp ],
									buf30, 12 + 80,
									80 );
								// transmitting
								rtppacket.setData( buf30, 0, 12 + 80 * 2 );
								rtppacket.setAddress( rtpSender.apTarget.getInetAddr() );
								rtppacket.setPort( rtpSender.apTarget.port );
								rtpSender.socket.send( rtppacket );
								// latter half
								rtpSender.cntPacket++;
								// sequence number
								if( rtpSender.bufHeader[ 3 ] == -1 ) {
									rtpSender.bufHeader[ 3 ] = 0;
									rtpSender.bufHeader[ 2 ]++;
								} else
									rtpSender.bufHeader[ 3 ]++;
								buf30[ 2 ] = rtpSender.bufHeader[ 2 ];
								buf30[ 3 ] = rtpSender.bufHeader[ 3 ];
								// timestamp
								rtpSender.timestamp = timestamp - timestampOffset + 80;
								buf30[ 4 ] = (byte) ( ( rtpSender.timestamp & 0xff000000 ) >> 24 );
								buf30[ 5 ] = (byte) ( ( rtpSender.timestamp & 0x00ff0000 ) >> 16 );
								buf30[ 6 ] = (byte) ( ( rtpSender.timestamp & 0x0000ff00 ) >> 8 );
								buf30[ 7 ] = (byte) ( rtpSender.timestamp & 0x000000ff );
								System.arraycopy(
									tmp, stack.offsetData[ idxTmp ] + 80,
									buf30, 12,
									80 * 2 );
								// transmitting
								rtppacket.setData( buf30, 0, 12 + 80 * 2 );
								rtppacket.setAddress( rtpSender.apTarget.getInetAddr() );
								rtppacket.setPort( rtpSender.apTarget.port );
								rtpSender.socket.send( rtppacket );
							}
						} else {
							// sequence number
							rtpSender.cntPacket++;
							if( rtpSender.bufHeader[ 3 ] == -1 ) {
								rtpSender.bufHeader[ 3 ] = 0;
								rtpSender.bufHeader[ 2 ]++;
							} else
								rtpSender.bufHeader[ 3 ]++;
							tmp[ 2 ] = rtpSender.bufHeader[ 2 ];
							tmp[ 3 ] = rtpSender.bufHeader[ 3 ];
							// timestamp
							if( timestampOffset == 0 ) {
								timestampOffset = timestamp - rtpSender.timestamp - rtpSender.sizePayload;
								tmp[ 1 ] |= 0x80;
							} else {}
							rtpSender.timestamp = timestamp - timestampOffset;
							tmp[ 4 ] = (byte) ( ( rtpSender.timestamp & 0xff000000 ) >> 24 );
							tmp[ 5 ] = (byte) ( ( rtpSender.timestamp & 0x00ff0000 ) >> 16 );
							tmp[ 6 ] = (byte) ( ( rtpSender.timestamp & 0x0000ff00 ) >> 8 );
							tmp[ 7 ] = (byte) ( rtpSender.timestamp & 0x000000ff );
							// SSRC
							tmp[ 8 ] = rtpSender.bufHeader[ 8 ];
							tmp[ 9 ] = rtpSender.bufHeader[ 9 ];
							tmp[ 10 ] = rtpSender.bufHeader[ 10 ];
							tmp[ 11 ] = rtpSender.bufHeader[ 11 ];
							// transmitting
							rtppacket.setAddress( rtpSender.apTarget.getInetAddr() );
							rtppacket.setPort( rtpSender.apTarget.port );
							rtpSender.socket.send( rtppacket );
						}
					} else {}
					// Reached after each packet that gets through all of the processing, so nError
					// counts only failures in a row.
					nError = 0;
				}
			} catch( SocketTimeoutException stex ) {
				// With an initial value of 0 the countdown is off; otherwise each timeout
				// subtracts timeoutSocket, so 30000 and 1000 post 2000 after 30 silent timeouts
				// and then restart.
				if( timeoutSessionInitial != 0 ) {
					if( ( timeoutSessionTimer -= timeoutSocket ) <= 0 ) {
						timeoutSessionTimer = timeoutSessionInitial;
						sendMessage( 2000L );
					} else {}
				} else {}
			} catch( Exception e ) {
				// A sender with no socket is dropped, which stops relaying.
				if( null != rtpSender && null == rtpSender.socket )
					rtpSender = null;
				// Errors on an open socket are logged at level 8 and tolerated up to 255 in a row;
				// a null or closed socket ends receiving.
				if( null != socket && !socket.isClosed() ) {
					nError++;
					if( loglevel.Require( 8 ) ) {
						log.println(
							new StringBuffer().append( "RTP receiver: packet." ).append( cntPacket ).append( ": ERROR: tid=" ).append( tid ).append( '\n' ).append( Logging.getExceptionMessage( e ) ).toString(),
							loglevel, 8 );
					} else {}
					if( nError >= 255 )
						break;
				} else break;
			}
		}
		// Runs after either way out of the loops.
		close();
	}
}
