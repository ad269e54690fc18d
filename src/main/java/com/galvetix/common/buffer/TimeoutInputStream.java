/*
 * Wraps an InputStream so that reads can time out: a daemon BackgroundStreamReader thread copies
 * bytes from the wrapped stream into a ring buffer, and read, skip, available, clear and dump work
 * only on that buffer under the thread's monitor. The producer and the consumers signal each other
 * with wait/notify on the reader object, and a consumer that waits past its timeout gets a
 * TimeoutInputStreamException. When the source ends or fails, the thread sets flagCloseWaiting;
 * once the buffer is empty, reads then rethrow a stored exception or return -1. The source stream
 * is closed only after close() requests it.
 */
package com.galvetix.common.buffer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class TimeoutInputStream extends FilterInputStream {

	private final long timeoutClose;
	private BackgroundStreamReader thReader;

	public TimeoutInputStream(InputStream in, int sizeBuf, long timeoutRead, long timeoutClose) {
		this(in, sizeBuf, timeoutRead, timeoutClose, null);
	}

	/**
	 * The reader thread starts at once. A negative per-call timeout falls back to timeoutRead, and
	 * a negative timeoutRead makes such reads wait without limit; handlerReader may be null.
	 */
	public TimeoutInputStream(InputStream in, int sizeBuf, long timeoutRead, long timeoutClose,
			BufferReaderEventHandler handlerReader) {
		super(in);
		this.timeoutClose = timeoutClose;
		this.thReader = new BackgroundStreamReader(sizeBuf, timeoutRead, handlerReader);
		this.thReader.start();
	}

	/**
	 * Requests shutdown and interrupts the reader thread, then, unless timeoutClose is -1, waits
	 * up to timeoutClose ms for the source to be closed. Throws a stored IOException, or
	 * InterruptedIOException if the source is still open.
	 */
	public void close() throws IOException {
		synchronized (this) {
			if( this.thReader == null || this.thReader.isClosed() ) {
				return;
			}
			this.thReader.doClose();
			this.thReader.interrupt();
			this.thReader.doThrowPendingException();
		}
		// The value -1 skips waiting; 0 would make join wait without limit.
		if( this.timeoutClose == -1 ) {
			return;
		}
		try {
			this.thReader.join(this.timeoutClose);
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		this.thReader.doThrowPendingException();
		if( !this.thReader.isClosed() ) {
			throw new InterruptedIOException();
		}
	}

	/**
	 * Wakes one thread waiting on the reader's monitor. A woken consumer that finds no data throws
	 * TimeoutInputStreamException.
	 */
	public void interrupt() {
		synchronized (this.thReader) {
			this.thReader.notify();
		}
	}

	public boolean markSupported() {
		return false;
	}

	/**
	 * Counts every byte taken from the source, including bytes later skipped or cleared.
	 */
	public long getSizeTotalReceive() {
		return this.thReader.getSizeTotalReceive();
	}

	public int available() throws IOException {
		return this.thReader.available();
	}

	public int read() throws IOException {
		return this.thReader.read(-1);
	}

	public int read(long timeout) throws IOException {
		return this.thReader.read(timeout);
	}

	public int read(byte[] bToRead, int iStart, int iLen) throws IOException {
		return this.thReader.read(bToRead, iStart, iLen, -1);
	}

	public int read(byte[] bToRead, int iStart, int iLen, long timeout) throws IOException {
		return this.thReader.read(bToRead, iStart, iLen, timeout);
	}

	public long skip(long n) throws IOException {
		return this.thReader.skip(n, -1);
	}

	public long skip(long n, long timeout) throws IOException {
		return this.thReader.skip(n, timeout);
	}

	/**
	 * Drops all buffered bytes without blocking and returns how many were dropped.
	 */
	public int clear() throws IOException {
		return this.thReader.clear();
	}

	/**
	 * Returns a copy of the unread bytes in order without consuming them, or null when none are
	 * buffered.
	 */
	public byte[] dump() {
		return this.thReader.dump();
	}

	private class BackgroundStreamReader extends Thread {

		long timeoutReadDefault;
		byte[] bufStream;
		/**
		 * Unread bytes start at idxRead and can wrap past the end of the array; lenReadable counts
		 * them.
		 */
		int idxRead = 0;
		int lenReadable = 0;
		/**
		 * flagCloseRequested comes from close or an interrupt, flagCloseWaiting marks that the
		 * source ended or failed, and flagClosed marks that the source has been closed.
		 */
		boolean flagCloseRequested = false;
		boolean flagCloseWaiting = false;
		boolean flagClosed = false;
		/* set while a reader waits for data; the event handler is not invoked then */
		boolean bInWaitBuffer = false;
		private IOException exPending = null;
		long sizeReceivedTotal = 0;
		BufferReaderEventHandler handlerEvent = null;

		BackgroundStreamReader(int sizeBuf, long timeoutReadDefault, BufferReaderEventHandler handlerEvent) {
			setDaemon(true);
			this.bufStream = new byte[sizeBuf];
			this.timeoutReadDefault = timeoutReadDefault;
			this.handlerEvent = handlerEvent;
		}

		public void run() {

			BufferIndex buffIndex = null;

			if (handlerEvent != null) {
				buffIndex = new BufferIndex(bufStream);
			}

			int lenRead;
			try {
				for(;;) {
					int idxWrite;
					int lenWritable;
					synchronized (this) {
						if( this.flagCloseRequested ) {
							// the stream is closed in the finally block
							return;
						}
						// When the buffer is full, the thread waits for a consumer to free space;
						// an interrupt counts as a close request.
						while (this.lenReadable == this.bufStream.length) {
							if( this.flagCloseRequested ) {
								// the stream is closed in the finally block
								return;
							}
							try {
								wait();
							} catch(InterruptedException e) {
								this.flagCloseRequested = true;
							}
						}
						// next free position and contiguous free length in the ring buffer
						idxWrite = (this.idxRead + this.lenReadable) % this.bufStream.length;
						// For example, with length 8, idxRead 5 and lenReadable 2, idxWrite is 7
						// and lenWritable is 1 (up to the array end); with lenReadable 5, idxWrite
						// is 2 and lenWritable is 3 (up to idxRead).
						lenWritable = (this.idxRead > idxWrite ? this.idxRead : this.bufStream.length) - idxWrite;
					}

					try {
						// The blocking read runs outside the monitor so that consumers can drain
						// the buffer meanwhile.
						lenRead = TimeoutInputStream.this.in.read(this.bufStream, idxWrite, lenWritable);
						if( lenRead < 0) {
							return;
						}
					} catch(InterruptedIOException e) {
						// An InterruptedIOException could contain a partial transfer
						// count. If so, emulate a successful partial read.
						lenRead = e.bytesTransferred;
					}
					synchronized (this) {
						this.lenReadable += lenRead;
						this.sizeReceivedTotal += lenRead;

						// The handler runs while the monitor is held and is skipped while a
						// consumer waits in waitBuffer.
						if (handlerEvent != null && bInWaitBuffer == false) {
							buffIndex.idxRead   = this.idxRead;
							buffIndex.idxWrite  = this.idxRead + this.lenReadable;
							handlerEvent.eventReceived(buffIndex);
						}

						notify();
					}
				}
			} catch(IOException e) {
				synchronized (this) {
					this.exPending = e;
				}
			} finally {
				// Announces end of input, then waits for close() to request shutdown before
				// closing the source.
				synchronized (this) {
					this.flagCloseWaiting = true;
					notify();
					while (!this.flagCloseRequested) {
						try {
							wait();
						} catch(InterruptedException e) {
							this.flagCloseRequested = true;
						}
					}
				}
				try {
					TimeoutInputStream.this.in.close();
				} catch(IOException e) {
					synchronized (this) {
						this.exPending = e;
					}
				} finally {
					synchronized (this) {
						this.flagClosed = true;
						notify();
					}
				}
			}
		}

		/**
		 * Throws the stored exception at most once, clearing it so that later calls do not repeat
		 * it.
		 */
		void doThrowPendingException() throws IOException {
			if( this.exPending != null ) {
				IOException e = this.exPending;
				this.exPending = null;
				throw e;
			}
		}

		synchronized void doClose() {
			this.flagCloseRequested = true;
		}

		synchronized boolean isClosed() {
			return this.flagClosed;
		}

		synchronized long getSizeTotalReceive() {
			return this.sizeReceivedTotal;
		}

		/**
		 * A stored exception is rethrown only when the buffer is empty, so bytes already buffered
		 * are delivered first.
		 */
		synchronized int available() throws IOException {
			if (this.lenReadable == 0) {
				doThrowPendingException();
			}
			return (this.lenReadable > 0 ? this.lenReadable : 0);
		}

		/**
		 * Called only from synchronized methods, as wait and notify require. Returns true when
		 * data is buffered and false when the source has ended with nothing left. Otherwise it
		 * throws TimeoutInputStreamException after one wait, which can also end early through any
		 * notify; a wait time of 0 means no limit.
		 */
		private boolean waitBuffer(long timeoutAbsolute) throws IOException {
			if(available() > 0) {
				return true;
			}
			if( this.flagCloseWaiting ) {
				return false;
			}
			// Wakes the producer in case it is waiting on a full buffer.
			notify();
			try {
				bInWaitBuffer = true;   // if false will invoke handler
				if(timeoutAbsolute >= 0) {
					wait(timeoutAbsolute);
				} else if(this.timeoutReadDefault >= 0) {
					wait(this.timeoutReadDefault);
				} else {
					wait();
				}
			} catch(InterruptedException e) {
				// The interrupt status is restored, and the check below then decides the result.
				Thread.currentThread().interrupt();
			} finally {
				bInWaitBuffer = false;
			}

			if(available() > 0) {
				return true;
			}
			if( this.flagCloseWaiting ) {
				return false;
			} else {
				throw new TimeoutInputStreamException();
			}
		}

		synchronized byte[] dump() {
			if (this.lenReadable > 0) {
				byte[] dump = new byte[this.lenReadable];
				int read = this.lenReadable;
				int cursor = this.idxRead;
				for (int idx = 0; read > 0; read--) {
					dump[idx++] = bufStream[cursor++];
					if( cursor == this.bufStream.length )
						cursor = 0;
				}
				return dump;
			}
			return null;
		}

		/**
		 * The & 0xff maps the byte to 0..255, which keeps -1 free to mean end of stream.
		 */
		synchronized int read(long timeoutAbsolute) throws IOException {
			if( !waitBuffer(timeoutAbsolute) ) {
				return -1;
			}
			int b = this.bufStream[this.idxRead++] & 0xff;
			if( this.idxRead == this.bufStream.length ) {
				this.idxRead = 0;
			}
			this.lenReadable--;
			notify();
			return b;
		}

		/**
		 * Returns at most what is already buffered and never waits for more once some bytes are
		 * present; asking for 100 bytes with 30 buffered returns 30.
		 */
		synchronized int read(byte[] bToRead, int iStart, int iLen, long timeoutAbsolute) throws IOException {
			if( !waitBuffer(timeoutAbsolute) ) {
				return -1;
			}
			int iProcess = iStart;
			if( iLen > this.lenReadable ) {
				iLen = this.lenReadable;
			}
			while( iLen-- > 0 ) {
				bToRead[iProcess++] = this.bufStream[this.idxRead++];
				if( this.idxRead == this.bufStream.length ) {
					this.idxRead = 0;
				}
				this.lenReadable--;
			}
			notify();
			return iProcess - iStart;
		}

		/**
		 * Keeps waiting and discarding until n bytes are gone or the source ends. A timeout
		 * rethrows with bytesTransferred set to the count already skipped.
		 */
		synchronized long skip(long n, long timeoutAbsolute) throws IOException {
			long sizeDiscard = 0;
			try {
				do {
					if( ! waitBuffer(timeoutAbsolute) ) {
						break;
					} else {
						int lenDiscard = (int)Math.min(n - sizeDiscard, this.lenReadable);

						// The position wraps around the array; for example, with length 8, idxRead
						// 6 and 4 discarded bytes, idxRead becomes 2.
						this.idxRead = (this.idxRead + lenDiscard) % this.bufStream.length;
						this.lenReadable -= lenDiscard;
						sizeDiscard += lenDiscard;
					}
				} while(sizeDiscard < n);

			} catch(InterruptedIOException e) {
				e.bytesTransferred = (int)sizeDiscard;
				throw e;
			}
			notify();
			return sizeDiscard;
		}

		/**
		 * Moving idxRead to the write position empties the ring, and the notify wakes the
		 * producer.
		 */
		synchronized int clear() throws IOException {
			int ret = this.lenReadable;
			if( this.lenReadable > 0 ) {
				this.idxRead = (this.idxRead + this.lenReadable) % this.bufStream.length;
				this.lenReadable = 0;
				notify();
			}
			return ret;
		}
	}
}
