package com.galvetix.net.connection;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;

import java.net.ServerSocket;
import java.net.Socket;

/**SocketOptionConnection<br>
 * socket option parameters<br>
 * (SO_KEEPALIVE, SO_TIMEOUT, SO_LINGER, TCP_NODELAY, SO_SNDBUF, SO_RCVBUF, TOS, SO_REUSEADDR) 
 */
public class SocketOptionConnection {
	
	/** default value of socket option SO_KEEPALIVE */
	public static final boolean DEFAULT_SO_KEEPALIVE		= true;
	
	/** default value of socket option SO_TIMEOUT on client side */
	public static final int DEFAULT_SO_TIMEOUT_CLIENT		= 1200;
	
	/** default value of socket option SO_TIMEOUT on server side */
	public static final int DEFAULT_SO_TIMEOUT_SERVER		= 0;
	
	/** default value of socket option SO_LINGER */
	public static final int DEFAULT_SO_LINGER 				= -1;		// do not call setSoLinger()
	
	/** default value of socket option SO_SNDBUF */
	public static final int DEFAULT_SO_SNDBUF 				= -1;		// do not call setSendBufferSize()
	
	/** default value of socket option SO_RCVBUF */
	public static final int DEFAULT_SO_RCVBUF 				= -1;		// do not call setReceiveBufferSize()
		
	/** default value of socket option TOS */
	public static final int DEFAULT_TOS 					= -1;		// do not call setTrafficClass()
	
	/** default value of socket option TCP_NODELAY */
	public static final byte DEFAULT_TCP_NODELAY 			= 0;			// do not call setTcpNoDelay

	/** default value of socket option SO_REUSEADDR */
	public static final byte DEFAULT_SO_REUSEADDR			= 0;			// do not call setReuseAddress
	
	
	/** socket option parameter SO_KEEPALIVE */
	public boolean SO_KEEPALIVE			= DEFAULT_SO_KEEPALIVE;
	
	/** socket option parameter SO_TIMEOUT for connection sockets */
	public int SO_TIMEOUT_CLIENT		= DEFAULT_SO_TIMEOUT_CLIENT;

	/** socket option parameter SO_TIMEOUT for server socket */
	public int SO_TIMEOUT_SERVER		= DEFAULT_SO_TIMEOUT_SERVER;
	
	/** socket option parameter SO_LINGER */
	public int SO_LINGER				= DEFAULT_SO_LINGER;
	
	/** socket option parameter SO_SNDBUF */
	public int SO_SNDBUF				= DEFAULT_SO_SNDBUF;
	
	/** socket option parameter SO_RCVBUF for outgoing connection and server socket */
	public int SO_RCVBUF				= DEFAULT_SO_RCVBUF;
	
	/** socket option parameter TOS */
	public int TOS						= DEFAULT_TOS;
	
	/** socket option parameter TCP_NODELAY */
	public byte TCP_NODELAY				= DEFAULT_TCP_NODELAY;
	
	/** socket option parameter SO_REUSEADDR for outgoing connection and server socket */
	public byte SO_REUSEADDR			= DEFAULT_SO_REUSEADDR;
	
	/** performance preference: connection time */
	public int performanceConnTime		= -1;
	
	/** performance preference: latency */
	public int performanceLatency		= -1;
	
	/** performance preference: bandwidth */
	public int performanceBandwidth		= -1;

	
	
	/** use timertask for connection */
	public boolean flagUseTimer			= true;
	
	/** default closing wait time */
	public static final long DEFAULT_LEN_WAIT_CLOSING = 5000L;
	
