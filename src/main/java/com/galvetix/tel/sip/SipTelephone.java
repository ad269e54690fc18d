/*
 * Drives one SIP call leg for the telephony core: it selects the inbound or outbound SipClient,
 * attaches an in-band DTMF decoder to the RTP receiver, and streams RTP to and from files for play
 * and record. Digits arrive by two routes, decoded audio and SIP phone actions, and are merged
 * into the event manager's buffer, which getInput0 polls. Teardown can start locally through
 * dropCall or remotely through disconnectNotify; raiseDisconnected, guarded by lockFinish, lets
 * only the first of them move the status to IDLE and run the cleanup. The order per call is
 * initSession, then call0 or waitCall0, then initCall, then media operations, then uninitCall.
 */
package com.galvetix.tel.sip;

import com.galvetix.lite.StrBuf;
import com.galvetix.net.sip.ua.PhoneAction;
import com.galvetix.net.sip.ua.RTPreceiver;
import com.galvetix.net.sip.ua.RTPsender;
import com.galvetix.net.sip.ua.SIPhandler;
import com.galvetix.net.sip.ua.io.RtpByteCountSender;
import com.galvetix.net.sip.ua.io.RtpInputStream;
import com.galvetix.net.sip.ua.io.RtpLifeTimeInputStream;
import com.galvetix.netutil.FileCache;
import com.galvetix.secure.keyring.KeyRecord;
import com.galvetix.sound.dtmf.DtmfListener;
import com.galvetix.sound.dtmf.DtmfManager;
import com.galvetix.tel.CallInfo;
import com.galvetix.tel.CallParam;
import com.galvetix.tel.CoreResult;
import com.galvetix.tel.CoreTelephone;
import com.galvetix.tel.Grammar;
import com.galvetix.tel.InputParam;
import com.galvetix.tel.InputResult;
import com.galvetix.tel.PlayParam;
import com.galvetix.tel.PlayResult;
import com.galvetix.tel.Provider;
import com.galvetix.tel.RecognitionParam;
import com.galvetix.tel.RecordParam;
import com.galvetix.util.IOUtil;
import com.galvetix.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Properties;

/**
 * this class is implements Telephony class.
 */
public class SipTelephone extends CoreTelephone {

	/**
	 * Number of bytes trimmed from the end of a recording that was ended by a DTMF key, so the
	 * tone itself is not kept.
	 */
	public static int DTMF_CUTSIZE = 1200;

	public static String RECV_DTMF_TYPE = "auto";

	public static String SEND_DTMF_TYPE = "in-band";
	public static int SEND_DTMF_INTERVAL = 100;
	

	/**
	 * Maps a send-mode name to the code passed to getSc().setDTMFmethod, after trimming and
	 * lowercasing; any unknown name gives 0. A null name throws NullPointerException.
	 */
	public static int getSendDtmfType(String typename){
		typename = typename.trim().toLowerCase();
		if(typename.equals("in-band")){
			return 4;
		}
		if(typename.equals("info:cisco")){
			return 1;
		}
		if(typename.equals("info:vegastream")){
			return 2;
		}
		if(typename.equals("info:teledex")){
			return 3;
		}
		return 0;
	}
	
	
	/**
	 * Maps a receive-mode name to one of the RECV_DTMF_TYPE codes; any unrecognised name falls
	 * back to AUTO.
	 */
	public static int getRecvDtmfType(String typename){
		typename = typename.trim().toLowerCase();
		if(typename.equals("in-band")){
			return RECV_DTMF_TYPE_INBOUND;
		}
		if(typename.equals("out-band")){
			return RECV_DTMF_TYPE_OUTBOUND;
		}
		return RECV_DTMF_TYPE_AUTO;
	}

	
	public static int RECV_DTMF_TYPE_AUTO = 0;
	public static int RECV_DTMF_TYPE_INBOUND = 1;
	public static int RECV_DTMF_TYPE_OUTBOUND = 2;
	public static int RECV_DTMF_TYPE_NONE = 3;
	
	/**
	 * Configured receive mode, copied into nRecvDtmfType at each initCall; nRecvDtmfType is the
	 * per-session copy that catchDTMFfromOutband may switch from AUTO to OUTBOUND.
	 */
	private int nSettingRecvDtmfType = RECV_DTMF_TYPE_AUTO;
	private int nRecvDtmfType;
	
	/**
	 * Window in which an out-band digit equal to the last in-band digit is treated as the same key
	 * press and dropped.
	 */
	public static long IGNORE_INBOUND_TIMEMILLIS = 600;

	
	/**
	 * Upper bound for getInput0 waits (600000 ms); DTMF_ONE_MORE_WAIT pushes the deadline to at
	 * least 15000 ms after the latest digit.
	 */
	public int DTMF_MAX_TIMEOUT = 1000 * 60 * 10;
	public int DTMF_ONE_MORE_WAIT = 1000 * 15;

