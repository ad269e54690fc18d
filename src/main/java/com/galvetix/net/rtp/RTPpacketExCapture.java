/*
 * Adds optional raw-byte capture to an RTP packet handler: capture writes only once a stream is
 * set, and close shuts that stream, ignoring errors, before the parent close.
 */
package com.galvetix.net.rtp;

import java.io.OutputStream;

/**
 * RTP packet class capture RTP data.
 */
public class RTPpacketExCapture extends RTPpacketEx {

	public OutputStream outpCapture = null;

	public void setCaptureStream(OutputStream out) {
		outpCapture = out;
	}

	public void capture(byte[] buf, int offset, int size) throws Exception {
		if (outpCapture != null) {
			outpCapture.write(buf, offset, size);
		}
	}

	public void close() {
		if (outpCapture != null) {
			try { outpCapture.close(); } catch(Exception excp) {}
		}
		super.close();
	}
}
