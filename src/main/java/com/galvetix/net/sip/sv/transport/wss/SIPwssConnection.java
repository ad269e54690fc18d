/*
 * Runs one secure WebSocket SIP connection as its own thread. The constructor numbers the
 * connection for its log prefix, takes logging flags from the log level and initialises the
 * socket. It then reads the TLS protocol and cipher suite (and, outside server mode, the peer
 * certificates), closing and rethrowing on any failure there. On success it registers the
 * connection and counts it as active. run completes the WebSocket handshake, then receives and
 * dispatches SIP packets until the socket closes or an error ends it. Finally it closes, undoes
 * the counters and unregisters.
 */
package com.galvetix.net.sip.sv.transport.wss;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.InvalidSIPException;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.transport.ws.WebSocketConnection;
import com.galvetix.net.transport.tls.TlsCommon;
import com.galvetix.net.transport.tls.TlsConnectionInterface;
import com.galvetix.net.transport.websocket.WebSocketPacketException;
import com.galvetix.secure.KeyStoreUtil;
import com.galvetix.str.StrDate;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.cert.Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class SIPwssConnection extends WebSocketConnection implements TlsConnectionInterface {

	/**
	 * cntConnection only grows and numbers each connection for its log prefix. cntActiveConnection
	 * goes up at the end of a successful constructor and down at the end of run. Both change only
	 * under the class lock.
	 */
	protected static long cntConnection = 0L;
	protected static long cntActiveConnection = 0L;
	
	Envrnmt env = null;
	/**
	 * Set by the first close call: it makes close act only once, and run's closing log uses it to
	 * tell a local close from one caused by the peer.
	 */
	boolean bCalledClose = false;
	
	
	/**
	 * Captured once from the TLS session in the constructor; getSSLSession reads the live session
	 * instead.
	 */
	String szProtocol = null;
	String szCipherSuite = null;
	
	
	@Override
	public String getTransportType(){ return "WSS"; }
	
	
	public SIPwssConnection(SIPwssListener tpListener, Envrnmt env, Logging log,LogLevel loglevel,
	                       SSLSocket s) throws Exception{
	    synchronized (SIPwssConnection.class) {
			cntConnection++;
			StringBuilder sb = new StringBuilder();
			sb.append("wss-con.").append(cntConnection).append(": ");
			logPrefix = sb.toString();
		}

	    this.tpListener = tpListener;
	    listener = tpListener.listener;
	    this.env = env;
	    this.log = log;
	    this.loglevel   = loglevel;
	    // Bits 64, 32 and 16 of the log level switch on debug, detail and status logging
	    // respectively.
	    bLoggingDebug   = loglevel.Require(64);
	    bLoggingDetail  = loglevel.Require(32);
	    bLoggingStatus  = loglevel.Require(16);
	    
		if(bLoggingStatus) {
			StringBuilder sb = new StringBuilder();
			sb.append('\n').append(logPrefix).append("tid.").append(tid);
			sb.append(" start at ").append(StrDate.dateSimple()).append('\n');
			log.filewrite( sb.toString() );
		}
	    
	    // Called before the try block, so a failure here propagates without the close-and-rethrow
	    // handling below.
	    init(s);

	    if(bLoggingStatus) {
	        { StringBuilder sb=new StringBuilder(); sb.append(logPrefix).append("open:").append(toString()).append("\n\n"); log.filewrite(sb.toString()); }
	    }
	    
	    try {
	    	
	        SSLSession sess = s.getSession();
	        szProtocol = sess.getProtocol();
	        szCipherSuite = sess.getCipherSuite();
	        
	        Certificate[] certlist = null;
	        String kind = null;
	        // Peer certificates are fetched only outside server mode. That call throws
	        // SSLPeerUnverifiedException for an unverified peer, which the catch below logs in its
	        // own form before closing.
	        if( !bServerMode ){
	        	kind = "Peer-";
	            certlist = sess.getPeerCertificates();
	        }
	        
	        if(bLoggingDetail){ /////////////////////// Certificate :Detail ///////////////////////
                try{
    		        // In server mode the local certificates are dumped instead; a failure while
    		        // dumping is only logged and does not stop the connection.
    		        if(kind==null){ kind="Local-";  certlist = sess.getLocalCertificates();  }
    	        	StringBuilder sb = new StringBuilder();
    	    		sb.append(logPrefix).append("Protocol: ").append(szProtocol).append("   CipherSuite: ").append(szCipherSuite);
    	    		log.filewriteln(sb.toString());
	    	        if(certlist!=null) log.filewriteln(KeyStoreUtil.dumpCertificates(certlist,logPrefix+kind));
	            }catch(Exception e){
	    	    	if(bLoggingStatus) log.filewriteln(logPrefix+e.toString());
	            }
	        }/////////////////////// Certificate :Detail ///////////////////////
	    }catch(Exception e){
	    	if(bLoggingStatus) {
	    		if (e instanceof SSLPeerUnverifiedException) {
    	    		log.filewriteln(logPrefix+"error: Unverified: "+e.getMessage()+'\n');
	    		} else {
    	    		log.filewriteln(logPrefix+e.toString());
	    		}
	    	}
	        // The connection is closed and the error rethrown, so the counters below are not
	        // incremented and the connection is never registered.
	        close();
	        throw e;
	    }

	    // These registrations are balanced at the end of run by the TLS counter decrement, the
	    // active-count decrement and removeConnection.
	    TlsCommon.doIncrementCounter();
		putConnection();
        setPriority(env.getInt("net.sip.wss.connection.thread.priority", Thread.NORM_PRIORITY));

		synchronized (SIPwssConnection.class) {
			cntActiveConnection++;
		}

	}

	@Override
	public void run() { // override Thread
	    if(bLoggingStatus) {
	    try{
	        StringBuilder sb = new StringBuilder();
	        sb.append(logPrefix).append("status: SO_KEEPALIVE=").append(socket.getKeepAlive()?'T':'F').append("  SO_REUSEADDR=").append(socket.getReuseAddress()?'T':'F').append("  TCP_NODELAY=").append(socket.getTcpNoDelay()?'T':'F').append('\n');
	        sb.append(logPrefix).append("status: SO_RCVBUF=").append(socket.getReceiveBufferSize()).append("  SO_SNDBUF=").append(socket.getSendBufferSize())
	                .append("  SO_TIMEOUT=").append(socket.getSoTimeout()).append("  SO_LINGER=").append(socket.getSoLinger()).append("\n\n");
	        log.filewrite(sb.toString());
	    }catch(Exception e){ log.filewriteln(logPrefix+e.toString()); }
	    }
	    Exception ecaught = null;
	    try{
	    // The loop ends when the connection stops running or the socket is closed or half shut, or
	    // by break on a failed handshake or a fatal error.
	    while( isRunning() && !socket.isClosed() && !socket.isInputShutdown() && !socket.isOutputShutdown() ) {
	        try {
				if( isHttpMode() ) {
					// While no frame handler exists, each pass attempts the HTTP upgrade; a failed
					// attempt ends the connection.
					if( doHttpHandshake() == false ) { break; }
					
				} else {
	            	SIPpacket packet = receivePacket();
	            	// Null means part of an unfinished fragmented message or no data frame, so the
	            	// loop reads again.
	            	if (packet == null) { continue; }

	                if(bLoggingDebug){ StringBuilder sb=new StringBuilder(); sb.append(logPrefix).append("debug: receive: from=").append( apRemote.toString() ).append(packet.packetDump()).append('\n'); log.filewrite(sb.toString()); }

	            	// Until a followable address is set, a request's Contact other than "*" is
	            	// adopted only when its host matches the Via sent-by host or the remote host.
	            	// Contacts that fail to parse are ignored.
	            	if(apFollowable==null && packet.sign == SIPpacket.SIGN_REQUEST) { // request
	                    String contact = packet.header.get("Contact", "contact");
	                    if(contact!=null  && ! contact.equals("*")){
				            try{
				                AddrPort ap=SIPaddrPort.toAddrPort(contact);
				                if( (packet.apSentBy!=null && ap.szAddr.equals(packet.apSentBy.szAddr)) || ap.szAddr.equals(apRemote.szAddr) ){
					                setFollowableAddrPort(ap);
				                }
				            }catch(Exception ex1){} // ignore
	                    }
	                }
		            cntPacket++;
	            	((SIPsvListener)listener).dispatch(packet);
				}
	        }catch(SocketTimeoutException e1){ //ignore
	        }catch(Exception e1){
	            // A socket timeout simply repeats the loop. WebSocket protocol errors, socket
	            // errors and header-less SIP end the connection and record the cause for the close
	            // log, and an oversize message does the same and also logs it. Any other invalid
	            // SIP message reports the remote address to the block list, when one exists, and
	            // ends the connection without recording a cause. All other exceptions are logged
	            // and the loop continues.
	            if( e1 instanceof WebSocketPacketException || e1 instanceof SocketException
	                    || e1 instanceof InvalidSIPException && e1.getMessage().startsWith("No headers") ) {
	            	ecaught= e1;
	                break;
	            }else if( e1 instanceof InvalidSIPException && e1.getMessage().startsWith("Too large") ) {
	            	ecaught= e1;
			        if(bLoggingStatus) log.filewriteln(logPrefix+e1.getMessage());
	                break;
	            }else if( e1 instanceof InvalidSIPException ){
	                if(((SIPsvListener)listener).mgrBlockList != null){ // Illegal Packet
				        ((SIPsvListener)listener).mgrBlockList.addAttemptIPaddr(4, apRemote.getInetAddr());
	                }
	                break;
	            }
	    	    if(bLoggingStatus) log.filewriteln(logPrefix+e1.toString());
	            log.println(logPrefix,e1,loglevel,8);
	        }
	    }
	    } catch(Exception e) {
            if(bLoggingStatus) log.filewriteln(logPrefix+e.toString());
            log.println(logPrefix,e,loglevel,8);
	    }
	    
	    if(bLoggingStatus) {
	        StringBuilder sb = new StringBuilder();
	        // bCalledClose is still false here unless close was already called elsewhere, so false
	        // is logged as a close by the other party.
	        sb.append(logPrefix).append("close socket"); if(!bCalledClose) sb.append(": by other party"); sb.append(": class-running=").append(isRunning()?'T':'F');
	        sb.append(" socket-close=").append(socket.isClosed()?'T':'F').append("  InDown=").append(socket.isInputShutdown()?'T':'F').append("  OutDown=").append(socket.isOutputShutdown()?'T':'F');
	        sb.append("  SessionActive=").append(sizeSessions()).append('\n');
	        if(ecaught!=null){
	            sb.append(logPrefix);
	            if( ecaught instanceof InvalidSIPException || ecaught instanceof WebSocketPacketException || ecaught instanceof SocketException ){
	                sb.append("close: reason=").append(ecaught.getMessage());
	            }else{
	                sb.append("close: exception=").append(ecaught.toString());
	            }
	            sb.append('\n');
	        }
	        sb.append(logPrefix).append("close: length=").append(StrDate.timeLength(System.currentTimeMillis()-timeStart)).append("  packet=").append(cntPacket).append(" at ").append(StrDate.dateSimple()).append('\n');
	        sb.append(logPrefix).append("close: ").append(toString()).append("\n\n");
	        log.filewrite( sb.toString() );
	    }
	    // Cleanup runs whatever ended the loop. close does nothing on a repeat call; then the
	    // counters raised in the constructor are lowered and the connection is unregistered.
	    close();
	    
        synchronized (SIPwssConnection.class) {
            cntActiveConnection--;
        }
        
	    TlsCommon.doDecrementCounter();

		removeConnection();
	}
	
	@Override
	public synchronized void close(){
	    // Being synchronized, concurrent callers reach super.close only once.
	    if( bCalledClose ){ return; }
	    bCalledClose = true;
	    super.close();
	}
	

	/**
	 * Takes the class lock like the counter updates, so it reads a consistent value.
	 */
	public static synchronized long countsActive(){ return cntActiveConnection; }


	@Override
	public void setFollowableAddrPort(AddrPort apNew){
	    if(apNew==null){ return; }
	    apFollowable=apNew;
	    // The connection is registered under the followable address only when it differs from the
	    // remote address and the environment flag, true by default, allows it.
	    if( !apRemote.equals(apFollowable) && env.getFlag("net.sip.wss.connection.put.followable", true)) {
	    	putConnectionFollowable();
	        if(bLoggingStatus){ StringBuilder sb=new StringBuilder(); sb.append(logPrefix).append("Followable: ").append(apFollowable.toString()).append(" --> ").append( apRemote.toString() ).append("\n\n"); log.filewrite( sb.toString() ); }
	    }
	}

	@Override
	public String getSSLProtocol(){ return szProtocol; }
    @Override
    public String getCipherSuite(){ return szCipherSuite; }
    @Override
    public SSLSession getSSLSession(){ return socket!=null ? ((SSLSocket)socket).getSession() : null ; }
	
	@Override
	public void clear(){
        // Closes first, so close runs while the log, environment and addresses are still set.
        // These references are then dropped before the superclass clears its own state.
        if(!bCalledClose) close();
        log    = null;
        loglevel = null;
        env = null;
		apRemote = null;
		apLocal = null;
		apFollowable = null;
	
		super.clear();
	}

	/** get active connections
	 * @return  connections */
	public static synchronized long getActiveCounter() { return cntActiveConnection; }

}
