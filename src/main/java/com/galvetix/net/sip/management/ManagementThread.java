/*
 * Runs one management command as a SIP thread whose real work comes from a plugin subclass chosen
 * by the command name. load builds the plugin from the configured package (or the default one) and
 * calls init, which counts the command, gives it an id, reads its parameters, priority and
 * transport connection from the request packet, logs, and binds the listener's socket. runImple
 * then calls pluginMain and hands the result either to a callback or back to the requester as a
 * SIP response. close undoes init's counting and registration, logs, and clears the references.
 * The static counters are shared by all instances and changed under the class lock.
 */
package com.galvetix.net.sip.management;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.net.content.Content;
import com.galvetix.net.content.text.Plain;
import com.galvetix.net.sip.SIPheader;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.common.SIPlistener;
import com.galvetix.net.sip.common.SIPthread;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.rule.RuleMatch;
import com.galvetix.net.sip.transport.SIPtransportConnection;
import com.galvetix.net.sip.ua.SIPuaListener;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrEscape;
import com.galvetix.str.StrParse;

public class ManagementThread extends SIPthread {
	
	//*********************************************************
	//*** definition

	// result code
	public static final String RESULT_SUCCEEDED = "succeeded";
	public static final String RESULT_FAILED = "failed";
	
	// plugin package
	public static final String PLUGIN_PKG_MANAGEMENT = "com.galvetix.net.sip.management.plugins";

	
	//*********************************************************
	//*** variable

	// current thread number
	public static int cntActiveCommand = 0;
	/**
	 * Raised only in init under the class lock, so each initialised command gets the next id,
	 * starting at 1.
	 */
	public static int midLatest = 0;

	// management ID
	public int mid = 0;
	
	// environment passed at init
	protected SIPlistener listener = null;
	protected Envrnmt env = null;
	protected RuleMatch rulematch = null;
	
	// management command
	public String command = null;
	
	// caller address from From header
	public String owner = null;

	// command parameter separated by blank
	public String[] param = null;

	// content of request
	public Content contentRequest = null;
	
	// callback object
	public ManagementCallback objCallback = null;
	
	// callback ID
	public int idCallback = -1;

	// associated SIP transport connection
	protected SIPtransportConnection trancon = null;
	
	

	//*********************************************************
	//*** common method

	/**
	 * load
	 *
	 * @param	callid	call ID
	 * @param	packet	packet
	 * @param	listener	listener
	 * @param	env	environment object
	 * @param	rulematch	rulematch object
	 * @return	thread
	 * @exception	Exception	exception
	 */
	public static ManagementThread load(String callid, SIPpacket packet, SIPlistener listener, Envrnmt env, RuleMatch rulematch) throws Exception {		
		// The command name is read from the Command header (either spelling of the name).
		return load(callid, packet.header.get("Command", "command"), packet, listener, env, rulematch);
	}
	
	/**
	 * load
	 *
	 * @param	callid	call ID
	 * @param	cmd	command
	 * @param	packet	packet
	 * @param	listener	listener
	 * @param	env	environment object
	 * @param	rulematch	rulematch object
	 * @return	thread
	 * @exception	Exception	exception
	 */
	public static ManagementThread load(String callid, String cmd, SIPpacket packet, SIPlistener listener, Envrnmt env, RuleMatch rulematch) throws Exception {
		ManagementThread thread = null;
		// A null or empty command loads nothing and returns null.
		if(cmd != null && cmd.length() > 0){
			String szCmd = cmd.toLowerCase();
			String szPluginPkg = env.getStr("mng.plugins.pkg", PLUGIN_PKG_MANAGEMENT);
			try{
				StringBuilder sb = new StringBuilder(szPluginPkg.length() + szCmd.length() + 1);
				sb.append(szPluginPkg);
				sb.append('.');
				sb.append(szCmd);
				// For command "Status" with mng.plugins.pkg unset, this loads
				// com.galvetix.net.sip.management.plugins.status; the class needs a public
				// no-argument constructor, and a missing class or one that is not a
				// ManagementThread lands in the catch.
				thread = (ManagementThread)Class.forName(sb.toString()).newInstance();
			} catch(Throwable t) {
				// fall back to the default plugin package
				if(!szPluginPkg.equals(PLUGIN_PKG_MANAGEMENT)){
					try{
						StringBuilder sb = new StringBuilder(PLUGIN_PKG_MANAGEMENT.length() + szCmd.length() + 1);
						sb.append(PLUGIN_PKG_MANAGEMENT);
						sb.append('.');
						sb.append(szCmd);
						thread = (ManagementThread)Class.forName(sb.toString()).newInstance();
					} catch(Throwable t2) {}
				}
			}
			try{
 				// A missing plugin or a false init gives null, and a built but rejected thread is
 				// cancelled and closed first.
 				if(thread == null || !thread.init(callid, szCmd, packet, listener, env, rulematch)){
 					if(thread != null){
 						thread.cancel();
 						thread.close();
 					}
 					thread = null;
 				}
 			} catch(Exception e){
 				// Only init can throw here, so thread is non-null; it is cleaned up and the
 				// exception is passed to the caller.
 				thread.cancel();
 				thread.close();
 				throw e;
 			}
		}
		return thread;
	}
	
