package com.galvetix.net.sip.common;

import com.galvetix.str.StrUtil;

/**
 * <code>SessionPhase</code> is an class to hold phase time length. <br>
 */
/* ********************************************************************* */
public class SessionPhase {

	/** result codes: index into the result phrase table */
	public static final int RESULT_SUCCESS		= 0;
	public static final int RESULT_BUSY			= 1;
	public static final int RESULT_CANCEL		= 2;
	public static final int RESULT_FAILURE		= 3;
	public static final int RESULT_TIMEOUT		= 4;
	public static final int RESULT_SYS_DIS		= 5;
	public static final int RESULT_UNDEFINED	= 6;

	/** phase id definition: phase number should start from 0 and higher order phase should have higher number */
	public static final int PHASE_INIT			= 0;
	public static final int PHASE_REQUESTING	= 1;

	/**
	 * variables
	 */
	public long timeLast = System.currentTimeMillis();
	public long timeLastResponse = timeLast;
	private static final String[] tblResult = {
		"Success",
		"Busy",
		"Cancel",
		"Failure",
		"Time Out",
		"Disconnected by system",
		"undefined" };
	public int phase = -1;
	public int result = RESULT_UNDEFINED;
	public int error = -1;							// last error
	public long[] timePhase = null;
	public long[] timeOut = null;
	public boolean bZombie = false;
	public String szResultPhrase = null;

	public SessionPhase (long[] timeOut) {
		this.timeOut = timeOut;
		this.timePhase = new long[this.timeOut.length];
		init();
	}

	public SessionPhase (long[] timePhase, long[] timeOut) {
		this.timePhase = timePhase;
		this.timeOut = timeOut;
		init();
	}

	private final void init(){
		for(int i = 0; i < this.timePhase.length; i++)
			this.timePhase[i] = 0;
	}

	public void changePhase(int newPhase){
		if(newPhase >= 0){
			this.phase = newPhase;
			this.timePhase[this.phase] = System.currentTimeMillis();
		}
	}

	public void setResultPhrase(String szResultPhrase) {
		this.szResultPhrase = szResultPhrase;
	}
	
	public String getResultPhrase() {
		if (szResultPhrase != null) {
			return szResultPhrase;
		}
		return tblResult[result];
	}
	
	public static String getResultPhrase(int result) {
		return tblResult[result];
	}

	// accepts either a numeric phase or a phase name from the table
	public static int getPhaseCode(String[] tblPhaseName, String szPhase) throws Exception {
		if(szPhase == null) return -1;
		if(StrUtil.isDigits(szPhase)){
			try { return Integer.parseInt(szPhase); } catch(Exception e){}
		}
		if(tblPhaseName == null) return -1;
		for(int i = 0; i < tblPhaseName.length; i++){
			if(tblPhaseName[i] != null && tblPhaseName[i].equalsIgnoreCase(szPhase)) return i;
		}
		return -1;
	}

}
