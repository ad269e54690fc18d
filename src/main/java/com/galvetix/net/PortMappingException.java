package com.galvetix.net;

/** A port mapping on the router could not be made. */
public class PortMappingException extends Exception {
	private static final long serialVersionUID = 1L;

	public PortMappingException() {
		super("port mapping failed");
	}
}
