/*
 * Runs the TLS server socket that carries SIP over secure WebSocket, and opens outgoing secure
 * WebSocket connections as well. The constructor reads "net.sip.wss.*" settings from Envrnmt,
 * configures and binds the server socket, and registers the listener under its local port. run()
 * accepts sockets in a loop. It filters each one through the block list and the active-connection
 * cap, applies per-socket options, and checks the TLS session before wrapping the socket in a
 * started SIPwssConnection. createConnection() builds the client side from the same keys and binds
 * to the listener's local address. When the loop ends, the server socket is closed and the
 * registration is removed.
 */
package com.galvetix.net.sip.sv.transport.wss;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.common.SIPlistener;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SvInfo;
import com.galvetix.net.sip.transport.SIPtransportConnection;
import com.galvetix.net.sip.transport.SIPtransportListener;
import com.galvetix.net.transport.tls.TlsCommon;
import com.galvetix.net.transport.tls.TlsExException;
import com.galvetix.net.transport.tls.TlsListenerInterface;
import com.galvetix.net.transport.tls.TlsSocketUtil;
import com.galvetix.net.transport.websocket.WebSocketFrameHandler;
import com.galvetix.net.transport.websocket.WebSocketUtil;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrUtil;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Option fields hold -1 to mean "leave the system default". run() applies only values of zero or
 * more.
 */
public class SIPwssListener extends SIPtransportListener implements TlsListenerInterface {
	/**
	 * Default backlog passed to bind() when "net.sip.wss.size.queue" is not set.
	 */
	public static final int MAX_QUEUE      = 50;
	//-- socket timeout
	public static final int TIMEOUT_SERVER = 0;    // 0=infinite
	/**
	 * Default read timeout in milliseconds for accepted sockets, through lenSoTimeout, and for
	 * outgoing sockets.
	 */
	public static final int TIMEOUT_CLIENT = 1200;
	/**
	 * Default timeout in milliseconds for connect() in createConnection().
	 */
	public static final int TIMEOUT_CONNECT = 800;


	Envrnmt env = null;
	Logging log = null;
	LogLevel loglevel;
	/**
	 * Rejected handshakes are written to the log file only when bLoggingReject is set.
	 */
	boolean bLoggingReject = false,
	        bLoggingSystem = false,
	        bLoggingDebug  = false;

