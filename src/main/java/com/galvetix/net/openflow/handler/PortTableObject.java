/*
 * Marker type for the values stored in PortTable's port map; it declares no methods.
 */
package com.galvetix.net.openflow.handler;

public interface PortTableObject {}