	/**
	 * init
	 *
	 * @param	callid	call ID
	 * @param	cmd	command
	 * @param	packet	packet
	 * @param	listener	listener
	 * @param	env	environment object
	 * @param	rulematch	rulematch object
	 * @return	boolean	boolean
	 */
	public boolean init(String callid, String cmd, SIPpacket packet, SIPlistener listener, Envrnmt env, RuleMatch rulematch) throws Exception {

		// Both statics are shared by every command thread, so the count and id are changed
		// together under one lock.
		synchronized(ManagementThread.class){
			cntActiveCommand++;
			
			midLatest++;
			mid = midLatest;
		}
		
		this.listener = listener;
		this.env = env;
		this.rulematch = rulematch;
		
		this.log = listener.log;
		this.tblSIPthread = listener.tblSIPthread;
		this.callid = callid;

		this.command = cmd;
		
		if(packet != null){
			
			owner = SIPprotocol.getUri(packet.header.get("From", "from"));
			
			// Parameters from the matched rule win over the Param header; rule text is split on
			// single spaces, header text goes through parseParam.
			if(rulematch != null && rulematch.param != null){
				this.param = StrParse.separate(rulematch.param, ' ');
			} else {
				String szParam = packet.header.get("Param", "param");
				if(szParam != null) param = StrParse.parseParam(szParam);
			}
			
			// strip enclosing double quotations
			for(int i=0; param != null && i < param.length; i++) {
			  // Only values quoted at both ends are changed, so "\"a b\"" becomes a b passed
			  // through StrEscape.remind, while a lone quote is kept.
			  if(param[i].length() >= 2 &&
			     param[i].charAt(0) == '"' &&
			     param[i].charAt(param[i].length()-1) == '"') {
				  param[i] = StrEscape.remind(param[i].substring(1, param[i].length()-1));
			  }
			}
			
			contentRequest = packet.getContent();
			
			String szPriority = packet.header.get("Priority", "priority");
			int priority;
			if(szPriority != null){
				try{
					priority = Integer.parseInt(szPriority.trim());
					// Clamped to the thread priority range 1 to 10, so a header of 15 gives 10;
					// text that is not a number falls back to mng.thread.priority.
					priority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
				} catch(NumberFormatException nfe){
					priority = env.getInt("mng.thread.priority", 10);
				}
			} else {
				priority = env.getInt("mng.thread.priority", 10);
			}
			setPriority(priority);
			
			if(packet.trancon != null){
				this.trancon = packet.trancon;
				// The session key is '@' plus the thread id; close removes the same key.
				trancon.addSession('@' + Long.toString(this.tid));
			}
		}
		
		// Log bits used by this class: 1 start and close lines, 4 exception warning, 8 stack
		// trace, 64 packet dump.
		this.loglevel = new LogLevel(env.getInt("mng.loglevel.console", 0), env.getInt("mng.loglevel.file", 8));
		// logging
		if(this.loglevel.Require(1)){
			StringBuilder sb = new StringBuilder();
			sb.append("management.");
			sb.append(mid);
			sb.append(": start: ");
			sb.append(command);
			if(owner != null){
				sb.append(": from=");
				sb.append(owner);
			}
			
			if(rulematch != null && rulematch.param != null){
				sb.append(" param=[");
				sb.append(rulematch.param);
				// The ($param) marker shows the parameters came from the rule and not from the
				// header.
				sb.append("]($param)");
			} else {
				if(packet != null && packet.header.get("Param", "param") != null){
					sb.append(" param=[");
					sb.append(packet.header.get("Param", "param"));
					sb.append(']');
				}
			}
			sb.append(" at ");
			sb.append(StrDate.dateSimple());
			sb.append("\r\n");
			
			log.println(sb.toString(), loglevel, 1);
		}

		// logging: packet dump for verbose
		if(packet != null && this.loglevel.Require(64)){
			StringBuilder sb = new StringBuilder();
			sb.append("management.");
			sb.append(mid);
			sb.append(": receive:");
			sb.append(packet.packetDump());
			log.println(sb.toString(), loglevel, 64);
		}
		
		// bind socket
		openSocket(listener.socket);
		
		return true;
	}

	/**
	 * close
	 */
	@Override
	public void close (){
		close(null);
	}
	
