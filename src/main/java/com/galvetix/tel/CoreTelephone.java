package com.galvetix.tel;

import com.galvetix.lite.StrBuf;

import java.util.Properties;

/**
 * SIP telephone interface.
 * 
 */

public abstract class CoreTelephone implements TelephoneInterface {

	/**
	 * Non-null means init has succeeded. A second init is refused and keeps the first properties.
	 */
	protected Properties prop = null;
	// status: -1 closed, 0 idle, 1 connect, 2 waitcall, 3 call, 4 ringing
	protected int status = Status.CLOSED;
	protected String strError = null;
	protected int lastresult = CoreResult.CoreResultCode.OK;
	protected CallInfo callInfo = null;
	/**
	 * A negative value means no limit.
	 */
	protected long lMaxConnectingTimeMillis = -1;
	/**
	 * Reset to 0 by initSession and set by initCall. A value of 0 or less counts as over the
	 * limit.
	 */
	protected long lConnectStartTime;
	protected TelephoneEventManager tm;
	
	/**
	 * garbage collect for telephone: run GC when the last active call is released.
	 */
	public static boolean GC = false;
	
	// when TelephoneEventManager instance is not set TelephoneEventManager instance, use this instance.
	public TelephoneEventManager defaultEventManager 
                                        = new SimpleTelephoneEventManager();
	
	// management phone name
	protected String name;
	
	// automatic offhook on ringing.
	private boolean bAutoOffHookRinging = true;

	// connect telephone num.
	protected static int activecount = 0;
	// this phone's connected call is counted in activecount.
	private boolean bCounted = false;
	
	/**
	 * Static, so drops are serialized across every telephone instance, not per object.
	 */
	protected static Object dropCallLock = new Object();

	public void setAutoOffHookRinging(boolean yn) {
		bAutoOffHookRinging = yn;
	}
	
	private static synchronized void incrimentActiveCount() {
		activecount++;
	}
	private static synchronized int decrimentActiveCount() {
		return --activecount;
	}
	
	public static int getActiveCount() {
		return activecount;
	}
	
	public boolean getAutoOffHookRinging() {
		return bAutoOffHookRinging;
	}

    public void setMaxConnectingTime(int second)  {
        // Multiplied in int before widening, so keep second at or below 2147483. 60 gives 60000. A
        // negative value disables the limit.
        lMaxConnectingTimeMillis = second * 1000;
    }

    protected boolean isOverMaxConnectineTime()  {
		if (lConnectStartTime <= 0) return true;
		if (lMaxConnectingTimeMillis < 0) return false;
		long lCurrentMills = System.currentTimeMillis();
		// Strictly greater. With a 60000 ms limit, 60000 ms after start is still allowed and 60001
		// ms is over.
		return (lCurrentMills - lConnectStartTime > lMaxConnectingTimeMillis);
    }

    /**
	 * constructor.
	 */
	public CoreTelephone() {
		status = Status.CLOSED;
	}

	/**
	 * initialize. 
	 * 
	 * @param prop Properties
	 * @param sm Provider
	 */
	public void init(Properties prop, Provider sm) {
		if (this.prop != null) {
			setError("telephone " + this + " already initialized ");
			return;
		}
		if (prop == null) {
			setError("telephone " + this + " could not be initialized. prop is null");
			return;
		}
		// Status stays closed. Only open() makes the telephone idle.
		this.prop = prop;
		status = Status.CLOSED;
	}
	
	/**
	 * initialize callevent. 
	 */
	protected void initTelephoneEventManager() {

		// if telephone event manager null then set default instance.
		if (tm == null) {
			// Used only when no manager has been set before the session starts. A manager set
			// later still replaces it.
			tm = defaultEventManager;
        }
	}
	
	/**
	 * TelephoneEventManger set. phone event is process by TelephoneEventManger.
	 * 
	 * @param tm event handler of phone event
	 */
	public void setTelephoneEventManager(TelephoneEventManager tm) {
		this.tm = tm;	
	}
	
	/**
	 * get current phone TelephoneEventManger.
	 * 
	 * @return event manager.
	 */
	public TelephoneEventManager getTelephoneEventManager() {
		return tm;	
	}

	

	/**
	 * open resource.
	 * 
	 * @return succsess is true, fail or failed is false.
	 */
	protected abstract boolean open0();
	
	/**
	 * open resource.
	 * after open, status is set idle.
	 * if open0 failed, the resource is closed again and status is set closed.
	 * 
	 * @return open0 result
	 */
	public boolean open() {
		// Close first so reopening releases the old resources.
		close();
		// open0
		if (Dump.out.isDebugEnabled()) Dump.out.debug("open......." + this);
		
		boolean bOpen = true;
		bOpen = open0();
		// Status is set to idle before the failure check so the close() below passes its
		// closed-status guard and actually runs close0.
		status = Status.IDLE;
		if (!bOpen) {
			close();
		}
		return bOpen;
	}

