/*
 * Pairs a byte array with read and write positions for event handlers.
 */
package com.galvetix.common.buffer;

public class BufferIndex {

	public byte[] buf    = null;
	public int idxRead   = 0;
	public int idxWrite  = 0;

	public BufferIndex(byte[] buf) {
		this.buf = buf;
	}
}