	protected static int WAIT_ACK_MILLIS = 1000 * 20;
	
	protected int sessionId;

	protected OutputStream dtmfDecorder;
	protected long timeLastDtmf = 0;

	protected RtpLifeTimeInputStream ris;
	protected RtpByteCountSender ros;

	protected boolean bPriventedRecord = false;
	protected boolean bPriventedPlay = false;

	protected static String workpath = null;

	protected boolean bFinished;
	protected boolean bDisconnected;
	/**
	 * Monitor guarding sessionId reset in uninitCall, the status change in raiseDisconnected, and
	 * the bFinished handshake between finishTalk and dropCall.
	 */
	protected Object lockFinish = new Object();
	protected boolean bStop = false;

	protected boolean bConnectStart = false;
	protected boolean bTalkStart = false;
	protected boolean bRecvACK = false;

	public boolean bRecvRinging = false;

	protected boolean bOutbound = false;

	protected long lastInboundTime = 0;
	protected char lastInboundChar = 0;

	
	/**
	 * Number of play0 calls in progress across all instances; changed only through the
	 * synchronized static helpers below.
	 */
	protected static int playcount = 0;

	protected com.galvetix.tel.CallEventListener callEventListener = null;

	protected boolean bDtmfRecv = true;

	private long lastSessionStart = System.currentTimeMillis();

	public long getLastSessionStart(){
		return lastSessionStart;
	}

	public void setDtmfRecv(boolean brecv){
		bDtmfRecv = brecv;
	}
	public boolean getDtmfRecv(){
		return bDtmfRecv;
	}
	
	public static int getPlayCount(){
		return playcount;
	}
	private static synchronized void incrimentPlayCount(){
		playcount++;
	}
	private static synchronized void decrimentPlayCount(){
		playcount--;
	}
	protected void setCallProperty0(String key, String value){
	}
	
	public void setCallEventListener(com.galvetix.tel.CallEventListener listener){
		callEventListener = listener;
	}
	
	public void setRecvDtmfType(int type){
		nSettingRecvDtmfType = type;
	}
	
	public void setCurrentSessionRecvDtmfType(int type){
		nRecvDtmfType = type;
	}
	public int getCurrentSessionRecvDtmfType(){
		return nRecvDtmfType;
	}

	public int getRecvDtfmType(){
		return nSettingRecvDtmfType;
	}
	
	public SIPhandler getSIPhandler(){
		 return (SIPhandler)this.getSc().getHandler(sessionId);
	}
	
	
	public int getLastResult(){
		return this.lastresult;
	}
	public void setConnectStart(boolean bconnectstart){
		bConnectStart = bconnectstart;
	}
	public boolean getConnectStart(){		
		return bConnectStart;
	}
	public void setTalkStart(boolean btalkstart){
		bTalkStart = btalkstart;
	}
	public boolean getTalkStart(){		
		return bTalkStart;
	}

	public void setRecvACK(boolean brecv){
		bRecvACK = brecv;
	}
	public boolean getRecvACK(){		
		return bRecvACK;
	}


	
	public SipTelephone() {
		bFinished = true;
		bDisconnected = false;
		bStop = false;
		nSettingRecvDtmfType = getRecvDtmfType(RECV_DTMF_TYPE);
	}
	
	/**
	 * Loads dtmf.properties from the work directory to configure the decoder. The decoder is fed
	 * only when the mode is not OUTBOUND, because it is installed as the RTP receiver's capture
	 * stream and calls back into catchDTMFfromInband.
	 */
	protected void initCall(){
		super.initCall();
		clearDTMF();
		lastSessionStart = System.currentTimeMillis();
		
		//DTMFフォーマット指定モード
		Properties dtmfProp = Util.loadProperties(getProperty("workdir") + "/dtmf.properties");
		getSc().setDTMFmethod(sessionId, getSendDtmfType(SEND_DTMF_TYPE));
		if(bDtmfRecv){
			nRecvDtmfType = nSettingRecvDtmfType;
			dtmfDecorder = DtmfManager.getDecoder(new DtmfReceiver(), dtmfProp);
			try {
				if(nRecvDtmfType != RECV_DTMF_TYPE_OUTBOUND){
					RTPreceiver receiver = (RTPreceiver)getSc().getRtpReceiver(sessionId);
					if (receiver != null)
						receiver.setCaptureStream(dtmfDecorder);
				}
			} catch (Exception e) {
				Dump.out.error("",e);
			}
		}else{
			nRecvDtmfType = RECV_DTMF_TYPE_NONE;
		}
		
	}
	
