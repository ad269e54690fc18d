/*
 * Wraps an accepted TCP socket as a SIP transport connection. The constructor sets socket options,
 * opens the streams and a buffered reader, puts itself in the connection pool and raises the
 * active count. run() then builds a SIPpacket from this connection again and again and passes each
 * to SIPsvListener.listener.dispatch, until the socket closes or a terminating error occurs. After
 * that it logs a summary, closes, lowers the count and leaves the pool. send() may run on other
 * threads and writes under a lock on the output stream. close() acts only once, guarded by
 * bCalledClose.
 */
package com.galvetix.net.sip.sv.tcp;

import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.InvalidSIPException;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.transport.SIPtransportConnection;
import com.galvetix.net.sip.transport.SIPtransportException;
import com.galvetix.str.StrDate;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * to access TCP socket and manage connection 
 *
 */
public class SIPtcpConnection extends SIPtransportConnection {
	/**
	 * Raised by every constructor and shared by all instances; its new value becomes this
	 * connection's number in logPrefix.
	 */
	static long cntConnection = 0 ;			//total count of connections
	/**
	 * Raised at the end of the constructor and lowered at the end of run(), both under the class
	 * lock; countsActive() reads it.
	 */
	static long cntActiveConnection = 0 ;	//count of active connections
	String logPrefix = null;	// prefix of log, set connection no
	Logging log ;
	LogLevel loglevel ;
	boolean bDebugLogging = false ;	// true : debug logging

	Socket socket = null ;
	AddrPort apRemote = null;			// address, port of remote party
	AddrPort apLocal = null ;			// address, port of local side
	/**
	 * Set only by setFollowableAddrPort; while it is null, getFollowableAddrPort returns apRemote.
	 */
	AddrPort apFollowable = null ;	// address, port to follow
	
	InputStream inp = null ;
	OutputStream outp = null ;
	BufferedReader reader = null ;
	
	/**
	 * Set by the first close() call; run() checks it to tell whether the loop ended because the
	 * other side closed.
	 */
	boolean bCalledClose = false ;
	
	
	@Override
	public String getTransportType() {
		return "TCP" ;
	}

	public String toString(){
		StringBuffer sb = new StringBuffer() ;
		if ( apLocal != null){
			sb.append("server=") ;
			sb.append(apLocal.toString()) ;
		}
		if (apRemote != null){
			sb.append(" remote=") ;
			sb.append(apRemote.toString()) ;
		}
		return sb.toString();
	}
	public SIPtcpConnection(Logging log, LogLevel loglevel, Socket socket
							,boolean bKeepAlive ,boolean bTimeout
							,int lenSocketBuffer, long timeWaitClosing) throws Exception{
		super() ;
		cntConnection ++ ;
		this.logPrefix = "tcp-con." + cntConnection + ": ";
		this.log = log ;
		this.loglevel = loglevel ;
		// Level 64 turns on the full packet dumps written by run() and send().
		bDebugLogging = loglevel.Require(64) ;

		log.println("\n"+ logPrefix + "start at "+ StrDate.dateSimple() , loglevel, 16);

		// set socket 
		this.socket = socket ;
		
		// set address and port of remote
		this.apRemote = new AddrPort( socket.getInetAddress(), socket.getPort()) ;
		// set address and port of local
		this.apLocal = new AddrPort( socket.getLocalAddress(), socket.getLocalPort()) ;
		
		// set socket property
		socket.setKeepAlive(bKeepAlive);
		// The same size is used for both the receive and the send buffer.
		socket.setReceiveBufferSize(lenSocketBuffer);
		socket.setSendBufferSize(lenSocketBuffer);
		this.setUseTimer(bTimeout);
		// set wait time to close socket
		this.setWaitClosing( timeWaitClosing ) ;

		if(loglevel.Require(16)){
			StringBuffer sb = new StringBuffer() ;
			sb.append(logPrefix).append(this.toString()).append('\n') ;
			log.println(sb.toString(), this.loglevel, 16); 
		}
		
		this.inp = socket.getInputStream();
		this.outp = socket.getOutputStream();
		// The connection exposes this reader through getReader.
		this.reader = new BufferedReader( new InputStreamReader(inp) ) ;

		// put this connection into connection pool
		this.putConnection() ;
		
		// The count is raised only after every earlier step has succeeded, so a constructor that
		// throws leaves the active count unchanged.
		synchronized (SIPtcpConnection.class) {
			cntActiveConnection ++ ;
		}
	}
	
