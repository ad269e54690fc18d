/*
 * Marker interface for connection events that adds nothing to BufferReaderEventHandler.
 */
package com.galvetix.net.connection;

import com.galvetix.common.buffer.BufferReaderEventHandler;

public interface SocketConnectionEventHandler extends BufferReaderEventHandler {
}