	/** 
	 * resource unrelease judgement.
	 * 
	 * @return return true when unrelease and false when not unrelease.
	 */
	public boolean isOpened() {
		return (status != Status.CLOSED);
	}

	/**
	 * release resource. 
	 */
	protected abstract void close0();

	/**
	 * close call resource. 
	 */
	public void close() {

		// Makes close idempotent, so close0 runs at most once per open.
		if (status == Status.CLOSED) {
			return;
		}
		
		if (Dump.out.isDebugEnabled()) Dump.out.debug("close......." + this);
		// close0
		close0();
		status = Status.CLOSED;
	}

	protected abstract int call0(CallParam param);

	public String getProperty(String name) {
		// prop is null until init succeeds, so calling this earlier throws NullPointerException.
		return prop.getProperty(name);
    }
	
	protected void initCall() {
		// Each connected call adds one here. dropCall removes it again through uninitCall.
		incrimentActiveCount();
		bCounted = true;
		lastresult = CoreResult.CoreResultCode.OK;
		callInfo = getCallInfo0();
		status = Status.CONNECT;
		lConnectStartTime = System.currentTimeMillis();
	}

	abstract protected CallInfo getCallInfo0();
	
	public CallInfo getCallInfo() {
		
		// Returns a copy. callInfo is null before a call connects, since waitCall clears it, and
		// then this throws NullPointerException.
		return (CallInfo) callInfo.clone();
	}

	/**
	 * initialize call session.
	 */
	public void initSession() {
		lastresult = CoreResult.CoreResultCode.OK;
		// A zero start time makes isOverMaxConnectineTime report over until initCall stamps the
		// real start.
		lConnectStartTime = 0; 
		initTelephoneEventManager();
	}

	/**
	 * call. only allowed when status is idle; on success status becomes connect.
	 * 
	 * @param param parameter of call.
	 * @return result code, OK on success.
	 */
	public int call(CallParam param) {
		
		if (status != Status.IDLE) {
			setError("call() bad status. status " + getStatusString());
			return CoreResult.CoreResultCode.ERROR;
		}
		
		initSession();
		
		if (lastresult != CoreResult.CoreResultCode.OK) {
			return lastresult;
		}
		// call0
		status = Status.CALL;
		clearError();
		int n = call0(param);
		lastresult = n;
		if (lastresult == CoreResult.CoreResultCode.OK) {
			initCall();
		}
		else {
			// dropCall returns status to idle and runs dropCall0, so a failed call leaves the
			// phone ready to dial again.
			dropCall();
		}
		return n;
	}
	protected abstract int waitCall0(int nTimeout);

	public int waitCall(int nTimeout) {
		// The status at entry is kept as the error text on an early return. clearError removes it
		// once waiting really starts.
		setError("waitCall() start " + status);
		if (Dump.out.isDebugEnabled()) Dump.out.debug("waitCall start " + lastresult);
		// Cleared so no earlier caller is reported if this wait fails.
		callInfo = null;
		if (status != Status.IDLE) {
			return CoreResult.CoreResultCode.ERROR;
		}
		initSession();
		if (lastresult != CoreResult.CoreResultCode.OK) {
			return lastresult;
		}
		status = Status.WAITCALL;
		clearError();
		if (Dump.out.isDebugEnabled()) Dump.out.debug("waitCall start-2-" + lastresult);
		// waitCall0
		lastresult = waitCall0(nTimeout);
		if (Dump.out.isDebugEnabled()) Dump.out.debug("waitCall0 exit " + lastresult);
		
		if (lastresult == CoreResult.CoreResultCode.OK) {
			// With auto off-hook the call connects at once. Otherwise the phone stays RINGING
			// until waitAnswerCall or rejectAnswer.
			if (getAutoOffHookRinging()) {
				initCall();
			}
			else {
				status = Status.RINGING;
			}
		}
		return lastresult;
	}
	
	protected abstract int waitAnswerCall0(int nTimeout);

	public int waitAnswerCall(int nTimeout) {

		// Answering is allowed only from RINGING, meaning waitCall ran with auto off-hook
		// disabled.
		if (status != Status.RINGING) {
			return CoreResult.CoreResultCode.ERROR;
		}
		int n = waitAnswerCall0(nTimeout);
		if (n == CoreResult.CoreResultCode.OK) {
			initCall();
		}
		return n;
	}

