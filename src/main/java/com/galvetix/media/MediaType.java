package com.galvetix.media;

/**
 * When the param handless any media, the media
 * have to given the next format.
 *
 * audio RTP/AVP | RTP/SAVP | RTP/AVPF | RTP/SAVPF
 * video RTP/AVP | RTP/SAVP | RTP/AVPF | RTP/SAVPF
 */
public class MediaType {
	/**
	 * Tokens for the media kinds and RTP transport profiles listed above.
	 */
	public static final String MEDIA_AUDIO="audio";
	public static final String MEDIA_VIDEO="video";

	public static final String TRANS_RTPAVP="RTP/AVP";
	public static final String TRANS_RTPSAVP="RTP/SAVP";
	public static final String TRANS_RTPSAVPF="RTP/SAVPF";
	public static final String TRANS_RTPAVPF="RTP/AVPF";
}