	/** closing wait time: length of waiting for disconnection (if still connected) */
	public long lenWaitClosing = DEFAULT_LEN_WAIT_CLOSING;
	
	
//------------------------------------------------------------------------------------------
//  Constructor
//------------------------------------------------------------------------------------------
	/**
	 * A constructor.<br>
	 * Following socket option envrnmt-parameters are loaded.<br>
	 * (If not found, default parameters are applied.)<br>
	 * <br>
	 * <li>:keepalive.use<br>
	 * <li>:sotimeout.client, :sotimeout.server: -1 means no option.<br>
	 * <li>:solinger: -1 means no option.<br>
	 * <li>:send.bufsize: bytes. -1 means system default.<br>
	 * <li>:recv.bufsize: bytes. -1 means system default.<br>
	 * <li>:tos: hexadecimal. -1 means no operation.<br>
	 * <li>:nodelay<br>
	 * <li>:reuse<br>
	 * <li>:performance.preferences: three digits (connection time, latency, bandwidth)<br>
	 * <li>:wait.closing<br>
	 * <li>:timer.use: true(default) or false
	 * <br>
	 * @param env envrnmt-object
	 * @param owner owner name of this connection
	 */
	public SocketOptionConnection(Envrnmt env, String owner) {
		// Keys are looked up under the owner prefix, e.g. "sip.keepalive.use" for owner "sip". Any
		// key that is missing falls back to the class DEFAULT_ constant.
		read(env, owner);
	}
	

	/**
	 * Keeps every field at its default. The static applyForOutgoing uses this and then calls
	 * read(def, env, owner).
	 */
	public SocketOptionConnection() {
	}

	
	
//------------------------------------------------------------------------------------------
//  getter / setter
//------------------------------------------------------------------------------------------
	/**
	 * set socket option parameters (from Envrnmt).
	 * @param env envrnmt
	 * @param owner parameter prefix
	 */
	public void read(Envrnmt env, String owner) {
		// socket options
		this.SO_KEEPALIVE = env.getFlag(owner + ".keepalive.use", DEFAULT_SO_KEEPALIVE);
		// A negative timeout means apply() and applyServer() skip setSoTimeout. 0 means an
		// infinite timeout, and the client default of 1200 is in milliseconds.
		this.SO_TIMEOUT_CLIENT  = env.getInt(owner + ".sotimeout.client" , DEFAULT_SO_TIMEOUT_CLIENT );
		this.SO_TIMEOUT_SERVER  = env.getInt(owner + ".sotimeout.server" , DEFAULT_SO_TIMEOUT_SERVER );
		// -1 leaves linger untouched. 0 or more enables linger for that many seconds, and 0 makes
		// close discard unsent data.
		this.SO_LINGER  = env.getInt(owner + ".solinger", DEFAULT_SO_LINGER);
		this.SO_SNDBUF  = env.getInt(owner + ".send.bufsize" , DEFAULT_SO_SNDBUF );
		this.SO_RCVBUF  = env.getInt(owner + ".recv.bufsize" , DEFAULT_SO_RCVBUF );
		// The value is read as hexadecimal, so "1a" gives 26. A negative value skips
		// setTrafficClass.
		this.TOS        = env.getHexInt(owner + ".tos", DEFAULT_TOS);
		// This is a three-state byte. 0 leaves the option untouched, 1 sets it true, and any other
		// value sets it false.
		this.TCP_NODELAY= env.getFlagOrAuto(owner + ".nodelay",  DEFAULT_TCP_NODELAY);
		this.SO_REUSEADDR= env.getFlagOrAuto(owner + ".reuse",  DEFAULT_SO_REUSEADDR);

		// Only exactly three characters are used, one per preference. For example, "012" gives
		// conn time 0, latency 1 and bandwidth 2. Any other length keeps the current values, which
		// are -1 on a new instance.
		String perf = env.getStrTrim(owner + ".performance.preferences");
		if (perf != null && perf.length() == 3) {
			this.performanceConnTime = perf.charAt(0) - '0';
			this.performanceLatency  = perf.charAt(1) - '0';
			this.performanceBandwidth= perf.charAt(2) - '0';
		}
		
		// timer settings
		this.flagUseTimer = env.getFlag(owner + ".timer.use", this.flagUseTimer);
		this.lenWaitClosing = env.getLong(owner + ".wait.closing", this.lenWaitClosing);
	}