	protected abstract void rejectAnswer0();
	// reject answer now.
	public void rejectAnswer() {
		rejectAnswer0();
	}

	protected abstract int record0(RecordParam param);

	/**
	 * record.
	 * @param param record parameter
	 * @return disconnect or error when not connected, overtime when over
	 *         maxconnecting time, the result of record0 when it drops the
	 *         call, otherwise complete; the result of record0 is kept as
	 *         last result and the call is dropped unless it is complete or
	 *         dtmf.
	 */
	public int record(RecordParam param) {
		// When not connected, a recorded DISCONNECT is returned as is, so the caller sees the
		// hang-up rather than a generic ERROR. The same rule applies to every call operation
		// below.
		if (status != Status.CONNECT) {
			if (lastresult == CoreResult.CoreResultCode.DISCONNECT)
				return lastresult;
			lastresult = CoreResult.CoreResultCode.ERROR;
			return lastresult;
		}
		// Over the time limit, the call is dropped before the operation starts.
		if (isOverMaxConnectineTime()){
			dropCall();
			lastresult = CoreResult.CoreResultCode.OVERTIME;
			return lastresult;
		}
		int n = record0(param);
		lastresult = n;
		if (lastresult != CoreResult.CoreResultCode.COMPLETE && lastresult != CoreResult.CoreResultCode.DTMF) {
			dropCall();
			return n;
		}
		return CoreResult.CoreResultCode.COMPLETE;
	}

	protected abstract void dropCall0();
	// drop call now.
	public void dropCall() {
			// Under the static lock, status goes back to idle before dropCall0 runs. A closed
			// telephone is left untouched.
			synchronized (dropCallLock) {
			if (status == Status.CLOSED) {
				return;
			}
			status = Status.IDLE;
			dropCall0();
			uninitCall();
		}
	}

	public void uninitCall() {
		// GC runs only when the last active call ends and the GC flag is set. A call that never
		// connected was not counted, so it is not taken off.
		if (!bCounted) return;
		bCounted = false;
		if (0==decrimentActiveCount() && GC) System.gc();
	}

	/**
     * get dtmf input buffered.
     * 
     * always return stringbuffer, when excaption has occured or dtmf buffer empty, return empty buffer. 
     * 
     * @return stringbuffer dtmf buffer
     */
    protected abstract StrBuf clearDTMF0();

	// get dtmf input buffered.
	public StrBuf clearDTMF() {
		// When not connected, an empty buffer is returned and nothing is cleared.
		if (status != Status.CONNECT) {
			return new StrBuf();
		}
		return clearDTMF0();
	}

    protected abstract int sendSignals0(String dialchars);
    
	/**
	 * send dtmf tone.
	 * @param dialchars
	 * @return disconnect dropped.
	 * @return complete completed to send dtmf.
	 * @return overtime over maxconnectintime
	 * @return other other error.
	 */
    public int sendSignals(String dialchars) {
        if (status != Status.CONNECT) {
            if (lastresult == CoreResult.CoreResultCode.DISCONNECT)
                return lastresult;
            lastresult = CoreResult.CoreResultCode.ERROR;
            return lastresult;
        }
        if (isOverMaxConnectineTime()){
            dropCall();
            lastresult = CoreResult.CoreResultCode.OVERTIME;
            return lastresult;
        }
        lastresult = sendSignals0(dialchars);
        // Only a disconnect drops the call. Other failures keep it connected.
        if (lastresult == CoreResult.CoreResultCode.DISCONNECT){
            dropCall();
        }
        return lastresult;
    }

	protected abstract InputResult getInput0(InputParam param);
	/**
	 * get input data. 
	 * get data type dtmf or voice.
	 */
	public InputResult getInput(InputParam param) {
		if (status != Status.CONNECT) {
			if (lastresult == CoreResult.CoreResultCode.DISCONNECT) {
				return new InputResult(lastresult);
			}
			lastresult = CoreResult.CoreResultCode.ERROR;
			return new InputResult(lastresult);
		}
		if (isOverMaxConnectineTime()){
			dropCall();
			lastresult = CoreResult.CoreResultCode.OVERTIME;
			return new InputResult(lastresult);
		}
		InputResult res = getInput0(param);
		lastresult = res.getResultCode();
		if (res.getResultCode() == CoreResult.CoreResultCode.DISCONNECT) {
			dropCall();
		}
		return res;
	}

	/**
	 * start recognize from stream.
	 * 
	 * @param rp set recognition parameters.
	 * @return DISCONNECT drop on call.
	 * @return TIMEOUT    recognition timeout. 
	 * @return INVALID    recognition data invalid.
	 * @return VOICE      voice . recognition data nomal.
	 * @return DTMF       dtmf.  recognition data dtmf input.
	 */
	 protected abstract int startRecognition0(RecognitionParam rp);
	
