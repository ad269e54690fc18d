/*
 * One queued block-store request: action 0 adds and 1 removes, type 0 is an IP address and 1 a
 * username, and reason is written for added addresses.
 */
package com.galvetix.net.block;

public class BlockDatabaseQueueRecord {
	public int action = 0;  // add=0; remove=1
	public int type = 0;  // Address=0; Username=1
	public String data = null;
	public String reason = null;
	public byte[] ext = null;
	public BlockDatabaseQueueRecord(int action, int type, String data, String reason) {
		this.action = action;
		this.type = type;
		this.data = data;
		this.reason = reason;
	}
	public BlockDatabaseQueueRecord(byte[] ext) {
		this.ext = ext;
	}
}