	SSLServerSocket socketServer = null;
	AddrPort apLocal = null;
	/**
	 * Zero means no cap. Both the accept loop and createConnection compare it with
	 * SIPwssConnection.countsActive().
	 */
	int maxActiveConnection = 0;
	//-- Connection
	boolean bUseTimer = true;
	long lenWaitClosing = SIPtransportConnection.LEN_WAIT_CLOSING;  // wait for closing socket
	//--- Socket
	boolean flagKeepAlive = true;
	/**
	 * Three states: -1 leaves TCP_NODELAY untouched, 0 turns it off, 1 turns it on.
	 */
	int     modeNoDelay  = -1;
	int     tosConnection = -1;
	int     lenSoTimeout = -1;
	int     lenSoLinger  = -1;
	int     sizeSendBuffer = -1;




//#############################################################
// construction - Transport Listener
//#############################################################

@Override
public String getTransportType(){ return "WSS"; }

public SIPwssListener(SIPlistener listener, Envrnmt env, Logging log)
                                                  throws Exception {
	super();

	//----
	this.listener = listener;
	this.env = env;
	this.log = log;
	loglevel = new LogLevel(
		env.getInt("net.wss.loglevel.console",0),
		env.getInt("net.wss.loglevel.file",   11));
	log.println("wss-listener: start",loglevel,1);
	// bLoggingSystem decides whether TlsCommon receives the logger. bLoggingDebug gates the
	// any-cert notice in createConnection().
	bLoggingSystem = loglevel.Require(1);
	bLoggingDebug  = loglevel.Require(64);

	//---- log reject connection
	bLoggingReject = env.getFlag("net.sip.wss.log.reject",bLoggingReject);

	//---- listener thread priority
	setPriority(env.getInt("net.sip.wss.listener.thread.priority",Thread.NORM_PRIORITY));


	//---- make socket
	socketServer = TlsCommon.createServerSocket(env,
	                          bLoggingSystem?log:null);

	//---- configuration
	TlsCommon.configureServerSocket(env,"net.sip.wss",socketServer);

	//---- log info
	if (log!=null && env.getFlag("net.sip.wss.log.dump.info",false)){
		log.filewriteln(TlsCommon.dumpTLSinfo(socketServer));
	}


	//-- performance preferences
	//-- one digit each for connectionTime/latency/bandwidth
	String strPPs = null;       
	// Exactly three characters are needed, one digit each for connection time, latency and
	// bandwidth. For example, "012" becomes (0,1,2). Any other length is ignored.
	if ((strPPs=env.getStrTrim("net.sip.wss.performance.preferences"))!=null
		&& strPPs.length()==3){
		int c1 = strPPs.charAt(0) - '0',
		    c2 = strPPs.charAt(1) - '0',
		    c3 = strPPs.charAt(2) - '0';
		socketServer.setPerformancePreferences(c1,c2,c3);
	}
	//-- receive buffer size
	String strSize = null;
	// A value that is not a number makes parseInt throw, and that exception leaves the
	// constructor.
	if ((strSize=env.getStrTrim("net.sip.wss.recv.bufsize"))!=null){
		socketServer.setReceiveBufferSize(Integer.parseInt(strSize));
	}
	//-- reuse 
	String strReuse = null;      
	if ((strReuse=env.getStrTrim("net.sip.wss.reuse"))!=null){
		// detectFlag falls back to the socket's current setting when the text is not recognised as
		// a flag.
		socketServer.setReuseAddress(
			StrUtil.detectFlag(strReuse,socketServer.getReuseAddress()));
	}
	//-- timeout
	String strSoTimeoutServer = null;
	// With 0, accept() blocks indefinitely. A positive value makes accept() throw
	// SocketTimeoutException, which run() treats as one idle loop pass.
	if ((strSoTimeoutServer=env.getStrTrim("net.sip.wss.sotimeout.server"))!=null) {
		socketServer.setSoTimeout(Integer.parseInt(strSoTimeoutServer));
	} else {
		socketServer.setSoTimeout(TIMEOUT_SERVER);
	
	}

	//---- connection, queues
	if (SvInfo.edition == 2) {
        maxActiveConnection = 2;
    } else {
		maxActiveConnection = env.getInt("net.sip.wss.max.connection", maxActiveConnection);
	}

	int sizeQueue = env.getInt("net.sip.wss.size.queue",MAX_QUEUE);

	//---- bind
	String strIFbind = env.getStrTrim("net.sip.wss.bind.interface",
		env.getStrTrim("net.bind.interface"));
	InetAddress addrIFbind = null;
	// The wss-specific interface key falls back to "net.bind.interface". A blank or unresolvable
	// name leaves addrIFbind null, so the socket binds to all interfaces.
	if (strIFbind!=null){
		strIFbind = strIFbind.trim();
		if (strIFbind.length()>0){
			try{ addrIFbind = InetAddress.getByName(strIFbind); } catch (Exception ex){}
		}
	}
    // The port comes from "net.sip.wss.port". Otherwise it is the plain WebSocket port plus one;
    // for example, "net.sip.ws.port"=8080 gives 8081.
    int wssPort = env.getInt("net.sip.wss.port",env.getInt("net.sip.ws.port",WebSocketUtil.WS_PORT_LISTEN)+1);
	// If bind fails, the socket is closed so it is not leaked, and the original exception is
	// rethrown to the caller.
	try {
	if (addrIFbind==null){
		socketServer.bind(new InetSocketAddress(wssPort),sizeQueue);
	} else {
		socketServer.bind(new InetSocketAddress(addrIFbind,wssPort),sizeQueue);
	}
	} catch (Exception ex){
		try{ socketServer.close(); } catch (Exception ex2){}
		throw ex;
	}
	//---- check local address
	apLocal = new AddrPort(socketServer.getInetAddress(),socketServer.getLocalPort());

	//---- Connection
	bUseTimer = env.getFlag("net.sip.wss.timer.use",bUseTimer);
	// The closing-wait length is handed to every connection this listener creates in run().
	lenWaitClosing = env.getLong("net.sip.wss.wait.closing",lenWaitClosing);

	//---- Socket
	//--- no delay
	modeNoDelay = -1;
	// Any text at all enables the option check. detectFlag decides between 1 and 0, with false as
	// its fallback.
	String strND = env.getStrTrim("net.sip.wss.nodelay");
	if (strND!=null){
		modeNoDelay = StrUtil.detectFlag(strND,false)?1:0;
	}

	//--- keep alive
	flagKeepAlive = env.getFlag("net.sip.wss.keepalive.use",flagKeepAlive);

	//--- TOS
	String strTOS = null;   
	if ((strTOS = env.getStrTrim("net.sip.wss.tos"))!=null){
		// The TOS byte is given in hex; for example, "b8" yields 184 for setTrafficClass.
		tosConnection = StrUtil.hex2int(strTOS);
	} else {
		tosConnection = -1;
	} 

	//--- so_timeout
	lenSoTimeout = env.getInt("net.sip.wss.sotimeout.client",TIMEOUT_CLIENT);

	//--- linger
	lenSoLinger = env.getInt("net.sip.wss.solinger",-1);

	//--- buffer size (send)
	//--- Use system default
	sizeSendBuffer = env.getInt("net.sip.wss.send.bufsize",-1);

	// The port logged is the one actually bound, which matters when the configured port is 0.
	if (loglevel.Require(1)){
		StringBuilder sb = new StringBuilder();
		sb.append("wss-listener: listen-port=").append(apLocal.port).append('\n');
		log.println(sb.toString(),loglevel,1);
	}

	//---- Transport Listener
	putTransportListener(apLocal.port);
}




//#############################################################
// implements Runnable
//		Thread for accept()
//		- Accept()-Reject()
//		- make a Connection, start a Thread
//#############################################################

/** Accept loop <br>
 */
@Override
public void run(){
	// isRunning() is checked only between accepts. A blocking accept() is ended by close() making
	// it throw.
	while(isRunning()) {
		//---- accept new connection
		SSLSocket socketWS = null;
		try {
			//---- accept()
			socketWS = (SSLSocket)socketServer.accept();

			//---- is connectable? 
			if( ((SIPsvListener)listener).mgrBlockList != null ){
				// Loopback clients skip the block list entirely. Other clients are either dropped
				// at once or recorded as an attempt before going on.
				InetAddress addrClient = socketWS.getInetAddress();
				if (!addrClient.isLoopbackAddress()){
					if( ((SIPsvListener)listener).mgrBlockList.isBlockedIPaddr(addrClient,socketWS.getPort(),"TCP") ){
						socketWS.close();
						continue;
					}
					((SIPsvListener)listener).mgrBlockList.addAttemptIPaddr(5,addrClient);
				}
			}

			//---- max connections?
			if (maxActiveConnection>0 && maxActiveConnection<=SIPwssConnection.countsActive()){
				socketWS.close();
				continue;
			}

			//---- socket config
			if (modeNoDelay>=0)       socketWS.setTcpNoDelay(modeNoDelay>=1);
			socketWS.setKeepAlive(flagKeepAlive);   
			if (tosConnection>=0)     socketWS.setTrafficClass(tosConnection);
			if (lenSoTimeout>=0)      socketWS.setSoTimeout(lenSoTimeout);
			if (lenSoLinger>=0)       socketWS.setSoLinger(true,lenSoLinger);  
			if (sizeSendBuffer>=0)    socketWS.setSendBufferSize(sizeSendBuffer);

			//---- check secure connection
			SSLSession session = socketWS.getSession();
			String sess_prot = null;
			if (session!=null && (sess_prot=session.getProtocol())!=null && !sess_prot.equals("NONE")){
				//---- make Connection
				try{
					// The ping timer is started before start(), so the interval is in place when
					// the connection's thread begins.
					final SIPwssConnection connection =
						new SIPwssConnection(this,env,log,loglevel,socketWS);
					connection.setUseTimer(bUseTimer);
					connection.setWaitClosing(lenWaitClosing);
					if (env.getFlag("net.sip.wss.ping.use",true)){
						connection.startPingTimer(
							env.getLong("net.sip.wss.ping.interval",WebSocketFrameHandler.INTERVAL_PING));
					}
					//---- startConnection
					connection.start();
				} catch (TlsExException exTLS){
					log.println(
						 "wss-listener: EX: "+exTLS.getMessage()+
						 ": incoming="+socketWS.getInetAddress().getHostAddress(),
						 loglevel,1);
					try{ socketWS.close(); } catch (Exception ex2){}
				} catch (Exception ex){
					log.println("wss-listener: ",ex,loglevel,8);
					try{ socketWS.close(); } catch (Exception ex2){}
				}
			} else {
				//---- Couldn't create SSL Session
				//----------------------------------------
				if (bLoggingReject){
					// The reject line records both endpoints, the session text if one exists, and
					// a timestamp.
					StringBuilder sb = new StringBuilder();
					sb.append("wss-listener: reject: incoming: ").append(socketWS.getInetAddress().getHostAddress())
				  		.append(':').append(socketWS.getPort())
				  		.append(" -> ").append(socketWS.getLocalAddress().getHostAddress())
				  		.append(':').append(socketWS.getLocalPort())
				  		.append(": Couldn't create SSL session")
			      		.append(session!=null?": SSLSession="+session.toString():"")
				  		.append(" at ").append(StrDate.dateSimple());
					log.filewriteln(sb.toString());
				}
				//----------------------------------------
				socketWS.close();
			}

		} catch (SocketTimeoutException exTimeout){
			//---- ignore
			try{ if (socketWS!=null) socketWS.close(); } catch (Exception ex){}
			// This path is reached by a server-side accept timeout, or by a read timeout during
			// the handshake. The half-open socket is closed and the loop continues.
			socketWS=null;
		} catch (Exception ex){
			//---- shutdown socket
			try{ if (socketWS!=null) socketWS.close(); } catch (Exception ex2){}
			socketWS=null;
			// Exceptions are logged only while still running. The SocketException that accept()
			// throws when close() shuts the socket is therefore silent.
			if (isRunning()){
				log.println("wss-listener: ",ex,loglevel,8);
			}
		}
	}

	// After the loop, the registration made in the constructor is undone.
	log.println("wss-listener: close port",loglevel,1);
	//---- close
	close();

	//---- delete transport listener
	removeTransportListener();
}

@Override
public void close(){
	// The isClosed() guard lets close() be called more than once, from run() and from outside.
	if (socketServer!=null && !socketServer.isClosed()){
		try {
			socketServer.close();
		} catch (Exception ex){
			log.println("wss-listener: ",ex,loglevel,8);
		}
	}
}

//#############################################################
// Make Connection by request  ( for client )
//#############################################################

@Override
public SIPtransportConnection createConnection(AddrPort relay)
                                               throws Exception {
	// Uses the Envrnmt given to the constructor, so settings match the listener's own.
	return createConnection(relay,env);
}

@Override
public SIPtransportConnection createConnection(
	AddrPort relay, Envrnmt env) throws Exception {

	// Unlike the accept loop, reaching the cap here throws a ConnectException to the caller
	// instead of closing silently.
	if (maxActiveConnection>0 && maxActiveConnection<=SIPwssConnection.countsActive()){
		throw new ConnectException("reach the max number of active connections");
	}
	// When set, the socket is created to accept any certificate from the peer.
	boolean flagAnyCert = env.getFlag("net.sip.wss.accept.anycert",false);
	if (bLoggingDebug && flagAnyCert){
		log.filewriteln("wss-listener: accept any cert: "+relay.toString());
	}

	SSLSocket socketWS = TlsSocketUtil.createConnectionSocket(flagAnyCert);
	//---- socket config
	try {
		// Protocols are read as "net.sip.wss.protocol.1", ".2" and so on, and reading stops at the
		// first missing index. With .1 and .2 set but not .3, two protocols are enabled; a gap at
		// .2 hides .3.
		if (env.getStrTrim("net.sip.wss.protocol.1")!=null){
			ArrayList pts = new ArrayList();
			for (int i=1;;i++){
				String p = env.getStrTrim("net.sip.wss.protocol."+i);
				if (p==null) break;
				pts.add(p);
			}
			if (pts.size()>0){
				String[] c = new String[pts.size()];
				pts.toArray(c);
				socketWS.setEnabledProtocols(c);
			}
		}
		String strFlag = null;
		// Client options are read from the env on each call instead of from the cached fields.
		// Each one falls back to the socket's current value or leaves it unchanged.
		if ((strFlag=env.getStrTrim("net.sip.wss.nodelay"))!=null){
			socketWS.setTcpNoDelay(StrUtil.detectFlag(strFlag,socketWS.getTcpNoDelay()));
		}
		if ((strFlag=env.getStrTrim("net.sip.wss.reuse"))!=null){
			socketWS.setReuseAddress(StrUtil.detectFlag(strFlag,socketWS.getReuseAddress()));
		}
		socketWS.setKeepAlive(env.getFlag("net.sip.wss.keepalive.use",flagKeepAlive));
		String strTOS = null;
		if ((strTOS=env.getStrTrim("net.sip.wss.tos"))!=null){ 
			socketWS.setTrafficClass(StrUtil.hex2int(strTOS)); 
		}  
		String strTimeout = null;
		if ((strTimeout=env.getStrTrim("net.sip.wss.sotimeout.client"))!=null) {
			socketWS.setSoTimeout(Integer.parseInt(strTimeout));
		} else {
			socketWS.setSoTimeout(TIMEOUT_CLIENT);
		}
		String strLinger = null;
		if ((strLinger=env.getStrTrim("net.sip.wss.solinger"))!=null) {
			socketWS.setSoLinger(true, Integer.parseInt(strLinger));
		}
		String strSize = null;
		if ((strSize=env.getStrTrim("net.sip.wss.send.bufsize"))!=null) {
			socketWS.setSendBufferSize(Integer.parseInt(strSize));
		}
		if ((strSize=env.getStrTrim("net.sip.wss.recv.bufsize"))!=null){
			socketWS.setReceiveBufferSize(Integer.parseInt(strSize));
		}
		String strPreferences = null;
		if ((strPreferences=env.getStrTrim("net.sip.wss.performance.preferences"))!=null
			&& strPreferences.length()==3){
			int c1 = strPreferences.charAt(0) - '0',
			    c2 = strPreferences.charAt(1) - '0',
			    c3 = strPreferences.charAt(2) - '0';
			socketWS.setPerformancePreferences(c1,c2,c3);
		}

	} catch (Exception ex) {
		log.println("wss-listener: ",ex,loglevel,8);
	}

	try {
	// The source address is the listener's local address, with port 0 so the system picks an
	// ephemeral port. If the listener is bound to all interfaces, this is the wildcard address.
	socketWS.bind(new InetSocketAddress(apLocal.getInetAddr(),0));
    int timeoutConnect = env.getInt("net.sip.wss.connect.timeout", TIMEOUT_CONNECT);
    socketWS.connect(new InetSocketAddress(relay.getInetAddr(),relay.port), timeoutConnect);
	} catch (Exception ex){
		try{ socketWS.close(); } catch (Exception ex2){}
		throw ex;
	}

	//---- make Connection
	try{
		// Timer and closing-wait settings here may be overridden by the env passed to this call,
		// with the listener's values as fallback.
		final SIPwssConnection connection = new SIPwssConnection(this,env,log,loglevel,socketWS);
		connection.setUseTimer(env.getFlag("net.sip.wss.timer.use",bUseTimer));
		connection.setWaitClosing(env.getLong("net.sip.wss.wait.closing",lenWaitClosing));
		if (env.getFlag("net.sip.wss.ping.use",true)){
			connection.startPingTimer(
				env.getLong("net.sip.wss.ping.interval",WebSocketFrameHandler.INTERVAL_PING));
		}
		//---- startConnection
		connection.start();

		return connection;

	} catch (TlsExException exTLS){
		log.println(
			 "wss-listener: EX: "+exTLS.getMessage()+
			 ": outgoing="+relay.toString(),
			 loglevel,1);

		try{ socketWS.close(); } catch (Exception ex2){}
		throw exTLS;

	} catch (Exception ex){
		try{ socketWS.close(); } catch (Exception ex2){}
		throw ex;
	}
}




//#############################################################
// get AddrPort for SIPmessage
//#############################################################

@Override
public AddrPort getLocalAddrPort(){ return apLocal; }

/**
 * Both bound and closed states reflect the server socket only, not outgoing connections.
 */
@Override
public boolean isBound(){ return socketServer.isBound(); }
@Override
public boolean isClosed(){ return socketServer.isClosed(); }

/**
 * Reports the server socket's TLS setup through TlsCommon, the same dump the constructor can write
 * to the log file.
 */
@Override
public String dumpTLSinfo(){
	return TlsCommon.dumpTLSinfo(socketServer);
}






}// class SIPwssListener
