package com.galvetix.net;

import com.galvetix.thread.MessageableThread;

import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

/**
 * This class makes application socket, namely UDP socket. Because an instance of this class
 * derived from a <code>MessageableThread</code> object,  a user application can manage a thread
 * to receive/send UDP data.
 *
 */
public class PacketEx extends MessageableThread {

	/**
	 * Normal mode.
	 */
	public static final int USE_NORMAL = 0;

	/**
	 * Mode to use a port which number is odd.
	 */
	public static final int USE_ODD = 1;

	/**
	 * Mode to use a port which number is even. 
	 */
	public static final int USE_EVEN = 2;

	/**
	 * Timeout in milliseconds.
	 */
	public static final int TIME_OUT = 1000;

	/**
	 * Maximum count of exceptions.
	 */
	public static final int MAX_CNT_EXCEPTION = 255;

	/**
	 * Shared by every instance; null binds the wildcard address.
	 */
	static InetAddress inetBind = null;

	public static void setBindAddress(InetAddress inet) {
		inetBind = inet;
	}

	public static InetAddress getBindAddress() {
		return inetBind;
	}

	/**
	 * Port number this thread binds.
	 */
	public int portListen = 0;

	/**
	 * Socket that this thread has.
	 */
	public DatagramSocket socket = null;

	public void openSocket() throws Exception {
		socket = new DatagramSocket(0, inetBind);
		portListen = socket.getLocalPort();
	}

	public void openSocket(DatagramSocket socket) {
		this.socket = socket;
		portListen = this.socket.getLocalPort();
	}

	public void openSocket(int port) throws Exception {
		socket = new DatagramSocket(port, inetBind);
		portListen = socket.getLocalPort();
	}

	/**
	 * This variable keeps the port number following the one used in the preceding
	 * <code>openSocket</code> calls with a port range. 
	 */
	protected static int portLastUse = 0;

	/**
	 * To be limited by the range given, this method creates socket automatically
	 * on any available port. 
	 * 
	 * @param portFrom starting point
	 * @param portTo ending point 
	 */
	public void openSocket(int portFrom, int portTo) throws Exception {
		openSocket(portFrom, portTo, USE_NORMAL);
	}

	/**
	 * To be limited by the range given, this method creates socket automatically. 
	 * If <code>mode</code> is <code>USE_EVEN</code>, it binds a socket to an even port. If
	 * <code>mode</code> is <code>USE_ODD</code>, it binds a socket to an odd port. Otherwise this
	 * method chooses any available port. 
	 * 
	 * @param portFrom starting point
	 * @param portTo ending point 
	 * @param mode <code>USE_EVEN</code>,<code>USE_ODD</code>, or <code>USE_NORMAL</code> 
	 */
	public void openSocket(int portFrom, int portTo, int mode) throws Exception {
		// setup environment
		if (portFrom > portTo) {
			int temp = portFrom;
			portFrom = portTo;
			portTo = temp;
		}
		DatagramSocket socket = null;

		int i, ltemp = PacketEx.portLastUse;
		if (mode == USE_EVEN) {
			// Bounds move inward to the wanted parity: 10001-10010 becomes 10002-10010. A range
			// with no such port ends in BindException.
			if ((portFrom & 0x1) == 1) {
				portFrom++;
			}
			if ((portTo & 0x1) == 1) {
				portTo--;
			}
			// The shared start point is reset to portFrom when it lies outside the range or on
			// either edge. Otherwise it is rounded up to the wanted parity.
			if (ltemp <= portFrom || ltemp >= portTo) {
				ltemp = portFrom;
			} else {
				if ((ltemp & 0x1) == 1) {
					ltemp++;
				}
			}

			// Scan from the last start point to the top, then wrap from the bottom up to just
			// below it.
			for (i = ltemp; i <= portTo; i += 2) {
				try {
					socket = new DatagramSocket(i, inetBind);
					break;
				} catch (Exception ign) {
				}
			}
			if (socket == null) {
				for (i = portFrom; i < ltemp; i += 2) {
					try {
						socket = new DatagramSocket(i, inetBind);
						break;
					} catch (Exception ign) {
					}
				}
			}
		} else if (mode == USE_ODD) {
			if ((portFrom & 0x1) == 0) {
				portFrom++;
			}
			if ((portTo & 0x1) == 0) {
				portTo--;
			}
			if (ltemp <= portFrom || ltemp >= portTo) {
				ltemp = portFrom;
			} else {
				if ((ltemp & 0x1) == 0) {
					ltemp++;
				}
			}

			for (i = ltemp; i <= portTo; i += 2) {
				try {
					socket = new DatagramSocket(i, inetBind);
					break;
				} catch (Exception ign) {
				}
			}
			if (socket == null) {
				for (i = portFrom; i < ltemp; i += 2) {
					try {
						socket = new DatagramSocket(i, inetBind);
						break;
					} catch (Exception ign) {
					}
				}
			}
		} else {
			if (ltemp < portFrom || ltemp > portTo) {
				ltemp = portFrom;
			}

			for (i = ltemp; i <= portTo; i++) {
				try {
					socket = new DatagramSocket(i, inetBind);
					break;
				} catch (Exception ign) {
				}
			}
			if (socket == null) {
				for (i = portFrom; i < ltemp; i++) {
					try {
						socket = new DatagramSocket(i, inetBind);
						break;
					} catch (Exception ign) {
					}
				}
			}
		}

		if (socket != null) {
			// The next search starts just past the bound port. Parity modes add one more, so
			// binding 10002 in even mode starts the next call at 10004.
			ltemp = i + 1;
			if (mode != USE_NORMAL) {
				ltemp++;
			}
			PacketEx.portLastUse = ltemp;
		} else {
			throw new BindException("Address already in use: Cannot bind (" + PacketEx.portLastUse + ")");
		}

		openSocket(socket);
	}