	@Override
	public void run() {
		try{
			// A socket that is half shut down in either direction also ends the loop, matching
			// isClosed().
			while ( this.isRunning() && socket.isClosed() == false &&
					socket.isInputShutdown() == false && socket.isOutputShutdown() == false){
				try {
					SIPpacket packet = new SIPpacket(this) ;

					if (this.bDebugLogging) {
						StringBuffer sb = new StringBuffer();
						sb.append(logPrefix)
							.append("debug: receive: from=")
							.append(apRemote.toString())
							.append(packet.packetDump()).append("\n") ;
						log.filewrite(sb.toString()) ;
					}

					// send() also raises cntPacket, so the Contact address is taken only when a
					// request is the first packet of any kind on the connection.
					if ( cntPacket == 0 && packet.sign == SIPpacket.SIGN_REQUEST) {
						// set followable AddrPort
						this.setFollowableAddrPort(packet.apContact) ;
					}
					cntPacket ++ ;
					SIPsvListener.listener.dispatch(packet) ;
				}
				catch(Exception e){
					// target socket is closed forcefully
					if (e instanceof SocketException ||
						(e instanceof InvalidSIPException && e.getMessage().equals("No headers"))){
						// Treated as the peer closing: the loop ends without logging the error.
						break ;
					}
					// An oversized packet is logged and ends the connection. Any other exception
					// is logged and the loop goes on to read the next packet.
					if (e instanceof InvalidSIPException && e.getMessage().startsWith("Too large")){
						log.println(logPrefix + e.getMessage(), loglevel, 16);
						break;
					}
					
					log.println(logPrefix +e.toString(), loglevel, 16);
					log.println(e, loglevel, 8);
				}
			}
		}
		catch (Exception e){
			log.println(logPrefix +e.toString(), loglevel, 16);
			log.println(e, loglevel, 8);
		}
		// "by other party" is also logged when the loop ends through an error, because only an
		// explicit close() sets bCalledClose.
		if(loglevel.Require(16)){
			StringBuffer sb = new StringBuffer() ;
			sb.append(logPrefix) ;
			sb.append("close socket") ;
			if (bCalledClose == false)
				sb.append(": by other party") ;
			sb.append(": length=").append(StrDate.timeLength(System.currentTimeMillis() - this.timeStart)) ;
			sb.append("  packet=").append(this.cntPacket) ;
			sb.append('\n') ;
			sb.append(logPrefix).append(this.toString()).append('\n') ;
			log.println(sb.toString(),loglevel, 16);
		}
		// The connection is closed, then counted down, then removed from the pool. close() returns
		// at once if it already ran.
		this.close() ;

		synchronized (SIPtcpConnection.class) {
			cntActiveConnection -- ;
		}
		this.removeConnection() ;
	}
	
	@Override
	public synchronized void close() {
		// The method is synchronized and checks the flag, so concurrent or repeated calls reach
		// super.close() only once.
		if (bCalledClose == true)
			return ;
		bCalledClose = true ;
		 
		// The streams and socket are closed only if the socket is still open. The base close still
		// runs either way.
		if (socket.isClosed() == false){
			if (outp != null){
				try{ outp.close() ; } catch(Exception e){}
			}
			if (inp != null){
				try{ inp.close() ; } catch(Exception e){}
			}
			if (socket != null){
				try{ socket.close() ; } catch(Exception e){}
			}
		}
		super.close();
	}
	
	public void send(SIPpacket packet) throws Exception {
		// A half-shut socket counts as closed here, so the caller gets SIPtransportException
		// rather than a write error.
		if (isClosed()) {
			if (bDebugLogging) {
				StringBuffer sb = new StringBuffer();
				sb.append(logPrefix)
					.append("debug: send: but already closed: to=")
					.append(this.apRemote.toString()).append("\n") ;
				log.filewrite(sb.toString()) ;
			}
			throw new SIPtransportException("Socket closed") ;
		}
		if (bDebugLogging) {
			StringBuffer sb = new StringBuffer();
			sb.append(logPrefix)
				.append("debug: send: to=")
				.append(this.apRemote.toString())
				.append(packet.packetDump()).append("\n") ;
			log.filewrite(sb.toString()) ;
		}
		byte[] data = packet.getData() ;
		// Locking on the stream keeps concurrent senders from mixing the bytes of different
		// packets.
		synchronized(this.outp){
			this.outp.write(data);
			this.outp.flush();
		}
		this.cntPacket ++ ;
	}

	@Override
	public boolean isConnected() {
		return this.socket.isConnected();
	}
	
	@Override
	public boolean isBound() {
		return this.socket.isBound();
	}
	
	@Override
	public boolean isClosed() {
		return this.socket.isClosed()
				|| this.socket.isInputShutdown()
				|| this.socket.isOutputShutdown();
	}
	
	public static long countsActive(){
		synchronized (SIPtcpConnection.class) {
			return cntActiveConnection ;
		}
	}
	
	public BufferedReader getReader(){
		return reader ;
	}

	@Override
	public AddrPort getLocalAddrPort() {
		return this.apLocal ;
	}

	@Override
	public AddrPort getRemoteAddrPort() {
		return this.apRemote ;
	}

	/**
	 * return followable address and port not contained via 
	 * if not set followable address and port, return remote address port
	 * @return AddrPort
	 * @see setFollowableAddrPort
	 */
	@Override
	public AddrPort getFollowableAddrPort() {
		if(this.apFollowable != null) return this.apFollowable ;
		return this.apRemote ;
	}

	/**
	 * set followable address and port
	 * verify the address port contained in the packet, the same as the remote address port
	 * @param apf AddrPort contained in Contact header field(not include via header field)
	 */
	@Override
	public void setFollowableAddrPort(AddrPort apf) {
		if( apf == null || this.apRemote == null)
			return ;
		// only accept the same address as the remote party
		if(apf.inetaddr.equals(this.apRemote.inetaddr) == false)
			return ;
		this.apFollowable = apf ;
	}

}
