/*
 * Result of a play request, carrying a pointer alongside the code; the one-argument constructor
 * leaves the pointer at 0.
 */
package com.galvetix.tel;

public class PlayResult extends CoreResult {

	protected int pointer=0;
	/**
	 * Public static but not final, so any code can change it for every reader.
	 */
	public static int POINTER_END = -1;

	public PlayResult(int code) {
		super(code);
	}

	public PlayResult(int code, int pointer) {
		super(code);
		this.pointer = pointer;
	}

	public void setPointer(int pointer) {
		this.pointer = pointer;
	}

	public int getPointer() {
		return pointer;
	}


	/**
	 * Play result codes.
	 */
	public interface ResultCode {
		public static final int ERROR = -10;
		public static final int DISCONNECT = -1;
		public static final int COMPLETE = 0;
		public static final int DTMF = 1;
		public static final int VOICE = 2;
		public static final int OVERTIME	= 12;
	}
}