	/**
	 * The sessionId check and reset run under lockFinish so that repeated or concurrent calls tear
	 * down only once; a second call sees 0 and returns at once. CLOSED is kept so a closed
	 * telephone is not reopened to IDLE.
	 */
	public void uninitCall(){
		synchronized (lockFinish) {
			if(sessionId == 0) return;
			sessionId = 0;
		}
		
		ros = null;
		ris = null;
		
		if(status != Status.CLOSED){
			status = Status.IDLE;
		}
		
		authkey = null;
		
		IOUtil.flushAndClose(dtmfDecorder);
		dtmfDecorder = null;
		

		super.uninitCall();
		
		if(Dump.out.isDebugEnabled()) Dump.out.debug("************* uninitCall " + sessionId);
		

	}
	
	/**
	 * Wakes a dropCall that lost the disconnect race and is waiting for the talk to end.
	 */
	public void finishTalk(){
		synchronized (lockFinish) {
			bFinished = true;
			lockFinish.notify();
		}
	}
	public int getSessionId(){ return sessionId; }
	public void setSessionId(int sessionid){ sessionId = sessionid; }	
	/**
	 * Stores the caller data in callInfo and lets the listener accept or refuse the call; with no
	 * listener the call is accepted. The field is read once into a local so a concurrent change
	 * cannot null it between check and use.
	 */
	public boolean ringingEvent(String fromAddress, String toAddress, int maxfowards){
		if(Dump.out.isDebugEnabled()) Dump.out.debug("ringingEvnet !!!"+ maxfowards);
		callInfo.setFrom(fromAddress);
		callInfo.setTo(toAddress);
		callInfo.setMaxForwards(maxfowards);
		
		com.galvetix.tel.CallEventListener listener = callEventListener;
		if(listener != null){
			return listener.eventRinging(callInfo);
		}
		return true;
	}

	protected SipTelephoneProvider pvd;
	/**
	 * The provider must be a SipTelephoneProvider, or the cast throws ClassCastException.
	 */
	public synchronized void init(Properties p, Provider pvd) {
		this.pvd = (SipTelephoneProvider)pvd;
		super.init(p, pvd);
	}
	public SipTelephoneProvider getProvider(){ return pvd; }
	protected boolean open0(){
		return true;
	}
	/**
	 * Resets per-session flags before a new call; the terminate code defaults to 603 each time.
	 */
	public void initSession() {
		super.initSession();
		
		setTerminateCode(603);
		sessionId = 0;
		callInfo = new CallInfo();
		bFinished = false;
		bDisconnected = false;
		bStop = false;	
		bRecvRinging = false;
	}

	/**
	 * bOutbound is set by call0 and cleared by waitCall0, so it must be set before getSc is used
	 * for a session.
	 */
	public SipClient getSc(){
		if(bOutbound) return pvd.scOutbound;
		else return pvd.sc;
	}
	
	/**
	 * If a concurrent dropCall has already set lastresult to STOP while the client was calling,
	 * that STOP wins and the client's result is discarded; waitCall0 and waitAnswerCall0 follow
	 * the same rule.
	 */
	protected int call0(CallParam p) {
		bOutbound = true;
		int tmp = getSc().call(this, p);
		if(lastresult == CoreResult.CoreResultCode.STOP){
			if(Dump.out.isDebugEnabled()) Dump.out.debug("call0 result ignored !!!!!! " + lastresult);
			return lastresult;
		}else{
			lastresult = tmp;
			if(Dump.out.isDebugEnabled()) Dump.out.debug("call0 result !@@@@@@@@@@@" + lastresult);
			return lastresult;
		}
	}

	protected int waitCall0(int millis) {
		bOutbound = false;
		int tmp = getSc().waitForRingingSession(this, millis);
		if(lastresult == CoreResult.CoreResultCode.STOP) return lastresult;
		else{
			lastresult = tmp;
			return lastresult;
		}
	}

	protected int waitAnswerCall0(int millis) {
		
		int tmp = getSc().offHookAndWaitAnswer(this, millis);
		if(lastresult == CoreResult.CoreResultCode.STOP) return lastresult;
		else{
			lastresult = tmp;
			return lastresult;
		}		
	}

