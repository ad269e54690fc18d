/*
 * Common contract: parse fills fields from a byte range, dump appends them as text.
 */
package com.galvetix.net.openflow.protocols;

public interface PayloadInterface {
	public void parse(byte[] data, int pos, int len) throws Exception;
	public void dump(StringBuilder strb) throws Exception;
}
