/*
 * Marks a slice of a byte array from idxBegin inclusive to idxEnd exclusive, as returned by
 * ByteBufferReader.readUntil.
 */
package com.galvetix.common.buffer;

public class BufferResult {

	public byte[] buf   = null;
	public int idxBegin = 0;
	public int idxEnd   = 0;

	public BufferResult(byte[] buf, int idxBegin, int idxEnd) {
		this.buf      = buf;
		this.idxBegin = idxBegin;
		this.idxEnd   = idxEnd;
	}
}
