/*
 * Transport header whose getDataIndex gives the buffer offset where its payload starts.
 */
package com.galvetix.net.openflow.protocols;

public interface TransportLayerPayload extends PayloadInterface {
	public int getDataIndex();
}
