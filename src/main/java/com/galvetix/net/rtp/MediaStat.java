package com.galvetix.net.rtp;

/**
 * State shared by all RTP streams of one media name (RTPpacketEx.tblMediaStat): the receive buffer
 * size learned so far and the port the last stream used.
 */
public class MediaStat {
	public String medianame = null;
	public int sizeBuffer = 0;
	public int portLastUse = 0;

	public MediaStat(String medianame) {
		this.medianame = medianame;
	}
}
