/*
 * Contract for an RTP exchange endpoint that, like the RTCP endpoint it exposes through getRTCPex,
 * is paired with a counterpart through setSender and given a destination through setTarget.
 * Callers run it with start and join and stop it with toDie or toOnDeathbed; init supplies
 * environment, logging, media index, port map and IP mode first.
 */
package com.galvetix.net.sip.sv.rtp;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.PortMap;
import com.galvetix.net.content.application.sdp.MediaIndex;
import com.galvetix.net.rtp.MediaStat;
import com.galvetix.thread.MessageableListener;

/**
	Interface for Exchanging RTP
*/
public interface RTPex {

	public void start();
	public void join(long lngTimeOut) throws InterruptedException;

	public void toDie();
	public void toOnDeathbed();

	public void init(Object obj, Envrnmt env, Logging log, MediaIndex mediaIndex, PortMap map, short ipMode) throws Exception;
	public void addListener(MessageableListener listener);

	public Object getParent();
	public RTCPex getRTCPex();

	public int getLocalPort();
	public Object getSocketObject();
	public int getPortMapped();
	public void setPortMapped(int port);
	public void setNeedCache(boolean bCache);
	/**
	 * The same flag that setTarget takes; in RTCPexImpl it lets the source of the next reply
	 * replace the target once.
	 */
	public void setResponsePort(boolean bCheckResponsePort);

	// Interconnectivity
	public RTPex getSender();
	/**
	 * Pairs this endpoint with its counterpart, as RTCPexImpl.setSender pairs two RTCP endpoints.
	 */
	public void setSender(RTPex rtp);

	// Communicate
	public AddrPort getTarget();
	/**
	 * Takes the new target, the RTCP target, the response-port check flag and a change-time limit.
	 */
	public long setTarget( AddrPort apNew, AddrPort apRtcp, boolean bCheckResponsePort,
											long intMaxChangeTime) throws Exception;

	public long getCntPacket();
	public int getPacketPerSec();
	public int getSizePacketCurrent();
	public int getSizePacket();

	public long getSessionTimeOutTimer();
	public void setSessionTimeOutTimer(long times);

	// Property
	public String getTransportName();
	public int getTypePayload();

	public void setMediaIndex(MediaIndex mediaIndex);
	public MediaIndex getMediaIndex();
	public MediaStat getMediaStat();

	// Side Effect
	public void muteOff();
	public void muteOn();

	public boolean isOnHold();
	public void setOnHold(boolean b);

	// Flag
	public void clearFlagInUse();
	public void setFlagInUse();
	public boolean getFlagInUse();

}