	/**
	 * set socket option parameters.
	 * If parameter is not defined, use values of default.
	 * @param def default parameter settings
	 * @param env envrnmt
	 * @param owner parameter prefix
	 */
	public void read(SocketOptionConnection def, Envrnmt env, String owner) {
		// socket options
		this.SO_KEEPALIVE = env.getFlag(owner + ".keepalive.use"  , def.SO_KEEPALIVE );
		// SO_TIMEOUT_SERVER is not read here. It keeps this object's current value.
		this.SO_TIMEOUT_CLIENT  = env.getInt(owner + ".sotimeout.client" , def.SO_TIMEOUT_CLIENT );
		this.SO_LINGER  = env.getInt(owner + ".solinger", def.SO_LINGER);
		this.SO_SNDBUF  = env.getInt(owner + ".send.bufsize" , def.SO_SNDBUF);
		this.SO_RCVBUF  = env.getInt(owner + ".recv.bufsize" , def.SO_RCVBUF);
		this.TOS        = env.getHexInt(owner + ".tos", def.TOS);
		this.TCP_NODELAY= env.getFlagOrAuto(owner + ".nodelay",  def.TCP_NODELAY);
		this.SO_REUSEADDR= env.getFlagOrAuto(owner + ".reuse",  def.SO_REUSEADDR);

		String perf = env.getStrTrim(owner + ".performance.preferences");
		// When the key is absent or not three characters long, all three preferences are copied
		// from def together.
		if (perf != null && perf.length() == 3) {
			this.performanceConnTime = perf.charAt(0) - '0';
			this.performanceLatency  = perf.charAt(1) - '0';
			this.performanceBandwidth= perf.charAt(2) - '0';
		}
		else {
			this.performanceConnTime = def.performanceConnTime;
			this.performanceLatency  = def.performanceLatency;
			this.performanceBandwidth= def.performanceBandwidth;
		}
		
		// timer settings
		this.flagUseTimer = env.getFlag(owner + ".timer.use", def.flagUseTimer);
		this.lenWaitClosing = env.getLong(owner + ".wait.closing", def.lenWaitClosing);
	}
	
	
//------------------------------------------------------------------------------------------
//  socket options and bind
//------------------------------------------------------------------------------------------
	/**
	 * apply socket options
	 * @param ser server socket
	 * @param logger writer
	 * @param header header string
	 */
	public void applyServer(ServerSocket ser, Logging logger, String header) {
		// Each option is set on its own, and a failure is only logged (when logger is not null).
		// The remaining options are still applied.
		if (SO_TIMEOUT_SERVER >= 0) {
			try { ser.setSoTimeout(SO_TIMEOUT_SERVER); } catch(Exception e) { if (logger!=null)logger.filewriteln(header + e.toString());}
		}
		
		if (SO_RCVBUF >= 0) {
			try { ser.setReceiveBufferSize(SO_RCVBUF); } catch(Exception e) { if (logger!=null)logger.filewriteln(header + e.toString());}
		}

		// 0 skips the call, 1 enables reuse, and any other value disables it.
		if (SO_REUSEADDR != 0) {
			try { ser.setReuseAddress(SO_REUSEADDR == 1); } catch(Exception e) { if (logger!=null)logger.filewriteln(header + e.toString());}
		}
		
		// Only the conn time value is checked. Latency and bandwidth are passed through even when
		// they are -1.
		if (performanceConnTime >= 0) {
			try { ser.setPerformancePreferences(performanceConnTime, performanceLatency, performanceBandwidth); } catch(Exception e) { if (logger!=null)logger.filewriteln(header + e.toString());}
		}
	}
	
	/** apply socket option */
	public void apply(Socket so, Logging logger, String header) {
		// Keepalive has no "skip" value, so it is always set.
		try { so.setKeepAlive(SO_KEEPALIVE); } catch(Exception e) { if (logger!=null)logger.filewriteln(header + e.toString());}
		if (SO_TIMEOUT_CLIENT  >= 0) {
			try { so.setSoTimeout(SO_TIMEOUT_CLIENT ); } catch(Exception e) { if (logger!=null)logger.filewriteln(header + e.toString());}
		}
		if (SO_LINGER  >= 0) {
			try { so.setSoLinger(true, SO_LINGER ); } catch(Exception e) { if (logger!=null)logger.filewriteln(header + e.toString());}
		}
		if (SO_SNDBUF  >= 0) {
			try { so.setSendBufferSize(SO_SNDBUF ); } catch(Exception e) { if (logger!=null)logger.filewriteln(header + e.toString());}
		}
		if (TOS >= 0) {
			try { so.setTrafficClass(TOS ); } catch(Exception e) { if (logger!=null)logger.filewriteln(header + e.toString());}
		}
		if (TCP_NODELAY != 0) {
			try { so.setTcpNoDelay(TCP_NODELAY == 1); } catch(Exception e) { if (logger!=null)logger.filewriteln(header + e.toString());}
		}
		if (performanceConnTime >= 0) {
			try { so.setPerformancePreferences(performanceConnTime, performanceLatency, performanceBandwidth); } catch(Exception e) { if (logger!=null)logger.filewriteln(header + e.toString());}
		}
	}
	
