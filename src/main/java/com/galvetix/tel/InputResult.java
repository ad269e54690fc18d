/*
 * Result of an input request, which adds a voice string to the code.
 */
package com.galvetix.tel;

public class InputResult extends CoreResult{

	/**
	 * Stays null until setVoice is called.
	 */
	protected String strVoice = null;

	public InputResult (int code) {
		super(code);
	}

	/**
	 * The ResultCode values equal the CoreResultCode ones, so a code set from CoreResultCode.DTMF,
	 * VOICE or TIMEOUT passes these tests.
	 */
	public boolean isDTMF() {
		return (ResultCode.DTMF == rescode);
	}
	public boolean isVoice() {
		return (ResultCode.VOICE == rescode);
	}
	public boolean isTimeout() {
		return (ResultCode.TIMEOUT == rescode);
	}

	public String getVoice() {
		return strVoice;
	}
	public void setVoice(String strVoice) {
		this.strVoice = strVoice;
	}

	public interface ResultCode {
		public static final int ERROR		= -10;
		public static final int DISCONNECT	= -1;
		public static final int VOICE		= 2;
		public static final int DTMF		= 1;
		public static final int TIMEOUT		= 3;
		public static final int OVERTIME	= 12;
	}
}