	protected void rejectAnswer0(){
		getSc().rejectAnswer(this);
	}
	public int waitSpeak0(){
		return getSc().waitACK(this, WAIT_ACK_MILLIS);
	}
	/**
	 * Streams RTP into the record file until the life-time stream ends by timeout, prevention or
	 * disconnect, then maps the outcome to a CoreResult code. A stop by the event manager takes
	 * precedence over the stream result.
	 */
	protected int record0(RecordParam param) {
		try {
			bPriventedRecord = false;
			
			if(tm.isStop()) return tm.getResult();
			
			RTPreceiver rtprec = (RTPreceiver)getSc().getRtpReceiver(sessionId);
			
			if (rtprec == null)
				return CoreResult.CoreResultCode.DISCONNECT;
			
			if(Dump.out.isDebugEnabled()) Dump.out.debug("record0 1 :" + param.getTimeout());
			// ris is published in a field so that prevent() on another thread can interrupt the
			// read.
			ris = new RtpLifeTimeInputStream(rtprec, param.getTimeout());
			ris.clear();

			OutputStream os = null;
			
			if(Dump.out.isDebugEnabled()) Dump.out.debug("record read start");
			os = new FileOutputStream(param.getRecordFileName());
			try{
				IOUtil.inToOut(ris, os);
			}finally{
				os.close();
			}
			if(Dump.out.isDebugEnabled()) Dump.out.debug("record0 2 " + ris.getResult() + " : " + tm.getDtmfBuffer().toString());
			
			// DTMF STOP
			if (tm.isStop()) {
				int retcode = tm.getResult();
				if(Dump.out.isDebugEnabled()) Dump.out.debug("record0 3 "+ retcode);
				if(retcode == CoreResult.CoreResultCode.DTMF){
					File file = new File(param.getRecordFileName());
					// Example: a 5000-byte file is cut to 3800 bytes; a file of 800 bytes is cut
					// to 0 rather than a negative length.
					int leng = Math.max(0, (int)file.length() - DTMF_CUTSIZE);
					RandomAccessFile randomFile = null;
					try {
						randomFile = new RandomAccessFile(file, "rw");
						// cut the DTMF tone off the end of the recording
						randomFile.setLength(leng);
					} finally {
						IOUtil.close(randomFile);
					}
				}
				return retcode;
			}

			// Stream result 2 means STOP when the drop was local (bStop) and DISCONNECT otherwise;
			// 3 and 4 both count as OK. Any other value falls through to the status checks below.
			switch(ris.getResult()){
				case 2:
					if(bStop){
						return CoreResult.CoreResultCode.STOP;
					}
					return CoreResult.CoreResultCode.DISCONNECT;
				case 3:
					return CoreResult.CoreResultCode.OK;
				case 4:
					return CoreResult.CoreResultCode.OK;
			}
			
			if(status != Status.CONNECT){
				if(Dump.out.isDebugEnabled()) Dump.out.debug("check record disconenct result " + lastresult);
				return lastresult;
			}
			if(bDisconnected){
				if(bStop){
					return CoreResult.CoreResultCode.STOP;
				}else{
					return CoreResult.CoreResultCode.DISCONNECT;
				}
			}
			return CoreResult.CoreResultCode.OK;
		} catch (Exception e) {
			Dump.out.error("",e);
			return CoreResult.CoreResultCode.DISCONNECT;
		}finally{
			// The stream is cleared and closed, then the field is nulled so a later prevent() no
			// longer reaches it.
			if (ris != null){
				try{
					ris.clear();
				}catch (Exception e){
					//ignore
				}
			}
			IOUtil.close(ris);
			ris = null;
		}
		
		
	}	
	
	/**
	 * While the call is still being set up (CALL, WAITCALL, RINGING) there is no media to
	 * interrupt, so the call is dropped. Otherwise the active record and play streams are read
	 * into locals, because the finally blocks of record0 and play0 may null the fields
	 * concurrently.
	 */
	public void prevent(){
		if(status == Status.CALL || status == Status.WAITCALL || status == Status.RINGING){
			dropCall();
		}else{
			RtpInputStream is = ris;
			if (is != null){
				bPriventedRecord = true;
				is.prevent();
			}
			RtpByteCountSender os = ros;
			if (os != null) {
				bPriventedPlay = true;
				os.prevent();
			}
		}
	}
	protected int terminatecode = 603;

	public void setTerminateCode(int code){
		terminatecode = code;
	}
	public int getTerminateCode(){
		return terminatecode;
	}

	/**
	 * Only the caller that moves the status from a live state to IDLE gets true; tm.disconnected()
	 * is called outside the lock.
	 */
	private boolean raiseDisconnected(){
		boolean bcut= false;
		synchronized (lockFinish) {
			if(status == Status.IDLE || status == Status.CLOSED){
				bcut = true;
			}
			if(!bcut){
				status = Status.IDLE;
			}
		}
		if(!bcut){
			tm.disconnected();
			return true;
		}
		return false;
	}

	
	/**
	 * A ringing inbound call is rejected first. The winner of raiseDisconnected marks the result
	 * as STOP and tears the call down; a loser waits up to 30 s for finishTalk before calling
	 * uninitCall anyway.
	 */
	public void dropCall() {
		if(Dump.out.isDebugEnabled()) Dump.out.debug("dropCall !@@@@@@@@@@@@@" + status);
		try{
			if(status == Status.RINGING){
				
				getSc().rejectAnswer(this);
			}
			if(raiseDisconnected()){
				lastresult = CoreResult.CoreResultCode.STOP;
				bStop = true;
				dropCall0();
				uninitCall();
			}else{
				synchronized (lockFinish) {
					if (!bFinished) {
						try{
							lockFinish.wait(1000*30);//30sec
						}catch(Throwable e){
							
						}
						if(!bFinished){
							Dump.out.error("drop call can not clean up");
						}
					}
				}
				uninitCall();
			}
	
		}catch(Exception e){
			Dump.out.debug("",e);
		}
	}
	
