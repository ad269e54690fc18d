/*
 * Splits bytes from an InputStream into CRLF-terminated lines, delimiter-terminated slices or
 * fixed-length blocks, using one internal buffer whose unread region runs from idxRead to
 * idxWrite. Each read method first searches the bytes already held, then compacts the buffer when
 * it is full, and then pulls more through readImple, which passes a timeout only when the stream
 * is a TimeoutInputStream. Slices from readUntil point into the internal buffer, so a later call
 * can overwrite them. The main method is a console test that reads from a socket, a server socket
 * or a file and prints each carriage-return terminated record.
 */
package com.galvetix.common.buffer;

import com.galvetix.common.ByteUtil;
import com.galvetix.str.AsciiCodeUtil;
import com.galvetix.thread.ThreadCommon;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

public class ByteBufferReader {

	/**
	 * Unread bytes of bufWrite lie in [idxRead, idxWrite); both are reset to 0 whenever that
	 * region is consumed completely.
	 */
	private int   idxWrite  = 0;
	private int   idxRead   = 0;
	byte[]        bufWrite;

	private InputStream inp;
	private int   		lenBuf  = 0;


	public ByteBufferReader(InputStream inp, int lenBuf) {
		this.inp   = inp;
		this.lenBuf = lenBuf;
		bufWrite = new byte[this.lenBuf];
	}

	/**
	 * A timeout of -1 leaves the wait to the TimeoutInputStream's default read timeout.
	 */
	public String readLine() throws Exception {
		return readLine(-1);
	}
	/**
	 * Returns the text before the next CRLF, without the CRLF, decoded with the platform charset.
	 * Returns null when the stream ends before a line completes, and throws when a full buffer
	 * holds no CRLF.
	 */
	public String readLine(long timeout) throws Exception {

		// At least two unread bytes are needed to hold a CRLF.
		if( idxWrite >= (idxRead + 2)) {
			int iCRLF = ByteUtil.indexOfBySimple(bufWrite, ByteUtil.CRLF, idxRead, idxWrite);
			if( iCRLF >= 0 ) {
				String strReturn = new String(bufWrite, idxRead, (iCRLF - idxRead));
				idxRead = iCRLF + 2;
				// Resetting an emptied region lets the next fill start at index 0, so compaction
				// is needed less often.
				if( idxRead == idxWrite ) {
					idxWrite = 0;
					idxRead  = 0;
				}
				return strReturn;
			}
		}

		// With a full buffer and nothing consumed, no line can ever fit; otherwise the unread tail
		// moves to the front. For example, with lenBuf 10 and idxRead 6, bytes 6..9 move to 0..3
		// and idxWrite becomes 4.
		if( idxWrite == lenBuf ) {
			if( idxRead == 0 ) {
				throw new Exception("No CRLF found in the buffer: idx="+idxRead+"/"+idxWrite);
			} else if( idxRead == lenBuf ) {
				idxRead = 0;
				idxWrite = 0;
			} else {
				idxWrite = lenBuf - idxRead;
				System.arraycopy(bufWrite, idxRead, bufWrite, 0, idxWrite);
				idxRead  = 0;
			}
		}

		int	  iLen = 0;
		// Loops until readImple reports end of stream; zero-length reads simply retry, and a
		// TimeoutInputStreamException propagates to the caller.
		while( (iLen = readImple(bufWrite, idxWrite, lenBuf - idxWrite, timeout)) >= 0 ) {

			if( iLen > 0 ) {
				idxWrite += iLen;

				// Each search rescans the whole unread region from idxRead.
				if( idxWrite >= (idxRead + 2)) {
					int iCRLF = ByteUtil.indexOfBySimple(bufWrite, ByteUtil.CRLF, idxRead, idxWrite);
					if( iCRLF >= 0 ) {
						String strReturn = new String(bufWrite, idxRead, (iCRLF - idxRead));
						idxRead = iCRLF + 2;
						if( idxRead == idxWrite ) {
							idxWrite = 0;
							idxRead  = 0;
						}
						return strReturn;
					}
				}
			}

			if( idxWrite == lenBuf ) {
				if( idxRead == 0 ) {
					throw new Exception("No CRLF found in the buffer: idx="+idxRead+"/"+idxWrite);
				} else {
					idxWrite = lenBuf - idxRead;
					System.arraycopy(bufWrite, idxRead, bufWrite, 0, idxWrite);
					idxRead  = 0;
				}
			}
		}

		// Reached only at end of stream; a partial line stays buffered.
		return null;
	}