	public int startRecognition(RecognitionParam rp) {
		if (status != Status.CONNECT) {
			if (lastresult == CoreResult.CoreResultCode.DISCONNECT) {
				return lastresult;
			}
			lastresult = CoreResult.CoreResultCode.ERROR;
			return lastresult;
		}
		// A null rp skips this check and goes to startRecognition0, which is how clearRecognition
		// works. An unavailable rp returns ERROR without changing lastresult.
		if (rp != null && !rp.available()) {
			return CoreResult.CoreResultCode.ERROR;
		}
		if (rp != null && Dump.out.isDebugEnabled()) {
			Dump.out.debug("\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605" 
				+ rp.getGrammarFileName()
				+ "::" + rp.getGrammarName());
		}
		if (isOverMaxConnectineTime()){
			dropCall();
			lastresult = CoreResult.CoreResultCode.OVERTIME;
			return lastresult;
		}
		lastresult = startRecognition0(rp);
		if (lastresult == CoreResult.CoreResultCode.DISCONNECT) {
			dropCall();
		}
		return lastresult;
	}

	/**
	 * clear recognition. 
	 */
	public void clearRecognition() {
       	startRecognition(null);
	}

	/**
	 * clear input.
	 */
	public void clearInput() {
		// Recognition is cleared before the buffered DTMF.
		clearRecognition();
		clearDTMF();
	}

	protected abstract PlayResult play0(PlayParam param);
	
	/**
	 * play.
	 * @param param play parameter
	 * @return disconnect   dropped
	 * @return complete     play completed
	 * @return dtmf         completed to dtmf and get pointer of playing file
	 * @return overtime     over maxconnecting time
	 * @return errror       other error
	 */
	 public PlayResult play(PlayParam param) {
		if (status != Status.CONNECT) {
			if (Dump.out.isDebugEnabled()) 
				Dump.out.debug("play ..." + status + ":" + lastresult);
			if (lastresult == CoreResult.CoreResultCode.DISCONNECT) {
				return new PlayResult(lastresult);
			}
			lastresult = CoreResult.CoreResultCode.ERROR;
			return new PlayResult(lastresult);
		}
		if (isOverMaxConnectineTime()){
			dropCall();
			lastresult = CoreResult.CoreResultCode.OVERTIME;
			return new PlayResult(lastresult);
		}
		
		PlayResult re = play0(param);
		lastresult = re.getResultCode();
		if (lastresult == CoreResult.CoreResultCode.DISCONNECT) {
			dropCall();
		}
		return re;
	}
	
	// set dtmf receive filter.
	public void setNonStopDtmfs(String strFilter) {
		// tm is null until initSession or setTelephoneEventManager runs, and calling this earlier
		// throws NullPointerException.
		tm.setNonStopDtmfs(strFilter, true);
	}
	
	// get dtmf receive filter.
	public String getNonStopDtmfs() {
		return tm.getNonStopDtmfs();
	}
	
	// get error message.
	public String getError() {
		return strError;
	}

	public  void setError(String mess) {
		if (strError == null) {
			strError = mess;
		}
		else {
			strError = mess;
		}
	}

	public void clearError() {
		strError = null;
	}

	// get status.
	public int getStatus() {
		return status;
	}
	// get status string.
	public String getStatusString() {
		switch (status) {
			case Status.CLOSED:
				return "CLOSED";
			case Status.IDLE:
				return "IDLE";
			case Status.CONNECT:
				return "CONNECT";
			case Status.WAITCALL:
				return "WAITCALL";
			case Status.CALL:
				return "CALL";
			case Status.RINGING:
				return "RINGNIG";
			default:
				return "IMPOSSIBLE";
		}
	}
	
	protected abstract void setCallProperty0(String name, String value);

    public int waitSpeak0() {
        // The default always succeeds. Subclasses override it to actually wait.
        return CoreResult.CoreResultCode.OK;
    }

    public int waitSpeak() {
        if (status != Status.CONNECT) {
            return CoreResult.CoreResultCode.ERROR;
        }
        int n = waitSpeak0();
        if (n == CoreResult.CoreResultCode.OK) {
            // On success initCall runs again, which restarts the connecting-time clock.
            initCall();
        }
        return n;
    }

	// set call property
	public  void setCallProperty(String name, String value) {
		setCallProperty0(name, value);
	}

	public void setPhoneName(String name) {
		this.name = name;
	}
	public String getPhoneName() {
		return name;
	}
}
