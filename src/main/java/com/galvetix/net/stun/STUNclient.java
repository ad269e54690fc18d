package com.galvetix.net.stun;

import com.galvetix.common.Envrnmt;
import com.galvetix.net.AddrPort;
import com.galvetix.net.PacketEx;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Hashtable;

// utility class to access STUN server
// a STUN server is given by the environment parameter "net.stun.server"

public class STUNclient {

	public static final int MODE_RECV = 0;
	public static final int MODE_PUT = 1;

	public static final int RESEND_MAX_COUNTER = 5;
	public static final int TIME_OUT = 1000;

	public static final int STUN_SV_DOWN_THRESHOLD = 5;

	Envrnmt env = null;
	public AddrPort apStunSv = null;
	static Hashtable hashRecvPacket = new Hashtable(); // local port -> (STUNclient waiting | STUNpacket received)
	public STUNcacheTable cacheTable = new STUNcacheTable();
	int portRecent = 0;
	int resendCounter = RESEND_MAX_COUNTER;
	int timeoutSocket = TIME_OUT;
	int cntServerDown = 0;
	long timeServerDown = 0; // time of the last failure; a down server is asked again after cacheTable.interval

	/**
	 * Constructor for STUN
	 * @param env environment parameters
	 */
	public STUNclient(Envrnmt env) throws Exception {
		init(env);
	}

	/**
	 * initialize STUN params
	 * @param env environment parameters
	 */
	public void init(Envrnmt env) throws Exception {
		this.env = env;
		String sv = env.getStr("net.stun.server");
		if (sv != null && sv.length() > 0) {
			apStunSv = new AddrPort(sv, STUNpacket.STUN_PORT);
		}
		cacheTable.interval = env.getLong("net.stun.interval", STUNcacheTable.TIME_INTERVAL);
		resendCounter = env.getInt("net.stun.resend", RESEND_MAX_COUNTER);
		timeoutSocket = env.getInt("net.stun.timeout", TIME_OUT);
	}

	/**
	 * resolve with the last local port number, or zero which is just about equivalent.
	 * @return STUNresult
	 */
	public STUNresult resolve() throws Exception {
		STUNresult result = cacheTable.get(portRecent);
		if (result != null) return result;
		return resolve(0);
	}

	/**
	 * resolve with a specified local port number.
	 * and returns a local mapped IP address and port pair
	 * if the STUN server returns the Mapped-Address respond.
	 * the STUN server address has to be provided via the environment parameters
	 * @param port local port
	 * @return STUNresult holding the mapped address
	 */
	public STUNresult resolve(int port) throws Exception {

		if (port > 0) {
			STUNresult result = cacheTable.get(port);
			if (result != null) return result;
		}

		if (apStunSv == null) return null;
		DatagramSocket socket = new DatagramSocket(port, PacketEx.getBindAddress());
		try {
			socket.setSoTimeout(timeoutSocket);
			return resolveSub(socket, MODE_RECV);
		}
		finally {
			socket.close();
		}
	}

	public STUNresult resolve(DatagramSocket socket, int mode) throws Exception {
		STUNresult result = cacheTable.get(socket.getLocalPort());
		if (result != null) return result;
		if (apStunSv == null) return null;
		return resolveSub(socket, mode);
	}

	STUNresult resolveSub(DatagramSocket socket, int mode) throws Exception {

		if (cntServerDown > STUN_SV_DOWN_THRESHOLD && timeServerDown + cacheTable.interval > System.currentTimeMillis()) return null;

		int locport = socket.getLocalPort();
		DatagramPacket packet = null;
		STUNpacket request = new STUNpacket(STUNpacket.MT_BIND_REQ);
		byte[] bsndreq = request.getData();
		packet = new DatagramPacket(bsndreq, bsndreq.length, apStunSv.getInetAddr(), apStunSv.port);

		STUNpacket respond = null;
		DatagramPacket returned = null;
		if (mode == MODE_RECV) {
			byte[] buf = new byte[STUNpacket.PACKET_SIZE];
			returned = new DatagramPacket(buf, buf.length);

		}

		int resend_counter = resendCounter;
		Integer sockport = Integer.valueOf(locport);
		// register this client so that put() stores responses for this port
		hashRecvPacket.put(sockport, this);

		try {
		while (true) {
			socket.send(packet);
			try {
				if (mode == MODE_RECV) {
					returned.setLength(STUNpacket.PACKET_SIZE);
					socket.receive(returned);
					respond = (returned != null) ? new STUNpacket(returned.getData()) : null;
				}
				else {
					respond = receive(locport, timeoutSocket);
				}
			}
			catch (Exception ex) {
				respond = null;
			}
			if (respond != null) {
				if (!request.isSameTranID(respond)) {
					hashRecvPacket.put(sockport, this);
					continue;
				}
				else {
					cntServerDown = 0;
					AddrPort apMapped = respond.getAddrPort(Attribute.AT_MAPPED_ADDRESS);
					if (apMapped == null) return null;
					STUNresult result = new STUNresult();
					result.apMapped = apMapped;
					result.apServer = apStunSv;
					result.port = locport;
					result.update = System.currentTimeMillis();
					cacheTable.put(locport, result);
					portRecent = locport;
					return result;
				}
			}
			if (--resend_counter <= 0) {
				cntServerDown++;
				timeServerDown = System.currentTimeMillis();
				return null;
			}
		}
		}
		finally {
			hashRecvPacket.remove(sockport);
		}
	}

	synchronized STUNpacket receive(int locport, long interval) throws Exception {
		final Integer sockport = Integer.valueOf(locport);
		long time_end = System.currentTimeMillis() + interval;
		Object resultPacket = null;
		do {
			resultPacket = hashRecvPacket.get(sockport);
			if (resultPacket != null && resultPacket != this) {
				hashRecvPacket.remove(sockport);
				return (STUNpacket) resultPacket;
			}
			wait(1);
		} while (time_end >= System.currentTimeMillis());
		return null;
	}

	public static void put(int locport, DatagramPacket packet) throws Exception {
		Integer packetSocket = Integer.valueOf(locport);
		if (hashRecvPacket.get(packetSocket) != null) {
			hashRecvPacket.put(packetSocket, new STUNpacket(packet.getData()));
		}
	}

	public void cachePut(int port, AddrPort apMapped) throws Exception {
		STUNresult result = new STUNresult();
		result.apMapped = apMapped;
		result.apServer = null;
		result.port = port;
		result.update = System.currentTimeMillis();
		cacheTable.put(port, result);
		portRecent = port;
	}

}
