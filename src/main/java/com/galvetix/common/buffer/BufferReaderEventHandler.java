/*
 * Callback that receives a buffer view when a stream reader gets new data.
 */
package com.galvetix.common.buffer;

public interface BufferReaderEventHandler {

	public void eventReceived(BufferIndex buffer);

	public void eventException(Exception e);
}
