package com.galvetix.lite;

import java.io.OutputStream;

/**
 * An unsynchronized growable byte array output stream.
 */
public class ByteAryOutStream extends OutputStream {
	byte[] buf;
	int count;

	public ByteAryOutStream(int size) {
		buf = new byte[size];
	}

	private void expand(int min) {
		if (min > buf.length) {
			byte[] old = buf;
			buf = new byte[Math.max(min, old.length * 2 + 1)];
			System.arraycopy(old, 0, buf, 0, count);
		}
	}

	public void write(int b) {
		expand(count + 1);
		buf[count++] = (byte) b;
	}

	public void write(byte[] b, int off, int len) {
		expand(count + len);
		System.arraycopy(b, off, buf, count, len);
		count += len;
	}

	public void reset() {
		count = 0;
	}

	public int size() {
		return count;
	}

	public byte[] toByteArray() {
		byte[] b = new byte[count];
		System.arraycopy(buf, 0, b, 0, count);
		return b;
	}
}