	/**
	 * raiseDisconnected has already set IDLE, so prevent() here interrupts the media streams
	 * rather than calling dropCall again.
	 */
	protected void dropCall0() {
		bDisconnected = true;
		prevent();
		getSc().dropCall(this);
	}

	
	/**
	 * Hands the end-of-talk event to the current manager, then switches back to the default
	 * manager for later events.
	 */
	public void eventEndTalking(SIPhandler phandler){
		tm.eventEndTalking(phandler);
		tm = defaultEventManager;
	}
	
	/**
	 * Remote hang-up path. A STOP already set by a local dropCall is kept; otherwise the remote
	 * code becomes lastresult, and active media is interrupted.
	 */
	public void disconnectNotify(int lastcode) {
		try{
			bDisconnected = true;
			if(raiseDisconnected()){
				if(Dump.out.isDebugEnabled()) Dump.out.debug("tmp!!  disconnectNotify 2 " + tm);
				if(lastresult != CoreResult.CoreResultCode.STOP){
					lastresult = lastcode;
				}
				prevent();
			}else{
				if(Dump.out.isDebugEnabled()) Dump.out.debug("tmp!!  disconnectNotify" + status);
			}
		}catch(Exception e){
			Dump.out.error("",e);
			
		}
	}
	protected StrBuf clearDTMF0() {
		if(Dump.out.isDebugEnabled()) Dump.out.debug("clear DTMF!! ");
		return tm.initializeDtmfBuffer();
	}
	public char popOneDTMF(){
		return tm.popOneDtmf();
	}
	/**
	 * When the event manager reports that this digit should stop the current action, playback or
	 * recording is interrupted. The time is stored so that getInput0 can extend its wait.
	 */
	public void setDTMF(char c, String fromType){
		if(Dump.out.isDebugEnabled()) Dump.out.debug ( "setDTMF ------- "+ c +" -------------");
		if(tm.addDtmf(c, fromType)){
			prevent();
		}
		this.timeLastDtmf = System.currentTimeMillis();
	}

	/**
	 * Accepted only in AUTO or INBOUND mode; the time and character are kept so a matching
	 * out-band copy can be dropped.
	 */
	public void catchDTMFfromInband(char c){
		if(Dump.out.isDebugEnabled()) Dump.out.debug ( "catchDTMFfromInband ------- "+ c +" -------------");
		synchronized(tm){
			if(nRecvDtmfType == RECV_DTMF_TYPE_AUTO || nRecvDtmfType == RECV_DTMF_TYPE_INBOUND){
				lastInboundTime = System.currentTimeMillis();				
				lastInboundChar = c;
				setDTMF(c, "INBAND");
			}else{
				//ignore
			}
		}
	}
	/**
	 * Type 1 actions feed each character as an out-band digit tagged with pa.attrib, and type 3
	 * tags them "SIP"; every other type goes to the event manager.
	 */
	public void catchPhoneAction(PhoneAction pa){
		if(Dump.out.isDebugEnabled()) Dump.out.debug ( "catchPhoneAction ------- "+ pa.action +" -------------");
		if(pa.type == 1) {
			for(int i = 0; i < pa.action.length(); i++){
				catchDTMFfromOutband(pa.action.charAt(i), pa.attrib);
			}
		}else if(pa.type == 3) {
			for(int i = 0; i < pa.action.length(); i++){
				catchDTMFfromOutband(pa.action.charAt(i), "SIP");
			}
		}else{
			tm.phoneAction(pa);
		}
	}
	
	
	/**
	 * The first out-band digit in AUTO mode fixes the session to OUTBOUND, after which in-band
	 * digits are ignored. Example: in-band '5' at t=1000 and out-band '5' at t=1400 gives 1000 >
	 * 800, so the copy is dropped; at t=1700 it gives 1000 > 1100, false, so it is accepted.
	 */
	public void catchDTMFfromOutband(char c, String fromType){
		synchronized(tm){
			if(nRecvDtmfType == RECV_DTMF_TYPE_AUTO){
				nRecvDtmfType = RECV_DTMF_TYPE_OUTBOUND;
				if(c == lastInboundChar && lastInboundTime > (System.currentTimeMillis() - IGNORE_INBOUND_TIMEMILLIS)){
					if(Dump.out.isDebugEnabled()) Dump.out.debug ( "Ignore Outbound ------- "+ c +" -------------");
					lastInboundTime = 0;
					return;
				}
			}
			if(nRecvDtmfType == RECV_DTMF_TYPE_OUTBOUND){
				setDTMF(c, fromType);
			}else{
				//ignore
			}
		}
	}
	
