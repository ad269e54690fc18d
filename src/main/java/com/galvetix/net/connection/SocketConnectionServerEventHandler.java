/*
 * Callback that receives each socket accepted by a listening server thread.
 */
package com.galvetix.net.connection;

import java.net.Socket;

public interface SocketConnectionServerEventHandler {
	public void eventNewConnection(Socket socket);
}