	/**
	 * The counter is lowered only while listener is set, and listener is cleared below, so a
	 * second close or a close of a thread that never reached init does not lower it again.
	 */
	public void close(Throwable e){
		
		if(listener != null){
			
			synchronized(ManagementThread.class){
				cntActiveCommand--;
			}
			
			if(trancon != null){
				trancon.removeSession('@' + Long.toString(this.tid));
			}
			try{
				if(e != null){
					if(loglevel.Require(4)){
						StringBuilder sb = new StringBuilder();
						sb.append("management.");
						sb.append(mid);
						sb.append(": warning: ");
						sb.append(command);
						sb.append(": exception: ");
						sb.append(e.toString());
						sb.append('"');
						log.println(sb.toString(), loglevel, 4);
					}
					// The stack trace is logged at level 8 whether or not the warning line at
					// level 4 was written.
					log.print(e, loglevel, 8);
				}
				if(loglevel.Require(1)){
					StringBuilder sb = new StringBuilder();
					sb.append("management.");
					sb.append(mid);
					sb.append(": close: ");
					sb.append(command);
					if(owner != null){
						sb.append(": from=");
						sb.append(owner);
					}
					sb.append(" at ");
					sb.append(StrDate.dateSimple());
					sb.append("\r\n");
					log.println(sb.toString(), loglevel, 1);
				}
				
			} catch(Throwable t){}
		}
		
		listener = null;
		env = null;
		rulematch = null;
		param = null;
		contentRequest = null;
		trancon = null;
		
		super.close();
	}
	
	// supports responses with large body: over UDP the body is split into 183 responses
	public void sendResponseSession(SIPpacket request, String reason, String body) throws Exception {
		// With no request there is nobody to answer, so nothing is sent.
		if(request == null)
			return;
		if(body == null){
			sendResponse(request, 200, reason, null, true);
		} else {
			int packetsize = 1024;
			int packetLength;
			int packetNum;
			
			byte[] tmpBody = body.getBytes();
			// Sizes are in bytes from the platform default charset. Over UDP a 2500-byte body
			// gives two 183 responses of 1024 bytes with RSeq 1 and 2, then a 200 with the last
			// 452 bytes; a body of exactly 2048 bytes ends with an empty 200 body.
			if(request.transport.equals("UDP") && tmpBody.length > packetsize){
				packetLength = packetsize;
				packetNum = tmpBody.length / packetsize;
				// One buffer is reused for every chunk; each chunk is sent before the next copy
				// overwrites it.
				byte[] partBody = new byte[packetsize];
				Plain partContent = new Plain();
				SIPpacket packet183;
				int endRequest = 0;
				int i = 0;
				
				for(i = 0; i < packetNum; i++){
					
					System.arraycopy(tmpBody, i*packetsize, partBody, 0, packetLength);
					partContent.setData(partBody);
	
					packet183 = composeResponsePacket(request, 183, reason, partContent);
					if(packet183 != null){
						packet183.header.add("RSeq", "rseq", String.valueOf(i+1));
						sendSipPacket(packet183, packet183.apResponsable, true);
					}
					
					// no acknowledgement received: give up
					if(receive(32000, request.callid, 0, request.seqnum, SIPheader.REQ_MACK) == null){
						endRequest = 1;
						return;
					}
				}
				
				if(endRequest != 0){
					// send last 200 ok with empty body
					sendResponse(request, 200, reason, null, true);
				} else {
					// After the loop i equals packetNum, so this copies the bytes left over past
					// the last full chunk.
					byte[] lastBody = new byte[tmpBody.length - (i * packetsize)];
					System.arraycopy(tmpBody, i*packetsize, lastBody, 0, lastBody.length);
					partContent.setData(lastBody);
					// send last 200 ok with remaining part of body
					sendResponse(request, 200, reason, partContent, true);
				}
			} else {
				// Over other transports, or for bodies of at most 1024 bytes, the whole body goes
				// in one 200.
				Plain content = new Plain();
				content.setData(tmpBody);
				sendResponse(request, 200, reason, content, true);
			}
		}
	}

	/**
	 * The listener type tells a plugin whether it runs on the server side or the user agent side.
	 */
	public boolean isListenerServer(){
		return listener instanceof SIPsvListener;
	}

	public boolean isListenerClient(){
		return listener instanceof SIPuaListener;
	}
	
	//*********************************************************
	//*** depending method: SIP process 

	/**
	 * runImple 
	 */
	@Override
	public void runImple(){
		String result;
		Throwable e = null;
		try{
			// With a callback no request is read and the result goes to procEnd; otherwise the
			// first received packet is answered with the result.
			if(objCallback != null){
				// for non-block exec: callback usage
				try{
					result = pluginMain(param);
				} catch(Throwable t){
					// A failing plugin still produces "failed" plus CRLF as its result, and the
					// exception is kept for close to log.
					result = RESULT_FAILED + "\r\n";
					e = t;
				}
				objCallback.procEnd(idCallback, result);
			} else {
				SIPpacket request = receive();

				try{
					result = pluginMain(param);
				} catch(Throwable t){
					result = RESULT_FAILED + "\r\n";
					e = t;
				}
				sendResponseSession(request, null, result);
			}
				
		} catch(Throwable t){
			e = t;
		}
		// close runs on every path, with the last caught exception or null.
		close(e);
	}
	
	//*********************************************************
	//*** depending subclass method 

	/**
	 * pluginMain 
	 *
	 * @param	param	parameter
	 * @return	result	result string
	 */
	public String pluginMain(String[] param) throws Exception {
		
		// Subclasses override this; the null default makes runImple answer with a 200 that has no
		// body.
		return null;
	}

	/**
	 * getContent
	 *
	 * @return	content object
	 */
	public Content getContent(){
		// The request content captured in init; close sets it back to null.
		return contentRequest;
	}

}