	protected int startRecognition0(RecognitionParam param) {
		return CoreResult.CoreResultCode.OK;
	}
	/**
	 * A negative timeout or one above DTMF_MAX_TIMEOUT becomes DTMF_MAX_TIMEOUT. The non-stop
	 * digit set is emptied while waiting and restored in finally.
	 */
	protected InputResult getInput0(InputParam param) {
		int timeout = param.getTimeout();
		if(timeout < 0 || timeout > DTMF_MAX_TIMEOUT) timeout = DTMF_MAX_TIMEOUT;
		
		String keepNonStopDtmfs = tm.getNonStopDtmfs();
		tm.setNonStopDtmfs("", false);
		try {
			
			
			long time1 = System.currentTimeMillis();
			long time2 = time1 + timeout;

			int maxlength = param.getDTMFMaxCount();
			StrBuf dtmfbuf = tm.getDtmfBuffer();
			int presentcount = dtmfbuf.length();
			String termChars = param.getTerminateChars();
			
			// Digits already buffered before the call are checked first: a terminator or a full
			// buffer ends input at once with result 1.
			for(int ii = 0; ii < termChars.length(); ii++){
				char c = termChars.charAt(ii);
				for(int jj = 0; jj < presentcount; jj++){
					if(c == dtmfbuf.charAt(jj)){
						if(Dump.out.isDebugEnabled()) Dump.out.debug("getInput -1 " + c);
						return new InputResult(1);
					}
				}
			}
			
			
			if(maxlength <= presentcount){
				if(Dump.out.isDebugEnabled()) Dump.out.debug("getInput 2 " + maxlength + ":" + presentcount);
				return new InputResult(1);
			}
			for (;;) {
				int count;
				time1 = System.currentTimeMillis();
				//延長タイムによる待ち延長をここでかける
				
				//すでに終了している場合にはここで返る
				long waittime = Math.max(time2, this.timeLastDtmf + this.DTMF_ONE_MORE_WAIT ) - time1;
				if(waittime <= 0){  ///タイマアウトしてまうのだ！
					if(Dump.out.isDebugEnabled()) Dump.out.debug("getInput 3 " + waittime);
					return new InputResult(3);
				}
				if(Dump.out.isDebugEnabled()) Dump.out.debug("getInput ?? " + waittime + ":" + tm.isStop());

				// Waiting and reading the buffer under the tm monitor keeps the length consistent
				// with catchDTMF*, which also add digits while holding tm.
				synchronized (tm) {
					
					tm.waitForEvent(waittime);
					
					dtmfbuf = tm.getDtmfBuffer();
					count = dtmfbuf.length();
				}

				// A full buffer is checked before the disconnect checks, so input that filled up
				// just before a hang-up still returns 1.
				if (maxlength <= count){
					if(Dump.out.isDebugEnabled()) Dump.out.debug("getInput 4 " + maxlength + ":" + count);
					return new InputResult(1);
				}
				if (status != Status.CONNECT) {
					if(Dump.out.isDebugEnabled()) Dump.out.debug("getInput 5 " + status);
					return new InputResult(lastresult);		
				}
				if(bDisconnected){
					if(bStop){
						if(Dump.out.isDebugEnabled()) Dump.out.debug("getInput 6 " + status);
						return new InputResult(-2);
					}else{
						if(Dump.out.isDebugEnabled()) Dump.out.debug("getInput 7 " + status);
						return new InputResult(-1);
					}				
				}
				// A wake-up with no new digit means the wait expired, and returns 3.
				if(count == presentcount){
					if(Dump.out.isDebugEnabled()) Dump.out.debug("getInput 8 " + presentcount);
					return new InputResult(3);
				}
				
				// Only digits added since the last pass, from presentcount to count, are scanned
				// for terminators.
				for(int ii = 0; ii < termChars.length(); ii++){
					char c = termChars.charAt(ii);
					for(int jj = presentcount; jj < count; jj++){
						if(c == dtmfbuf.charAt(jj)){
							if(Dump.out.isDebugEnabled()) Dump.out.debug("getInput 9 " + dtmfbuf.toString());
							return new InputResult(1);
						}
					}
				}
				
				presentcount = count;
			}
		} finally {
			if(Dump.out.isDebugEnabled()) Dump.out.debug("getInput 11  " + tm.getDtmfBuffer().toString());
			tm.setNonStopDtmfs(keepNonStopDtmfs, false);
		}
	}

	protected void close0(){
		dropCall();
	}
	
