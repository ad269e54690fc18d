/*
 * Shared string constants naming the audio and video media types.
 */
package com.galvetix.media;

public class MediaType
{
	public static final String MEDIA_AUDIO = "audio";
	public static final String MEDIA_VIDEO = "video";
}
