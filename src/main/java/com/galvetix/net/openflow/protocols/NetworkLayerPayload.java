/*
 * Network-layer header that exposes the transport header parsed from it, or null.
 */
package com.galvetix.net.openflow.protocols;

public interface NetworkLayerPayload extends PayloadInterface {
	public TransportLayerPayload getTransportLayerPayload();
}