	/**
	 * Sends the file from byte offset pointer through a byte-counting sender. When interrupted,
	 * the result carries pointer plus the bytes sent, so the caller can resume; for example 1000 +
	 * 4000 gives 5000. On completion or disconnect the position is -1.
	 */
	protected com.galvetix.tel.PlayResult play0(PlayParam p) {		
		InputStream is = null;
		try {
			incrimentPlayCount();
			if(Dump.out.isDebugEnabled()) Dump.out.debug("play0 start ");
			bPriventedPlay = false;
			RTPsender sender = (RTPsender)getSc().getRtpSender(sessionId);
			if (sender != null) sender.clear();
			// ros is created before the early returns so that prevent() can reach the sender
			// during the whole play.
			ros = (sender == null) ? null : new RtpByteCountSender(sender, -1L);
			int pointer = p.getPointer();
			if (pointer < 0){
				if(Dump.out.isDebugEnabled()) Dump.out.debug("play0 exit 1 ");
				return new PlayResult(tm.getResult(), pointer);
			}
			
			if (tm.isStop()){
				if(Dump.out.isDebugEnabled()) Dump.out.debug("play0 exit 2 ");
				return new PlayResult(tm.getResult(), pointer);
			}
			if (bPriventedPlay){
				if(Dump.out.isDebugEnabled()) Dump.out.debug("play0 exit 2.2 ");
				return new PlayResult(0, pointer);
			}
			
			if (sender == null){
				if(Dump.out.isDebugEnabled()) Dump.out.debug("play0 exit 3 ");
				return new PlayResult(-1, pointer);
			}

			File file = new File(p.getFileName());
			if (!file.isFile()) {
				Dump.out.error("file not found "+ p.getFileName());
				return new PlayResult(0);
			}

			long fp = (long)pointer;
			if (fp >= file.length()) {
				if(Dump.out.isDebugEnabled()) Dump.out.debug("play0 exit 4 " + pointer + ";" + file.length() );
				return new PlayResult(tm.getResult(), pointer);
			}

			//ファイルからストリームを作成する
			is = new FileInputStream(file);
			is.skip(fp);

			if(Dump.out.isDebugEnabled()) Dump.out.debug("play write start!! "+ p.getFileName());
			
			ros.write(is);
			
			if(Dump.out.isDebugEnabled()) Dump.out.debug("play write exit!!");

			if (tm.isStop()){
				if(Dump.out.isDebugEnabled()) Dump.out.debug("play exit!! 1 " + tm.getResult());
				return new PlayResult(tm.getResult(), pointer + (int)ros.getPreventBytesCount());
			}
			

			// Sender result 2 returns 0 with the resume position; 3 returns -10 with position -1.
			switch (ros.getResult()) {
				case 2:
					return new PlayResult(0, pointer + (int)ros.getPreventBytesCount());
				case 3:
					//接続断
					if(Dump.out.isDebugEnabled()) Dump.out.debug("play exit!! 2 ");
					return new PlayResult(-10, -1);
			}

			
			if(status != Status.CONNECT){
				if(Dump.out.isDebugEnabled()) Dump.out.debug("check play0 disconenct result " + lastresult);
				return new PlayResult(lastresult, -1);

			}
			if(bDisconnected){
				if(bStop){
					return new PlayResult(-2, -1);
				}else{
					return new PlayResult(-1, -1);
				}				
			}
			return new PlayResult(0, -1);
			
		} catch (Exception e) {
			Dump.out.error("",e);
			return new PlayResult(-1, -1);
		} finally {
			// The play counter is decremented on every exit path; the 100 ms sleep runs after
			// every play.
			decrimentPlayCount();
			ros = null;
			IOUtil.close(is);
			try{
				Thread.sleep(100);
			}catch(Throwable t){
				//ignore
			}
			if(Dump.out.isDebugEnabled()) Dump.out.debug("play0 exit ");
		}
	}	

	protected com.galvetix.tel.CallInfo getCallInfo0() {
		return callInfo;
	}

	/**
	 * No separator is inserted between the work path and "play/", so the work path must end with
	 * one; for example name "beep" gives <work>play/beep.ul.
	 */
	private String getPlayFileName(String name) {
		StringBuffer sb = new StringBuffer();
		sb.append(pvd.getWorkPath());
		sb.append("play/");
		sb.append(name);
		sb.append(".ul");
		return sb.toString();
	}

