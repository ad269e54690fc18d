/*
 * Runs management commands as plugin threads. load turns the first word of a command into a
 * lowercased class name, looks it up in a configurable package and then in the default one, and
 * calls init to wire the new thread to the listener's log, session table and socket and to an
 * optional wrapping thread. run receives the request, passes its split "Param" value to pluginMain
 * and sends the returned text back through sendResponseSession, which splits it into 512-byte 183
 * responses and a final 200. The static counters are shared by every instance and changed only
 * under the class lock.
 */
package com.galvetix.net.sip.common;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.LogLevel;
import com.galvetix.common.ObjectStat;
import com.galvetix.net.content.Content;
import com.galvetix.net.content.text.plain;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.sv.rule.RuleMatch;
import com.galvetix.str.StrEscape;
import com.galvetix.thread.MessageableThread;

public class ManagementThread
extends SIPthread
{
	/**
	 * run replies with RESULT_FAILED followed by CRLF when pluginMain throws.
	 */
	public static String
	RESULT_SUCCEEDED = "succeeded",
	RESULT_FAILED = "failed";

	/**
	 * Default plugin package, used when "mng.plugins.pkg" is unset and as the fallback lookup in
	 * load.
	 */
	public final static String
	PLUGIN_PKG_MANAGEMENT = "com.galvetix.net.sip.management";

	protected SIPlistener listener = null;
	protected Envrnmt env = null; 
	/**
	 * cntActiveCommand goes up in init and down in close. midLatest only grows, so each instance
	 * gets the next sequence number as its mid.
	 */
	public static int
	cntActiveCommand = 0,
	midLatest = 0;
	/**
	 * Tags every log line as "management.<mid>".
	 */
	public int mid = 0;

	String command = null;
	String owner = null;
	protected RuleMatch rulematch = null;

        /**
		Loads the plugin named by the "Command" value of the request.
         */
        public static ManagementThread load(
		String callid,
		SIPpacket request,
		SIPthread thWrap,
		SIPlistener listener,
		Envrnmt env,
		RuleMatch rulematch
	)
	{
		// Reads the Command value from the request, so request must not be null.
		return
		load(
			callid,
			request.getValue("Command"),
			request,
			thWrap,
			listener,
			env,
			rulematch
		);
	}

	/**
		Loads the plugin class named by the first word of the command,
		first from the configured package, then from the default one.
	 */
	public static ManagementThread load(
		String callid,
		String command,
		SIPpacket request,
		SIPthread thWrap,
		SIPlistener listener,
		Envrnmt env,
		RuleMatch rulematch
	)
	{
		ManagementThread th_new = null;
		// A null or empty command returns null without trying to load anything.
		if( (command != null) && (command.length() > 0) ) {
			// Splits on each single space or tab, so "Status  now" gives ["Status", "", "now"];
			// only data[0] picks the class.
			String data[] = command.split("[ \t]");

			// Lowercases the class name, so "Status" resolves to "<pkg>.status".
			data[0] = data[0].trim().toLowerCase();
			String pkg_work =
				env.getStr(
					"mng.plugins.pkg",
					ManagementThread.PLUGIN_PKG_MANAGEMENT
				);
			try {
				// Needs a public no-argument constructor. Any failure, including a class that is
				// not a ManagementThread, lands in the catch.
				th_new = ( (ManagementThread)
				Class.forName(
					pkg_work.concat(".").concat(data[0])
				).newInstance() );
			}
			catch(Exception e) {
				// Retries in the default package only when the configured one differs; a second
				// failure leaves th_new null.
				if( !(pkg_work.equals(ManagementThread.PLUGIN_PKG_MANAGEMENT)) ) {
					try {
						th_new = ( (ManagementThread)
						Class.forName(
							ManagementThread.PLUGIN_PKG_MANAGEMENT.concat(".").concat(data[0])
						).newInstance() );
					}
					catch(Exception e2) { 
					}
				}
			}
			if( th_new != null ) {
				try {
					// If init throws, the half-built thread is cancelled and closed, and load
					// returns null.
					th_new.init(
						callid,
						data,
						request,
						thWrap,
						listener,
						env,
						rulematch
					);
				}
				catch(Exception e) {
					th_new.cancel();
					th_new.close();
					th_new = null;
				}
			}
		}
		return th_new;
	}

	public ManagementThread() {}


        public void init(
		String callid,
		String command[],
		SIPpacket request,
		SIPthread thWrap,
		SIPlistener listener,
		Envrnmt env,
		RuleMatch rulematch
	)
	throws Exception
	{
		// The class lock keeps the count and the id assignment atomic when several commands load
		// at once.
		synchronized( ManagementThread.class ) {
			cntActiveCommand ++;

			midLatest ++;
			this.mid = midLatest;
		}

		this.log = listener.log;
		this.callid = callid;

		this.tblSession = listener.tblSession;

		this.listener = listener;
		this.env = env;
		this.command = command[0];
		// The owner is the URL taken from the From header; it appears in the start and close log
		// lines.
		this.owner = SIPprotocol.getUrl( request.getValue("From") );
		this.rulematch = rulematch;

		/*
			log levels for console and file
		*/
		this.loglevel =
			new LogLevel(
				env.getInt("mng.loglevel.console", 0),
				env.getInt("mng.loglevel.file", 8)
			);

		/*
			call start
		*/
		if( this.loglevel.Require(1) ) {
			StringBuffer msg = new StringBuffer();
			msg.append("management.");
			msg.append(this.mid);
			msg.append(": start: ");
			msg.append(this.command);
			msg.append(": from=");
			msg.append(this.owner);
			msg.append(" param=[");
			msg.append( request.getValue("Param") );
			msg.append("]\n");
			this.log.println(
				msg.toString(), this.loglevel, 1
			);
		}
	
		/*
			dump
		*/
		if( this.loglevel.Require(64) ) {
			StringBuffer msg = new StringBuffer();
			msg.append("management.");
			msg.append(this.mid);
			msg.append(": receive: ");
			msg.append( request.packetDump() );
			this.log.println(
				msg.toString(), this.loglevel, 64
			);
		}


		this.openSocket( listener.socket );
		int priority = 1;
		// A missing or non-numeric Priority keeps the default of 1.
		try {
			priority =
				Integer.parseInt(
					request.getValue("Priority")
				);
		}
		catch(Exception e) {}
		// Clamps to the Thread range, e.g. 15 becomes 10 and 0 becomes 1.
		setPriority( Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority)) );

		this.thWrap = thWrap;
		// Registers with the wrapping thread and starts it only if it reports ready.
		if( this.thWrap != null ) {
			this.thWrap.addListener( this );
			if( this.thWrap.isReady() ) {
				this.thWrap.start();
			}
		}

	} // init()

	public void close()
	{
		this.close( null );
	}

        public void close(Exception e)
        {
		// Balances the increment done in init.
		synchronized( ManagementThread.class ) {
			cntActiveCommand --;
		}
		if( this.thWrap != null ) {
			this.thWrap.removeListener( this );
		}

		/*
			exception
		*/
		if( e != null ) {
			if( this.loglevel.Require (4) ) {
				StringBuffer msg = new StringBuffer();
				msg.append("management.");
				msg.append(this.mid);
				msg.append(": ");
				msg.append("warning: ");
				msg.append(this.command);
				msg.append(": exception: ");
				msg.append(e.toString());
				msg.append("\"");
				this.log.println (
					msg.toString(), this.loglevel, 4
				);
			}
			// The stack trace is logged at level 8, apart from the level-4 warning line.
			this.log.print(e, this.loglevel, 8);
		}

		if( this.loglevel.Require(1) ) {
			StringBuffer msg = new StringBuffer();
			msg.append("management.");
			msg.append(this.mid);
			msg.append(": ");
			msg.append("close: ");
			msg.append(this.command);
			msg.append(": from=");
			msg.append(this.owner);
			msg.append("\n");
			this.log.println(
				msg.toString(), this.loglevel, 1
			);
		}
		super.close();
	}


	/*
	------------------------------------------------------------
		common util
	------------------------------------------------------------
	*/


	/*
		splits the "Param" value by spaces
	*/
	public static String[] getParam(SIPpacket request)
	{
		// Returns null when there is no Param value; otherwise splits at spaces through
		// StrEscape.split.
		String param = request.getValue("Param");
		if( param == null ) {
			return null;
		}
		else {
			return StrEscape.split(param, ' ');
		}
	}


        /**
		Send response(s) over MESSAGE-SESSION.
		@param request Command sent from server with Param value.
		@param reason response code phrase of SIP message
		@param Result Result messages corresponding to the command.
		@exception java.lang.Exception
        */
        public void sendResponseSession(
		SIPpacket request,
		String reason,
		String Result
	)
	throws Exception
	{
		Content content = null;

		if( Result != null ) {
			content = new plain();
			content.setData( Result.getBytes() );
		}

		sendResponseSession(
			request,
			reason,
			content
		);
	}

        /**
            multi-part message handling:
            the content is sent in 512-byte parts as 183 responses,
            and the rest as the final 200 response.
        */
        public void sendResponseSession(
		SIPpacket request,
		String reason,
		Content content
	)
	throws Exception
	{
		// Null content ends the session with a bare 200 and no body.
		if( content == null ) { // end
			this.sendResponse(
				request, 200, reason, (Content) null, false
			);
		}
		else { 
			/*
				div:512[byte]
			*/
			int
			div = 512,
			looper = 0;

			byte[] data = content.getData();
			// looper is the number of full 512-byte parts. For 1300 bytes, looper is 2: two 183
			// responses carry bytes 0-511 and 512-1023, then the 200 carries the remaining 276
			// bytes. For exactly 1024 bytes, the final 200 has an empty body.
			looper = ( data.length / div );

			/*
				183 for intermediate parts
			*/
			int status = 183;

			int length = div;
			byte[] buffer = new byte[div];

			/*
				div by 512bytes
			*/
			for(int i = 0; i < looper; i ++) {
				System.arraycopy(
					data, (i*div),
					buffer, 0,
					div
				);
				// The same buffer is reused for each part, while the full payload stays in the
				// local data array.
				content.setData(buffer);
				this.sendResponse(
					request, status, reason, content, true
				);

				/*
					In case of cancel
				*/
				SIPpacket request_cmd = this.receive();
				// After each 183 response, it waits for the peer's next packet. A null packet,
				// CANCEL or BYE stops sending, and no final 200 is sent.
				if( request_cmd == null
				||  request_cmd.request.startsWith("CANCEL")
				||  request_cmd.request.startsWith("BYE")
				) {
					return;
				}
			}

			/*
				final packet
			*/
			status = 200; 
			length = data.length - ( looper*div );
			buffer = new byte[length];
			System.arraycopy(
				data, (looper*div),
				buffer, 0,
				length
			);
			content.setData(buffer);
			this.sendResponse(
				request, status, reason, content, true
			);
		}

	}


	/*
		on the dead message (4000) while running, goes to deathbed.
		@param th MessageableThread.
		@param cmd message value.
		@param data
	*/
	public void messageHandler(
		MessageableThread th, long cmd, Object data
	)
	{
		// Only a running thread reacts to MSG_CLOSE_SIP_SESSION; the superclass handler is called
		// in every case.
		if( this.isRunning() ) {
			if( cmd == MSG_CLOSE_SIP_SESSION ) {
				this.toOnDeathbed();
			}
		}
		super.messageHandler(th, cmd, data);
	}


	public boolean isListerServer()
	{
		// Asks ObjectStat.isSuperClass about the listener's class against the name "SIPproxy"; the
		// next method does the same with "SIPclient".
		return ObjectStat.isSuperClass(
			this.listener.getClass(),
			"SIPproxy"
		);
	}

	public boolean isListerClient()
	{
		return ObjectStat.isSuperClass(
			this.listener.getClass(),
			"SIPclient"
		);
	}

	/*
	------------------------------------------------------------
		exec
	------------------------------------------------------------
	*/

        public void run()
        {
		SIPpacket request = null;
		Exception e = null;
		try {
			// The first received packet is treated as the command request whose Param feeds
			// pluginMain.
			request = this.receive();
			String result = null;
			try {
				result = this.pluginMain( this.getParam(request) );
			}
			catch(Exception e0) {
				// A plugin failure still sends a reply, and the exception is kept so close can log
				// it.
				result = RESULT_FAILED + "\r\n";
				e = e0;
			}
        
			/*
				send result
			*/
			sendResponseSession(
				request,
				null,
				result
			);
		}
		catch(Exception e0) {
			// Receive or send failures are kept too; close runs once at the end on every path.
			e = e0;
		}

		this.close( e );

	} // run()


	/*
	------------------------------------------------------------
		main
	------------------------------------------------------------
	*/

	/**
		@param param parameters split from the "Param" value.
		@return result text sent back in the response.
	*/
	public String pluginMain(String param[])
	throws Exception
	{
		// The base version returns null, so run replies with a bare 200.
		return null;
	} // pluginMain()

} // class