	/** apply socket option for outgoing connection */
	public void applyForOutgoing(Socket so, Logging logger, String header) {
		// Receive buffer and address reuse take full effect only before the socket is bound or
		// connected, so call this before connect.
		apply(so, logger, header);
		
		if (SO_RCVBUF >= 0) {
			try { so.setReceiveBufferSize(SO_RCVBUF); } catch(Exception e) { if (logger!=null)logger.filewriteln(header + e.toString());}
		}

		if (SO_REUSEADDR != 0) {
			try { so.setReuseAddress(SO_REUSEADDR == 1); } catch(Exception e) { if (logger!=null)logger.filewriteln(header + e.toString());}
		}
	}
	

	/**
	 * apply socket option for outgoing connection to socket.<br>
	 * Parameters not found under the prefix are taken from the default settings.<br> 
	 * @param def default parameter settings
	 * @param env envrnmt
	 * @param prefix parameter prefix
	 * @param so socket
	 * @param logger log
	 * @param header header string
	 */
	public static void applyForOutgoing(
			SocketOptionConnection def, Envrnmt env, String prefix, 
			Socket so, Logging logger, String header) {
		
		// The temporary instance starts from the constants, then read() overrides it from env,
		// falling back to def.
		SocketOptionConnection opt = new SocketOptionConnection();
		opt.read(def, env, prefix);
		opt.applyForOutgoing(so, logger, header);
	}
	
	/**
	 * apply socket option for outgoing connection to socket.<br>
	 * @param env envrnmt
	 * @param prefix parameter prefix
	 * @param so socket
	 * @param logger log
	 * @param header header string
	 */
	public static void applyForOutgoing(
			Envrnmt env, String prefix, 
			Socket so, Logging logger, String header) {
		
		// Keys missing under the prefix fall back to the class constants, not to any shared
		// settings.
		SocketOptionConnection opt = new SocketOptionConnection(env, prefix);
		opt.applyForOutgoing(so, logger, header);
	}
	
	
	
//------------------------------------------------------------------------------------------
//  Utility
//------------------------------------------------------------------------------------------
	public static String dump(Socket so, String head) {
		// Each getter is guarded on its own, so a closed or failing socket still yields every
		// label, with an empty value. SO_LINGER shows -1 when linger is disabled.
		StringBuilder sb = new StringBuilder();
		
		sb.append(head);
		sb.append("SocketOption: SO_KEEPALIVE=");
		try {sb.append(so.getKeepAlive() ? 'T' : 'F');  } catch(Exception e) {}
		sb.append("  TCP_NODELAY="); 
		try {sb.append(so.getTcpNoDelay() ? 'T' : 'F'); } catch(Exception e) {}
		sb.append("  SO_REUSEADDR="); 
		try {sb.append(so.getReuseAddress() ? 'T' : 'F'); } catch(Exception e) {}
		sb.append("  TOS=0x");
		try {sb.append(Integer.toHexString(so.getTrafficClass()));} catch(Exception e) {}
		sb.append('\n');
		
		sb.append(head);
		sb.append("SocketOption: SO_TIMEOUT=");
		try {sb.append(so.getSoTimeout()); } catch(Exception e) {}
		sb.append("  SO_LINGER=");
		try { sb.append(so.getSoLinger()); } catch(Exception e) {}
		sb.append("  SO_SNDBUF=");
		try { sb.append(so.getSendBufferSize());} catch(Exception e) {}
		sb.append("  SO_RCVBUF=");
		try { sb.append(so.getReceiveBufferSize());} catch(Exception e) {}
		sb.append('\n');
		
		return sb.toString();
	}
}