	public int read(byte[] buf, int idxStart, int iLen) throws Exception {
		return read(buf, idxStart, iLen, -1);
	}
	/**
	 * Fills exactly iLen bytes when possible, first from bufWrite and then straight from the
	 * stream. Returns iLen when complete, otherwise the count received before end of stream, or -1
	 * if nothing was received. For example, asking for 10 bytes with 4 buffered copies the 4 and
	 * then reads the remaining 6 directly into buf.
	 */
	public int read(byte[] buf, int idxStart, int iLen, long timeout) throws Exception {

		int	iWritten = idxWrite - idxRead;
		int	idxEnd   = idxStart + iLen;
		if( iWritten >= iLen ) {
			System.arraycopy(bufWrite, idxRead, buf, idxStart, iLen);
			idxRead += iLen;
			return iLen;
		} else if( iWritten > 0 ) {
			System.arraycopy(bufWrite, idxRead, buf, idxStart, iWritten);
			idxStart += iWritten;
		}
		// The internal buffer has been drained at this point, so both indices restart at 0.
		idxWrite = 0;
		idxRead  = 0;

		int iReceived = iWritten;
		int	  iLenRead  = 0;
		while( (iLenRead = readImple(buf, idxStart, idxEnd - idxStart, timeout)) >= 0 ) {
			if( iLenRead > 0 ) {
				iReceived += iLenRead;
				idxStart  += iLenRead;

				if( idxStart == idxEnd ) {
					return iLen;
				}
			}
		}
		return (iReceived == 0 ? -1 : iReceived);
	}

	public BufferResult readUntil(byte b) throws Exception {
		return readUntil(b, -1);
	}
	/**
	 * Works like readLine for a single delimiter byte b, but the returned slice includes b and
	 * refers to bufWrite instead of copying it.
	 */
	public BufferResult readUntil(byte b, long timeout) throws Exception {

		if( idxWrite >= (idxRead + 1)) {
			int iPos = ByteUtil.indexOf(bufWrite, b, idxRead, idxWrite);
			if( iPos >= 0 ) {
				// Steps past the delimiter so that it is both inside the slice and consumed. For
				// example, with unread "ab\r" at 0..2, the match is at 2 and the slice is [0,3).
				iPos++;
				BufferResult bufRet = new BufferResult(bufWrite, idxRead, iPos);
				idxRead = iPos;
				if( idxRead == idxWrite ) {
					idxWrite = 0;
					idxRead  = 0;
				}
				return bufRet;
			}
		}

		// Uses the same full-buffer compaction as readLine.
		if( idxWrite == lenBuf ) {
			if( idxRead == 0 ) {
				throw new Exception("No character found in the buffer: idx="+idxRead+"/"+idxWrite);
			} else if( idxRead == lenBuf ) {
				idxRead = 0;
				idxWrite = 0;
			} else {
				idxWrite = lenBuf - idxRead;
				System.arraycopy(bufWrite, idxRead, bufWrite, 0, idxWrite);
				idxRead  = 0;
			}
		}

		int	  iLen = 0;
		while( (iLen = readImple(bufWrite, idxWrite, lenBuf - idxWrite, timeout)) >= 0 ) {

			if( iLen > 0 ) {
				idxWrite += iLen;

				if( idxWrite >= (idxRead + 1)) {
					int iCRLF = ByteUtil.indexOf(bufWrite, b, idxRead, idxWrite);
					if( iCRLF >= 0 ) {
						iCRLF++;
						BufferResult bufRet = new BufferResult(bufWrite, idxRead, iCRLF);
						idxRead = iCRLF;
						if( idxRead == idxWrite ) {
							idxWrite = 0;
							idxRead  = 0;
						}
						return bufRet;
					}
				}
			}

			// A read has just filled the buffer without a delimiter, so compact it or fail.
			if( idxWrite == lenBuf ) {
				if( idxRead == 0 ) {
					throw new Exception("No character found in the buffer: idx="+idxRead+"/"+idxWrite);
				} else {
					idxWrite = lenBuf - idxRead;
					System.arraycopy(bufWrite, idxRead, bufWrite, 0, idxWrite);
					idxRead  = 0;
				}
			}
		}

		return null;
	}


