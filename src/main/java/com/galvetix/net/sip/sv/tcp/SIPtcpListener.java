/*
 * Opens a SIP TCP server socket configured from environment keys, calls putListener() once it is
 * bound, and then accepts connections in run() until isRunning() turns false or the socket closes.
 * Each accepted socket is dropped if the shared SIPsvListener address filter rejects it or the
 * active-connection cap is reached; otherwise it is wrapped in a started SIPtcpConnection.
 * createConnection opens outbound sockets under the same cap, from the listener's local address,
 * with its reuse flag and receive buffer size. When the loop ends, the server socket is closed and
 * removeListener() is called.
 */
package com.galvetix.net.sip.sv.tcp;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.transport.SIPtransportConnection;
import com.galvetix.net.sip.transport.SIPtransportListener;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * SIP TCP listener接続を受け付けるクラス.
 */

public class SIPtcpListener
    extends SIPtransportListener
{
    /** TCP 接続待ちキューの既定サイズ */
    public final static int MAX_QUEUE = 50;

    Envrnmt env;
    Logging log;
    LogLevel loglevel;

    ServerSocket socketServer = null;
    AddrPort apLocal = null;

    boolean bUseKeepAlive = true;	// KeepALIVEの利用
    boolean bUseTimer = true;		// タイマ使用の有無
    /**
     * Zero or less disables the cap; a positive value is compared with
     * SIPtcpConnection.countsActive() for both inbound and outbound connections.
     */
    int maxActiveConnection = 0;
    int sizeConBuffer = 8 * 1024;
    long lenWaitClosing = 5 * 1000;


    public String getTransportType()
    {
	return "TCP";
    }


    /**
     * start the SIP-TCP listener.
     * @param env Environment information
     * @param log  要
     * @param listenPort TCP Listening port
     */
    public SIPtcpListener(Envrnmt env, Logging log, int listenPort)
	throws Exception
    {
	this.env = env;
	this.log = log;
	loglevel = new LogLevel(env.getInt("net.tcp.loglevel.console", 0),
				env.getInt("net.tcp.loglevel.file", 11)
				);

	log.println("tcp-listener: start", loglevel, 1);

	// bindAddress stays null when the key is absent, blank or cannot be resolved, so the socket
	// then binds to the wildcard address on listenPort.
	InetAddress bindAddress = null;
	String bind_interface = env.getStr("net.bind.interface");
	if (bind_interface != null) {
	    bind_interface = bind_interface.trim();
	    if (bind_interface.length() > 0) {
		try {
		    bindAddress = InetAddress.getByName(bind_interface);
		} catch (Exception ex) {}
	    }
	}
	int listenQueue = env.getInt("net.sip.tcp.size.queue", MAX_QUEUE);
	socketServer = new ServerSocket();
	try {
	    socketServer.setReuseAddress(env.getFlag("net.sip.tcp.reuse", true));
	    if (bindAddress == null) {
		socketServer.bind(new InetSocketAddress(listenPort), listenQueue);
	    } else {
		socketServer.bind(new InetSocketAddress(bindAddress, listenPort), listenQueue);
	    }
	} catch (Exception exBind) {
	    // The unbound socket is closed before rethrowing so that a failed bind leaves no open
	    // socket behind.
	    socketServer.close();
	    throw exBind;
	}

	// ソケットのタイムアウトを無制限にしておく
	socketServer.setSoTimeout(0);
	// The fallback is the socket's current receive buffer size, so an absent key leaves the size
	// as it was.
	socketServer.setReceiveBufferSize(env.getInt("net.sip.tcp.recv.bufsize", socketServer.getReceiveBufferSize()));

	// 接続の設定
	bUseKeepAlive = env.getFlag("net.sip.tcp.keepalive.use", bUseKeepAlive);
	bUseTimer = env.getFlag("net.sip.tcp.timer.use", bUseTimer);
	maxActiveConnection = env.getInt("net.sip.tcp.max.connection", maxActiveConnection);
	sizeConBuffer = env.getInt("net.sip.tcp.size.con.buffer", sizeConBuffer);
	lenWaitClosing = env.getLong("net.sip.tcp.wait.closing", lenWaitClosing);

	// This records the bound address and the actual port; its address is also used as the local
	// address for outbound sockets.
	apLocal = new AddrPort(socketServer.getInetAddress(), socketServer.getLocalPort());

	if (loglevel.Require(1)) {
	    StringBuffer w = new StringBuffer();
	    w.append("tcp-listener: listen-port=");
	    w.append(apLocal.port);
	    w.append("\n");
	    w.append("tcp-listener: incoming-connection-queue=");
	    w.append(listenQueue);
	    w.append("\n");
	    log.println(w.toString(), loglevel, 1);
	}

	// SIPサーバに登録
	putListener();
    }


    /**
     * accept the TCP connection in a loop.
     */
    public void run()
    {
	try {
	    while (isRunning()) {
		Socket socketNew;
		try {
		    socketNew = socketServer.accept();
		} catch (Exception exAccept) {
		    // An accept failure is rethrown to end the loop only after shutdown or once the socket
		    // is closed; any other failure is treated as transient.
		    if (!isRunning() || socketServer.isClosed()) {
			throw exAccept;
		    }
		    // 一時的な失敗は記録して受付を続ける
		    log.println(exAccept, loglevel, 8);
		    continue;
		}

		// フィルタリング
		if (SIPsvListener.listener.filter != null) {
		    InetAddress addr = socketNew.getInetAddress();
		    if (!SIPsvListener.listener.filter.isAcceptable(addr)) {
			// 接続を拒否
			socketNew.close();
			continue;
		    }
		}

		// 最大同時接続数
		if (maxActiveConnection > 0) {
		    // For example, with a cap of 100 and 100 connections active, the new socket is closed
		    // and the loop goes on waiting.
		    if (maxActiveConnection <= SIPtcpConnection.countsActive()) {
			// 接続を拒否
			socketNew.close();
			continue;
		    }
		}

		try {
		    // TCP 接続 manager を作成・実行
		    SIPtcpConnection conn = new SIPtcpConnection(log,
								 loglevel,
								 socketNew,
								 bUseKeepAlive,
								 bUseTimer,
								 sizeConBuffer,
								 lenWaitClosing
								 );
		    conn.start();
		} catch (Exception ex2) {
		    // 接続に問題があるとき
		    log.println(ex2, loglevel, 8);
		    // If building or starting the connection fails, the accepted socket is closed here so
		    // it is not left open.
		    try {
			socketNew.close();
		    } catch (Exception ex3) {}
		}
	    }
	} catch (Exception ex) {
	    // A failure after isRunning() has turned false is the expected result of closing the
	    // socket, so it is not logged.
	    if (isRunning()) {
		// 対処すべき問題の時
		log.println(ex, loglevel, 8);
	    }
	}

	// SIPサーバからの削除
	log.println("tcp-listener: close port", loglevel, 1);
	// The socket is closed before removeListener(), so the port is already released once the
	// listener is removed.
	close();
	removeListener();
    }


    public void close()
    {
	// ServerSocketを閉じる
	if (socketServer != null && !socketServer.isClosed()) {
	    try {
		socketServer.close();
	    } catch (Exception ex) {}
	}
    }


    /**
     * create the TCP connection.
     * @param apTarget アドレス・ポート
     * @return TCP接続
     */
    public SIPtransportConnection createConnection(AddrPort apTarget)
	throws Exception
    {
	// 最大同時接続数
	if (maxActiveConnection > 0) {
	    // The cap is checked before any socket is opened, so exceeding it raises ConnectException
	    // without touching the network.
	    if (maxActiveConnection <= SIPtcpConnection.countsActive()) {
		// 接続失敗
		throw new ConnectException("reach the max number of active connections");
	    }
	}
	// Local port 0 lets the system choose the source port; if connecting fails here, there is no
	// socket yet to close.
	Socket socketClient = new Socket(apTarget.inetaddr, apTarget.port, apLocal.inetaddr, 0);
	try {
	socketClient.setSoTimeout(0);
	// The outbound socket copies the reuse flag and receive buffer size from the server socket,
	// not from the environment.
	socketClient.setReuseAddress(this.socketServer.getReuseAddress());
	socketClient.setReceiveBufferSize(this.socketServer.getReceiveBufferSize());

	// TCP 接続 manager を作成・実行
	SIPtcpConnection conn = new SIPtcpConnection(log,
						     loglevel,
						     socketClient,
						     bUseKeepAlive,
						     bUseTimer,
						     sizeConBuffer,
						     lenWaitClosing
						     );
	conn.start();
	return conn;
	} catch (Exception ex) {
	    try {
		// On any setup failure the connected socket is closed before the exception is rethrown to
		// the caller.
		socketClient.close();
	    } catch (Exception ex2) {}
	    throw ex;
	}
    }


    public AddrPort getLocalAddrPort()
    {
	return apLocal;
    }


    public boolean isBound()
    {
	return socketServer.isBound();
    }


    public boolean isClosed()
    {
	return socketServer.isClosed();
    }
}
