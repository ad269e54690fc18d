/*
 * Opens and configures the socket that the APN sender and the feedback thread both use. Every
 * setting is read from the ApnApplicationRecord in ar. Subclasses set ar and mgr, then call
 * openSocket with the port they need. When it returns, socket is connected, transport 0 has
 * finished its TLS handshake, and the two address strings are filled in for log lines. Each
 * instance is also a ThreadCommon thread.
 */
package com.galvetix.notification.plugins.service.apn;

import com.galvetix.notification.PushNotificationManager;
import com.galvetix.thread.ThreadCommon;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.Certificate;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class ApnConnectionBase extends ThreadCommon
{
	protected ApnApplicationRecord ar = null;

	protected Socket  socket = null ;

	public String  szAddrPortLocal = null ;
	public String  szAddrPortRemote = null ;

	protected PushNotificationManager  mgr = null;

	/**
	 * Interrupts after the base shutdown so that a thread blocked in sleep or in a waiting call
	 * wakes up; any error from interrupt is ignored.
	 */
	public  void  toDie()
	{
		super.toDie() ;

		try	{
			interrupt();
		}
		catch (Throwable e)
		{ }
	}

	//---------------------------------------------------------------- Connect

	protected void  openSocket (int port) throws Exception
	{
		//-------- Create Socket

		if (ar.transport == 1)
		{
			// Any transport other than 1 builds an SSL socket from ar.socketfactory, so the
			// factory must be set in those cases; only transport 0 gets the explicit handshake
			// below.
			socket = new Socket();
		}
		else
		{
			socket = (SSLSocket)ar.socketfactory.createSocket();

			// With peer validation on, the certificate must also name the gateway host.
			if (ar.flagValidatePeer)
			{
				SSLParameters params = ((SSLSocket)socket).getSSLParameters();
				params.setEndpointIdentificationAlgorithm("HTTPS");
				((SSLSocket)socket).setSSLParameters(params);
			}
		}

		//-------- option - setTrafficClass

		try
		{
			// A negative option value leaves the platform default in place. Failures while setting
			// options are swallowed, so the connect below still runs.
			if (ar.tos >= 0)  socket.setTrafficClass (ar.tos);

			socket.setKeepAlive (ar.flagKeepAlive);

			if (ar.modeNoDelay >= 0)  socket.setTcpNoDelay (ar.modeNoDelay >= 1);

			if (ar.transport == 1)
			{
				if (ar.modeOOBInline >= 0)  socket.setOOBInline   (ar.modeOOBInline 	>= 1);
			}


																//  Setting of Reuse Address
			if (ar.modeReuse >= 0)  socket.setReuseAddress (ar.modeReuse 	>= 1);

																//  SO_TIMEOUT (length of timeout)
			if (ar.lenSoTimeout >= 0)  socket.setSoTimeout (ar.lenSoTimeout);

																//  SO_LINGER (length of linger)
			if (ar.lenSoLinger >= 0)  socket.setSoLinger (true, ar.lenSoLinger);

			if (ar.sizeSendBuffer > 0)  socket.setSendBufferSize (ar.sizeSendBuffer);

			if (ar.sizeRecvBuffer > 0)  socket.setReceiveBufferSize (ar.sizeRecvBuffer);
		}
		catch(Exception e)
		{ }

		//-------- Connect

		socket.connect (new InetSocketAddress(ar.gateway, port), ar.timeoutConnect);

		//-------- startHandshake (only For SSL/TLS)

		if (ar.transport == 0)
		{
			((SSLSocket)socket).startHandshake();
		}

		// Assigned only after a successful connect, so a connect or handshake that throws leaves
		// the previous strings unchanged.
		szAddrPortLocal  = socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
		szAddrPortRemote = socket.getInetAddress().getHostAddress()  + ":" + socket.getPort();
	}

	/**
	 * getPeerCertificates
	**/

	public Certificate[] getPeerCertificates ()
	{
		// Returns null when the session is null or the peer certificates cannot be read, for
		// example when the peer is unverified.
		SSLSession session = ((SSLSocket)socket).getSession() ;

		 if (session != null)
		 {
			try
			{
		 		return (session.getPeerCertificates()) ;
			}
			catch (Exception e)
			{ }
		 }

		 return (null) ;
	}

	//---------------------------------------------------------------- anothers

   /**
    * Synchronized-Methods of Socket
    */

	public synchronized boolean  isClosed ()			{  return (socket.isClosed()) ;  };
	/**
	 * These lock on the instance, which is the same monitor the subclass holds around its counters
	 * and its active flag.
	 */
	public synchronized boolean  isConnected ()			{  return (socket.isConnected()) ;  };
	public synchronized boolean  isInputShutdown ()		{  return (socket.isInputShutdown()) ;  };
	public synchronized boolean  isOutputShutdown ()	{  return (socket.isOutputShutdown()) ;  };

}