	/**
	 * Only a TimeoutInputStream honours the timeout; any other stream ignores it and may block
	 * indefinitely.
	 */
	private int readImple(byte[] buf, int idxStart, int iLen, long timeout) throws Exception {
		if (inp instanceof TimeoutInputStream) {
			return((TimeoutInputStream)inp).read(buf, idxStart, iLen, timeout);
		} else {
			return inp.read(buf, idxStart, iLen);
		}
	}

	/**
	 * -c host:port connects, -s port accepts one connection and -f path reads a file; any other
	 * option, or fewer than two arguments, returns without output.
	 */
	public static void main(String[] args) {

		if( args == null || args.length < 2 ) {
		} else {
			try {
				int lenBuf = 2000;

				InputStream  inp = null;
				OutputStream op  = null;

				if( args[0].equals("-c") ) {
					int iPos = args[1].indexOf(':');

					if( iPos > 0 ) {
						String strAddr = args[1].substring(0, iPos);
						int iPort = Integer.parseInt(args[1].substring(iPos + 1));

						Socket sock = new Socket(strAddr, iPort);
						inp = sock.getInputStream();
						op  = sock.getOutputStream();

					} else {
						System.out.println("Need a port number : -c <addr:port>");
					}

				} else if( args[0].equals("-s") ) {
					ServerSocket sSock = new ServerSocket(Integer.parseInt(args[1]));
					Socket sock = sSock.accept();
					inp = sock.getInputStream();
					op  = sock.getOutputStream();

				} else if( args[0].equals("-f") ) {
					inp = new FileInputStream(args[1]);
					op  = null;

				} else {
					return;
				}
				// The 2000-byte stream buffer matches the reader's, with 5000 ms read and close
				// timeouts.
				TimeoutInputStream is = new TimeoutInputStream(inp, lenBuf, 5000, 5000);
				ByteBufferReader reader = new ByteBufferReader(is, lenBuf);

				ThreadCommon thWriter = null;
				if( op != null ) {
					// For socket sources, a writer thread sends each stdin line to the peer, with
					// a carriage return in place of the trailing newline.
					class WriterThread extends ThreadCommon {
						OutputStream op = null;

						WriterThread(OutputStream op) {
							super();
							this.op = op;
						}

						@Override
						public void run() {
							try {
								byte[]		buf     = new byte[1024];
								TimeoutInputStream isMsg = new TimeoutInputStream(System.in, 30000, 2000, 2000);

								int		iRead;
								while(isRunning()) {
									try {
										// Read failures, including timeouts, are skipped and the
										// loop tries again while the thread runs.
										iRead = isMsg.read(buf);
									} catch(Exception e) {
										continue;
									}
									if( iRead < 0 ) {
										break;
									}
									if( buf[iRead-1] == '\n' ) {
										iRead--;
									}
									op.write(AsciiCodeUtil.toByte(new String(buf, 0, iRead)));
									op.write('\r');
									op.flush();
								}
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
					thWriter = new WriterThread(op);
					thWriter.start();
				}

				int	iLine = 1;
				BufferResult strRead = null;
				String strOutput = null;
				// Timeouts and other errors are printed and reading resumes; only a null result,
				// meaning end of stream, ends the loop.
				while(true) {
					try {
						// Each printed record includes its terminating carriage return.
						while( (strRead = reader.readUntil((byte)'\r', 30000)) != null ) {
							int iLen = strRead.idxEnd - strRead.idxBegin;
							if( iLen >= 0 ) {
								strOutput = AsciiCodeUtil.toString(strRead.buf, strRead.idxBegin, iLen);
								System.out.println(iLine + " @ " + reader.idxWrite + "/" + reader.idxRead + " : " + iLen + " : " + "[" + strOutput + "]");
							}
						}
						if( strRead != null ) {
							continue;
						} else {
							break;
						}

					} catch(InterruptedIOException e) {
						System.out.println(iLine + " @ " + reader.idxWrite + "/" + reader.idxRead + " : no data (" + e.bytesTransferred + ")" + "[" + e.toString() + " at " + new Date() + "]");
					} catch(Exception e) {
						System.out.println(iLine + " @ " + reader.idxWrite + "/" + reader.idxRead + " : no data [" + e.toString() + " at " + new Date() + "]");
					}
				}
                // Stops the writer thread once the input has ended.
                if( thWriter != null ) {
                    thWriter.interrupt();
                    thWriter.toDie();
                }

			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return;
	}
}