	public DatagramSocket getSocket() {
		return socket;
	}

	public int getLocalPort() {
		if (socket == null) {
			return 0;
		} 
		else {
			return socket.getLocalPort();

		}
	}

	public int getRemotePort() {
		if (socket == null) {
			return 0;
		} 
		else {
			return socket.getPort();
		}
	}

	/**
	 * This method closes <code>DatagramSocket</code> held by this instance.
	 */
	public void closeSocket() {
		DatagramSocket s = socket;
		if (s == null) {
			return;
		}
		// The field is cleared first. With bNeedCache set, the socket is dropped from this
		// instance but left open.
		socket = null;
		if (!bNeedCache) {
			try {
				if (!s.isClosed()) {
					s.close();
				}
			} catch (Exception ign) {
			}
		}
	}

	public boolean isClosed() {
		// True once the field is null, even if the socket was left open.
		return this.socket == null;
	}

	/**
	 * The <code>start</code> method of <code>java.lang.Thread</code> is overridden
	 * to set the variable <code>timeStart</code> and <code>cntPacket</code>.
	 * @see MessageableThread#start()
	 */
	public void start() {
		// Counters reset just before the thread runs; nothing starts when isReady() is false.
		if (isReady()) {
			timeStart = System.currentTimeMillis();
			cntPacket = 0;
			super.start();
		}
	}

	/**
	 * to keep information of
	 * 1. when this thread started.
	 * 2. how many packets were counted.
	 */
	public long cntPacket = 0;
	public long timeStart = 0;
	public boolean bNeedCache = false;

	/**
	 * The number of packets per second.
	 * 
	 * @return the number of packets per second
	 */
	public int getPacketPerSec() {
		return getPacketPerSec(cntPacket);
	}

	/**
	 * The number of packets per second for the specified count <code>cnt</code> is returned
	 * using <code>timeStart</code> information.
	 * @param cnt number of packets
	 * @return packets per second, or 0 when it cannot be computed
	 */
	public int getPacketPerSec(long cnt) {
		long now = System.currentTimeMillis();
		if (cnt > 0 && timeStart > 0 && now > timeStart) {
			// Whole seconds by integer division: 2500 packets after 1999 ms gives t = 1 and 2500.
			// Under one second yields 0.
			long t = (now - timeStart) / 1000;
			if (t > 0) {
				return (int) (cnt / t);
			}
		}
		return 0;
	}

	/**
	 * This method finally stops the PacketEx thread.
	 */
	public void toDie() {
		try {
			// Failures of the parent shutdown are swallowed so the socket can still be closed.
			super.toDie();
		} catch (Throwable ign) {
		}
		if (isReady()) {
			closeSocket();
		}
	}


	public void toOnDeathbed() {
		super.toOnDeathbed();
		if (isReady()) {
			closeSocket();
		}
	}

	/**
	 * This method collects instances of <code>PacketEx</code> from all threads existing
	 * in this JVM.
	 * @return the <code>PacketEx</code> threads found
	 */
	public static PacketEx[] getArryPacketEx() {
		ArrayList list = new ArrayList();
		// Extra slots give headroom because threads may start between the count and enumerate.
		// Thread.enumerate drops any that do not fit and sees only the current thread group and
		// its subgroups.
		Thread[] thtocall = new Thread[Thread.activeCount() + 3];
		Thread.enumerate(thtocall);
		for (int j = 0; j < thtocall.length; j++) {
			if (thtocall[j] instanceof PacketEx) {
				list.add(thtocall[j]);
			}
		}
		PacketEx[] pexs = new PacketEx[list.size()];
		list.toArray(pexs);
		return pexs;
	}
}