	/**
	 * Digits map to play/dtmf/<d>.ul, # to pound.ul and * to star.ul, and A–D to lowercase a–d;
	 * any other character gives null and is skipped by sendSignals0.
	 */
	private String getDtmfFileName(char digit) {
		String tmp = pvd.getWorkPath();
		StringBuffer sb = new StringBuffer();
		if ('0' <= digit && digit <= '9') {
			sb.append(tmp).append("play/dtmf/").append(digit).append(".ul");
			return sb.toString();
		} else if ('#' == digit) {
			sb.append(tmp).append("play/dtmf/pound.ul");
			return sb.toString();
		} else if ('*' == digit) {
			sb.append(tmp).append("play/dtmf/star.ul");
			return sb.toString();
		} else if ('A' <= digit && digit <= 'D') {
			sb.append(tmp).append("play/dtmf/").append(Character.toLowerCase(digit)).append(".ul");
			return sb.toString();
		} else if ('a' <= digit && digit <= 'd') {
			sb.append(tmp).append("play/dtmf/").append(digit).append(".ul");
			return sb.toString();
		} else {
			return null;
		}
	}


	/**
	 * When the call is not connected, an earlier DISCONNECT is reported as is, and anything else
	 * becomes ERROR. A send that fails with DISCONNECT, or a call over its maximum time, also
	 * drops the call.
	 */
	public int sendPhoneAction(PhoneAction pa){
		if(status != Status.CONNECT){
			if(lastresult == CoreResult.CoreResultCode.DISCONNECT) return lastresult;
			lastresult = CoreResult.CoreResultCode.ERROR;
			return lastresult;
		}
		if(isOverMaxConnectineTime()){
			dropCall();
			lastresult = CoreResult.CoreResultCode.OVERTIME;
			return lastresult;
		}
		lastresult = sendPhoneAction0(pa);
		
		if(lastresult == CoreResult.CoreResultCode.DISCONNECT){
			dropCall();
		}
		return lastresult;
	}

	protected int sendPhoneAction0(PhoneAction pa){
		try{
			getSc().sendPhoneAction(sessionId, pa);
			return CoreResult.CoreResultCode.OK;
		}catch(Exception e){
			return CoreResult.CoreResultCode.ERROR;
		}
	}
	
	/**
	 * In-band mode plays one file per character, and "{name}" plays play/name.ul; for example
	 * "1{hi}#" plays 1.ul, hi.ul and pound.ul. Any other mode pushes each character through the
	 * SIP client. Only the exact string "in-band" selects the first branch.
	 */
	protected int sendSignals0(String signals) {
		
		int n = signals.length();

		try {
			int i = 0;
			if(SEND_DTMF_TYPE.equals("in-band")){
				PlayParam p = new PlayParam();
				for(i = 0; i < n; i++){
					char digit = signals.charAt(i);
					String cue = null;
					if (digit == '{') {
						int end = signals.indexOf('}', i + 1);
						// indexOf starts at i+1, so a missing closing brace gives -1 and ends
						// sending of the rest of the string.
						if (end <= 0)
							break;
						cue = getPlayFileName(signals.substring(i + 1, end));
						i = end;
					} else {
						cue = getDtmfFileName(digit);
					}
					if (cue == null) continue;
					p.setFileName(cue);
					if(Dump.out.isDebugEnabled()) Dump.out.debug("send Signal : "+ cue);
					play(p);
					try{
						Thread.sleep(SEND_DTMF_INTERVAL);
					}catch(Throwable tr){
						//ignore
					}
				}
			}else {
				for(i = 0; i < n; i++){
					char digit = signals.charAt(i);
					getSc().doPush(sessionId, digit);
					try{
						Thread.sleep(SEND_DTMF_INTERVAL);
					}catch(Throwable tr){
						//ignore
					}
				}
			}
			

			if(status != Status.CONNECT){
				if(Dump.out.isDebugEnabled()) Dump.out.debug("check sendSignals0 disconenct result " + lastresult);
				return lastresult;
			}
			if(bDisconnected){
				if(bStop){
					return CoreResult.CoreResultCode.STOP;
				}else{
					return CoreResult.CoreResultCode.DISCONNECT;
				}				
			}
			return CoreResult.CoreResultCode.OK;
		} catch (Exception e) {
			Dump.out.error("",e);
			return CoreResult.CoreResultCode.ERROR;
		}
	}

	public static void main(String[] arg){
	
	}

	private KeyRecord authkey;
	public void setAuthKeyRecord(KeyRecord rec){
		authkey = rec;
	}
	/**
	 * Returns the key set by setAuthKeyRecord whatever the challenge arguments are; uninitCall
	 * clears it.
	 */
	public KeyRecord eventAuth(String arg, String proxyAuthorization,  String authorization,  String arg3,  String arg5){
		return authkey;
	}
	
	
	
	public Grammar createGrammar(List vector) {
		return null;
	}
	public Grammar createGrammar(String grammarFile, FileCache fc){
		return null;
	}
	
	/**
	 * Decoder callback that forwards each decoded in-band digit to catchDTMFfromInband.
	 */
	class DtmfReceiver implements DtmfListener {
		public DtmfReceiver() {
		}

		public void event(char c) {
			catchDTMFfromInband(c);
		}
	}

}
