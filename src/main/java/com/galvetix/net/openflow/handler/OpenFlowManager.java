/*
 * Runs an OpenFlow controller as its own thread. The constructor loads a merged configuration and
 * registers the first instance as a process-wide singleton. run() builds the relay port table, the
 * send queue and a version-1 handler, then either listens for the switch or connects to it. Once a
 * switch connection exists, doInitSwitch runs the configured startup commands and resolves the
 * gateway profile, advancing a phase counter guarded by this object's monitor. Most public
 * operations check that the phase has reached PHASE_INIT_SWITCH, then either call the handler
 * directly or offer a composed packet to the send queue, which run() drains.
 */
package com.galvetix.net.openflow.handler;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.IFstat;
import com.galvetix.net.SystemInfo;
import com.galvetix.net.connection.SocketConnectionServerEventHandler;
import com.galvetix.net.openflow.OfpCommon;
import com.galvetix.net.openflow.OpenFlowException;
import com.galvetix.net.openflow.OpenFlowPacket;
import com.galvetix.net.openflow.OpenFlowPacketParser;
import com.galvetix.net.openflow.packet.stat.OpenFlowFlowStats;
import com.galvetix.net.openflow.protocols.ArpCacheRecord;
import com.galvetix.net.openflow.protocols.ArpCacheTable;
import com.galvetix.net.openflow.protocols.Ethernet2Frame;
import com.galvetix.net.openflow.protocols.IPv4Header;
import com.galvetix.net.openflow.protocols.RawAddrPort;
import com.galvetix.net.openflow.protocols.RawIpAddr;
import com.galvetix.net.openflow.v1.handler.OpenFlowV1Handler;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrUtil;
import com.galvetix.thread.ThreadCommon;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * OpenFlow Controller.<BR>
 * Service object for OpenFlow
 */
public class OpenFlowManager extends ThreadCommon implements SocketConnectionServerEventHandler
{
	/**
	 * Phases are ordered integers, and isConnected, getHandler and every operation guard compare
	 * them with >= or <. Any new phase must keep this ordering.
	 */
	private static final int PHASE_NONE = 0;
	private static final int PHASE_INIT_HANDLER = 1;
	private static final int PHASE_WAIT_CONNECTION = 2;
	private static final int PHASE_INIT_SWITCH = 3;
	private static final int PHASE_DONE = 4;
	/**
	 * Writes happen inside synchronized(this), so getPhase and the other accessors on other
	 * threads see the latest value.
	 */
	private int phase = PHASE_NONE;

	/** the default configuration file */
    public static final String DEFAULT_FILENAME_INI = "etc/openflow.ini";

    /**
     * Created in run(). It is null until then, so toDie checks it and the diagnostic sections
     * catch the resulting exceptions.
     */
    OpenFlowHandler handler = null;
    /**
     * Holds the first manager constructed in the process. Later instances never replace it.
     */
    private static OpenFlowManager mgr = null;

    /** Gateway profile */
    private GatewayProf gwprof = new GatewayProf();
    /** Switch profile */
    private SwitchProf swprof = null;

	/**
	 * Created in run() only when of.packet-replay.use is true, which is the default. While it is
	 * null, the relay-port helpers do nothing, or return -1 or null.
	 */
	private PortTable tblPort = null;

	/** the default send queue size */
	public static final int DEFAULT_SIZE_QUEUE = 64;

	/**
	 * Bounded by of.command.queue.size. The queue* methods use offer, which returns false instead
	 * of blocking when the queue is full. They ignore that result, so a packet offered to a full
	 * queue is not sent.
	 */
	private LinkedBlockingQueue<OpenFlowPacket> queue = null;

	/**
	 * log object
	 * use logging if not null
	 */
	public Logging log = null;
	/** flag to output the detail logging */
	public boolean flagLogDebug = false;
    /**
     * Set once in the constructor. It is read by run(), the command runner, the gateway lookup and
     * the diagnostic dump.
     */
    public Envrnmt env = null;


    /**
     * public constructor
     */
    public OpenFlowManager(Envrnmt envrnmt, Logging log) throws Exception
    {
    	String filename;

        // With an environment given, the file named by of.ini.file under path.work is merged into
        // envrnmt.duplicate(). The default name is etc/openflow.ini. Without one, that default
        // file is loaded directly.
        if (envrnmt != null)
        {
        	// Starts as the caller's object, so if duplicate() throws, the caller's environment is
        	// used. If loadMerge throws, the duplicate is used as it stands.
        	Envrnmt env = envrnmt;

        	filename = envrnmt.getFilePath("path.work", "of.ini.file", DEFAULT_FILENAME_INI);
        	if (filename != null)
        	{
        		try
        		{
            		env = envrnmt.duplicate();
            		env.loadMerge(filename);
        		}
        		catch (Exception ex)
        		{
					if (log != null)
					{
						// A missing file only logs that defaults apply. Any other error is logged
						// too, and construction still continues.
						if (ex instanceof FileNotFoundException)
						{
							log.filewriteln("ofp-mgr: env : use default setting");
						}
						else
						{
							log.filewriteln("ofp-mgr: env : error: "+ex.toString());
						}
					}
        		}
        	}

            this.env = env;
        }
        else
        {
        	this.env = new Envrnmt(DEFAULT_FILENAME_INI);
        }

		// Logging is off unless of.log is set. Otherwise this.log stays null, and every log call
		// guarded by a null check in this class is skipped.
		if (env.getFlag("of.log", false))
		{
        	this.log = log;
			flagLogDebug = env.getFlag("of.log.debug", false);

        	if (this.log != null)
        	{
    			log.filewriteln("ofp-mgr: start: time="+StrDate.dateSimple());
        	}
        }

        // Priority comes from of.manager.thread.priority and defaults to Thread.MAX_PRIORITY.
        setPriority(env.getInt("of.manager.thread.priority", Thread.MAX_PRIORITY));

        // The class lock makes the check-and-set of mgr atomic when managers are constructed
        // concurrently, so only the first one is stored.
        synchronized (OpenFlowManager.class)
        {
        	if (mgr == null)
        	{
        		mgr = this;
        	}
        }
    }

    /**
     * Returns the first constructed manager, or null if none exists. It locks on the class to pair
     * with the constructor's write.
     */
    static OpenFlowManager getObject()
    {
    	synchronized (OpenFlowManager.class)
    	{
   			return mgr;
    	}
    }

	/**
	 * Closes the handler, makes this thread die and logs the remaining queue and table sizes.
	 */
	@Override
	public void toDie()
	{
		// The handler is closed before super.toDie() and the interrupt.
		if (handler != null)
		{
			handler.close();
		}

		super.toDie();

		// Interrupting wakes run() if it is blocked in queue.take(). The resulting
		// InterruptedException is caught by the send loop, which then re-checks isRunning(). Any
		// throwable from interrupt() is ignored.
		try {interrupt();} catch (Throwable ex) {}

		// Each count is appended only when its owner exists. A manager that never started logs
		// empty fields, for example "sendQ=  recvQ=".
		if (log != null)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("ofp-mgr: close: remain: sendQ=");
			if (queue != null)
			{
				sb.append(queue.size());
			}
			sb.append("  recvQ=");
			if (handler != null)
			{
				sb.append(handler.launcher.getSize());
			}
			sb.append("  HandlerPlugin=");
			if (handler != null)
			{
				sb.append(handler.tblHandlerPlugin.size());
			}
			sb.append("  ExpectPacket=");
			if (handler != null)
			{
				sb.append(handler.tblExpectPacket.size());
			}
			sb.append("  PortTable=");
			if (tblPort != null)
			{
				sb.append(tblPort.getSize());
			}
			sb.append("  time=");
			sb.append(StrDate.dateSimple());

			log.filewriteln(sb);
		}
	}

    @Override
    public void run()
    {
    	OpenFlowPacket packet;

    	try
    	{
    		if (isRunning())
    		{
    			// This assigns a static field of OpenFlowPacketParser, so the setting from
    			// of.log.try.unknown.version affects every parser user in the process. It defaults
    			// to 1.
    			OpenFlowPacketParser.versionAcceptUnknownAs = env.getByte("of.log.try.unknown.version", (byte)1);
             	// The relay port range comes from of.packet-replay.port.min and
             	// of.packet-replay.port.max, and the third argument from of.packet-replay.double.
             	// The reserved-port string is applied only when it is non-empty.
             	if (env.getFlag("of.packet-replay.use", true))
            	{
            		// 中継用ポート取り置き用ポート管理オブジェクトの取得
            		tblPort = new PortTable(env.getInt("of.packet-replay.port.min", PortTable.DEFAULT_PORT_MIN), env.getInt("of.packet-replay.port.max", PortTable.DEFAULT_PORT_MAX), env.getFlag("of.packet-replay.double", true));

            		String str = env.getStr("of.porttable.reserve.ports");
            		if (str != null && str.length() > 0)
            		{
                		tblPort.setReservePorts(str);
            		}
            	}

                // The queue and handler are both assigned before phase becomes PHASE_INIT_HANDLER.
                // Anything gated on that phase, such as getHandler and eventNewConnection,
                // therefore finds them set.
                queue = new LinkedBlockingQueue<OpenFlowPacket>(env.getInt("of.command.queue.size", DEFAULT_SIZE_QUEUE));

                // A version-1 handler is built in every case, whatever the parser version setting
                // above.
                handler = new OpenFlowV1Handler(env, log, null, true, flagLogDebug);

    			synchronized (this)
    			{
    				phase = PHASE_INIT_HANDLER;
    			}

    			// In server mode the handler listens on of.controller.listen.port (default
    			// OFP_TCP_PORT), with of.controller.listen.queue defaulting to 2. This manager is
    			// passed as the event handler, so switch setup happens later in
    			// eventNewConnection, not here.
    			if (env.getFlag("of.controller.server", false))
    			{
    				ServerSocket ss = new ServerSocket();

                    handler.listen(this, ss, env.getInt("of.controller.listen.port", OfpCommon.OFP_TCP_PORT), env.getInt("of.controller.listen.queue", 2));

                    synchronized (this)
                    {
                    	phase = PHASE_WAIT_CONNECTION;
                    }
    			}
    			else
    			{
    				String addr = env.getStrTrim("of.switch.addr");

        			if (addr == null || addr.length() == 0)
    				{
    					throw new OpenFlowException("Switch is not defiend");
    				}

        			if (addr.startsWith("tcp:"))
        			{
        				addr = addr.substring(4);
        			}

    				Socket socket = new Socket();

    				// The connect timeout comes from of.timeout.connect and defaults to 0. Switch
    				// initialization then runs synchronously on this thread before the send loop
    				// starts.
    				handler.connect(socket, new AddrPort(addr, OfpCommon.OFP_TCP_PORT), env.getInt("of.timeout.connect", 0));

    				doInitSwitch();
    			}

    		}
    	}
    	catch (Exception ex)
    	{
			// Any setup failure is logged, and run() returns without entering the send loop. The
			// phase stays at whatever value it had reached.
			if (log != null)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("ofp-mgr: init: exception: ");
				sb.append(ex.toString());
				sb.append("  time=");
				sb.append(StrDate.dateSimple());
				sb.append("\r\n");
				log.filewrite(sb);
			}
			if (flagLogDebug)
			{
				log.filewriteln(ex);
			}
    		return;
    	}

    	try
    	{
            // Packets arrive only through the queue* methods. When a packet carries a plugin, the
            // plugin is registered with the handler under the packet's rapPlugin before the packet
            // is sent.
            while (isRunning())
            {
            	try
            	{
            		packet = queue.take();

            		// LinkedBlockingQueue rejects null elements, so take() never yields null here.
            		if (packet != null)
            		{
            			if (packet.plgHandler != null)
            			{
            				handler.doReservePlugin(packet.rapPlugin, packet.plgHandler);
            			}

            			handler.send(packet);
            		}
            	}
            	catch (Exception ex)
            	{
            		// A failure on one packet, including an interrupt from toDie, is logged. The
            		// loop then continues with the next isRunning() check.
            		if (log != null)
            		{
            			log.filewriteln("ofp-mgr: send: exception: "+ex.toString()+"  time="+StrDate.dateSimple());
            			if (flagLogDebug)
            			{
            				log.filewriteln(ex);
            			}
            		}
            	}
            }
    	}
    	catch (Exception ex)
    	{
			if (log != null)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("ofp-mgr: loop: exception: ");
				sb.append(ex.toString());
				sb.append("  time=");
				sb.append(StrDate.dateSimple());
				sb.append("\r\n");
				log.filewrite(sb);
			}
			if (flagLogDebug)
			{
				log.filewriteln(ex);
			}
    	}

        // Packets still waiting when the loop ends are discarded.
        queue.clear();
    }

	/**
	 * Called from run() after a client connect and from eventNewConnection after an accepted
	 * socket. The order is: phase PHASE_INIT_SWITCH, read the switch profile, run the default
	 * commands, resolve the gateway, then phase PHASE_DONE. Any exception stops the sequence and
	 * is logged without being rethrown. That leaves the phase at PHASE_INIT_SWITCH, so
	 * isConnected() is true while isInitialized() is false.
	 */
	private void doInitSwitch()
	{
		if (log != null)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("\r\nofp-mgr: Initialization: Start: time=");
			sb.append(StrDate.dateSimple());
			sb.append("\r\n");
			log.filewrite(sb);
		}

		synchronized (this)
		{
			phase = PHASE_INIT_SWITCH;
		}

        try
        {
            // Stored before the later steps, so status() can show the switch description even if
            // command execution or the gateway lookup fails.
            swprof = handler.getSwitchProfile();

        	// 起動スクリプト実行
			doExecuteDefaultCommand();

			// ゲートウェイ情報を登録
			doProfileGateway();

			synchronized (this)
			{
				phase = PHASE_DONE;
			}

			// [Warning] no throw-out after changing the phase.  there is no exception-handling after here.
        }
        catch (Exception ex) // !!! Do Not ReThrow Exception !!!
        {
			if (log != null)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("ofp-mgr: InitSwitch: ex=");
				sb.append(ex.toString());
				sb.append("  time=");
				sb.append(StrDate.dateSimple());
				sb.append("\r\n");
				log.filewrite(sb);
			}
			if (flagLogDebug)
			{
				log.filewriteln(ex);
			}
        }

		if (log != null)
		{
			// The result prints true only when every step above finished without an exception.
			log.filewrite("\r\nofp-mgr: Initialization: End: result="+(phase == PHASE_DONE)+"\r\n");
		}
	}

	/**
	 * Connections arriving before run() has built the handler (phase NONE) are ignored. Switch
	 * initialization runs only when the handler accepts the socket, and a rejected socket triggers
	 * nothing here.
	 */
	@Override
	public void eventNewConnection(Socket socket)
	{
		if (getPhase() >= PHASE_INIT_HANDLER)
		{
			if (handler.addNewConnection(socket))
			{
				doInitSwitch();
			}
		}
	}

    /**
     * True only after doInitSwitch has completed every step.
     */
    public boolean isInitialized()
    {
    	synchronized (this)
    	{
    		return (phase == PHASE_DONE);
    	}
    }

    /**
     * True from the start of switch initialization onward, including after that initialization has
     * failed.
     */
    public boolean isConnected()
    {
    	synchronized (this)
    	{
    		return (phase >= PHASE_INIT_SWITCH);
    	}
    }

    @Override
    public int getPhase()
    {
    	synchronized (this)
    	{
    		return phase;
    	}
    }

    /**
     * Returns null until run() has created the handler and moved to PHASE_INIT_HANDLER.
     */
    public OpenFlowHandler getHandler()
    {
    	synchronized (this)
    	{
    		if (phase >= PHASE_INIT_HANDLER)
    		{
    			return handler;
    		}
    		else
    		{
    			return null;
    		}
    	}
    }

    /**
     * The phase is read once into a local, so all branches agree even if another thread advances
     * it meanwhile. PHASE_INIT_SWITCH and PHASE_DONE get a full report, the lower phases a single
     * line, and any other value returns null.
     */
    public String status(boolean flagDetail)
    {
		int phase = getPhase();

		if (phase == PHASE_DONE || phase == PHASE_INIT_SWITCH)
		{
			StringBuilder sbstat = new StringBuilder();

			if (phase == PHASE_DONE)
			{
				sbstat.append("Status: Active\r\nSwitch-IP: ");
			}
			else
			{
				sbstat.append("Status: Preprocessing the switch\r\nSwitch-IP: ");
			}

			// 接続先を記録
			sbstat.append(handler.getSwitchAddrPort().toString());

			// Only the non-null switch profile fields are printed, each on its own CRLF-terminated
			// line.
			if (swprof != null)
			{
				if (swprof.mfr_desc != null)
				{
				sbstat.append("\r\nSwitch-mfr: ");
				sbstat.append(swprof.mfr_desc);
				}

				if (swprof.hw_desc != null)
				{
					sbstat.append("\r\nSwitch-hw: ");
					sbstat.append(swprof.hw_desc);
				}

				if (swprof.sw_desc != null)
				{
					sbstat.append("\r\nSwitch-sw: ");
					sbstat.append(swprof.sw_desc);
				}

				if (swprof.dp_desc != null)
				{
					sbstat.append("\r\nSwitch-dp: ");
					sbstat.append(swprof.dp_desc);
				}

				if (swprof.serial_num != null)
				{
					sbstat.append("\r\nSwitch-serial: ");
					sbstat.append(swprof.serial_num);
				}
			}

			if (handler.isServer())
			{
				sbstat.append("\r\nMode: Server");
			}
			else
			{
				sbstat.append("\r\nMode: Client");
			}

			// Detail mode adds the packet counters, queue sizes, table sizes and the whole gateway
			// profile. Otherwise only the controller-side IP from the gateway profile is shown.
			if (flagDetail)
			{
				sbstat.append("\r\nSent-Packet: ");
				sbstat.append(handler.cntSentPacket);

				sbstat.append("\r\nReceived-Packet: ");
				sbstat.append(handler.cntRecvPacket);

				sbstat.append("\r\nSend-Queue: ");
				sbstat.append(queue.size());

				sbstat.append("\r\nRecv-Queue: ");
				sbstat.append(handler.launcher.getSize());

				sbstat.append("\r\nHandlerPluginTable-Size: ");
				sbstat.append(handler.tblHandlerPlugin.size());

				sbstat.append("\r\nExpectPacketTable-Size: ");
				sbstat.append(handler.tblExpectPacket.size());

				sbstat.append("\r\nPortTable-Size: ");
				if (tblPort != null)
				{
					sbstat.append(tblPort.getSize());
				}

				// ゲートウェイ設定
				sbstat.append("\r\n");
				sbstat.append(gwprof.toString());
			}
			else
			{
				byte[] addr = gwprof.ctrl_ip_addr;
				sbstat.append("\r\nSIP-Server-IP: ");
				if (addr != null)
				{
					// Each byte is masked with 0xff so that it prints unsigned; for example
					// (byte)0xC0 prints 192 rather than -64. The array must hold at least four
					// bytes.
					sbstat.append(addr[0]&0xff).append('.').append(addr[1]&0xff).
						append('.').append(addr[2]&0xff).append('.').append(addr[3]&0xff);
				}
				else
				{
					sbstat.append('?');
				}

				sbstat.append("\r\n");
			}

			return sbstat.toString();
		}
		else if (phase == PHASE_NONE)
		{
			return "Status: Handler is not started yet\r\n";
		}
		else if (phase == PHASE_INIT_HANDLER)
		{
			return "Status: Handler is initializing\r\n";
		}
		else if (phase == PHASE_WAIT_CONNECTION)
		{
			return "Status: Waiting for a connection from the switch\r\n";
		}

		return null;
    }

    /**
     * デフォルトコマンドの実行
     */
	private void doExecuteDefaultCommand() throws Exception
    {
		// Reads of.command.default.1, .2 and so on in order, stopping at the first missing or
		// empty key. With .1 and .3 set but no .2, only .1 runs.
		int idx;
		Throwable ex;
		String cmd, result;

		for (idx=1; ; ++idx)
		{
			cmd = env.getStrTrim("of.command.default."+idx);
			if (cmd == null || cmd.length() == 0)
			{
				break;
			}

			if (log != null)
			{
				StringBuilder sb = new StringBuilder();

				sb.append("ofp-mgr: Default-Command.");
				sb.append(idx);
				sb.append(": Command=");
				sb.append(cmd);
				sb.append("\r\n\r\n");
				log.filewrite(sb);
			}

			try
			{
				// Uses the same interpreter call as doExecuteDpctl, and logs each command's text
				// result.
				result = OpenFlowManageInterpreter.dispatch(cmd, handler, -1, log);

			    if (log != null)
				{
					StringBuilder sb = new StringBuilder();

					sb.append("ofp-mgr: Default-Command.");
					sb.append(idx);
					sb.append(": Result\r\n");
					sb.append(result);
					sb.append("\r\n\r\n");
					log.filewrite(sb);
				}
			}
			catch (Throwable e)
			{
				// A failing command ends the remaining commands. A SocketException is rethrown, so
				// doInitSwitch aborts before the gateway step. Any other error returns normally,
				// and initialization goes on to the gateway profile.
				ex = e;

				if (log != null)
				{
					StringBuilder sb = new StringBuilder();

					sb.append("ofp-mgr: Default-Command.");
					sb.append(idx);
					sb.append(": Error=");
					sb.append(ex.toString());
					sb.append("\r\n\r\n");
					log.filewrite(sb);
				}

				if (ex instanceof SocketException)
				{
					throw (SocketException)ex;
				}
				return;
			}
		}

		if (log != null)
		{
			StringBuilder sb = new StringBuilder();

			sb.append("ofp-mgr: Default-Command: Finished: total=");
			// idx stops on the first empty key, so idx-1 is the number of commands run: three
			// commands end with idx=4 and log total=3. This line is reached only when no command
			// failed.
			sb.append(idx-1);
			sb.append("\r\n\r\n");
			log.filewrite(sb);
		}
    }

	/**
	 * Runs one interpreter command against the handler without any phase check. Exceptions pass to
	 * the caller.
	 */
	public String doExecuteDpctl(String command) throws Throwable
    {
		return OpenFlowManageInterpreter.dispatch(command, handler, -1, log);
    }

    /**
     * ゲートウェイ情報の取得
     */
    public GatewayProf getGatewayProfile()
    {
		// doProfileGateway replaces this reference rather than editing the object, so a reference
		// obtained earlier keeps its old values.
		return gwprof;
    }

    /**
     * ゲートウェイ情報の登録
     */
    public void doProfileGateway() throws Exception
    {
    	// A fresh profile is built and assigned to gwprof only at the end. A throw anywhere in
    	// this method leaves the previous profile in place.
    	GatewayProf profGw = new GatewayProf();
    	InetAddress inetGw;
    	String strGwIpaddr;
    	String strGwHwaddr;
        ArpCacheRecord rec;

		// The gateway IP comes from of.gateway.addr, resolved by name, and otherwise from
		// SystemInfo.getAddrGateway(). It must be IPv4, or the method throws.
		strGwIpaddr = env.getStrTrim("of.gateway.addr");
		if (strGwIpaddr != null && strGwIpaddr.length() > 0)
		{
			inetGw = InetAddress.getByName(strGwIpaddr);
		}
		else
		{
			inetGw = SystemInfo.getAddrGateway();
		}

		if (inetGw == null)
		{
			throw new OpenFlowException("Gateway IP address is not found");
		}
		if (!(inetGw instanceof Inet4Address))
		{
			throw new OpenFlowException("Gateway IP address is not IPv4 address: "+inetGw.getHostAddress());
		}

		// create ip address
		profGw.ip_addr = inetGw.getAddress();

		if (log != null)
		{
			log.filewrite("ofp-mgr: gateway="+inetGw.getHostAddress()+"\r\n");
		}

		// The MAC comes from of.gateway.hwaddr through StrUtil.String2bytes. The switch port comes
		// from of.gateway.ofport, where the default -1 means unset.
		strGwHwaddr = env.getStrTrim("of.gateway.hwaddr");

		if (strGwHwaddr != null && strGwHwaddr.length() > 0)
		{
		    // create physical address
		    profGw.hw_addr = StrUtil.String2bytes(strGwHwaddr);
		}

		profGw.port = env.getInt("of.gateway.ofport", -1);

		// ARP through the switch runs unless both a 6-byte MAC and a non-negative port are
		// configured; with hwaddr set but ofport missing it still runs. Inside this block at least
		// one value is invalid, so a null ARP result always ends in one of the two throws. The
		// assignments below therefore run only with a record, and they override both configured
		// values.
		if (profGw.hw_addr == null || profGw.hw_addr.length != 6 || profGw.port < 0)
		{
			rec = doARP(profGw.ip_addr, handler.timeoutARP, false);

			if (rec == null)
			{
				if (profGw.hw_addr == null || profGw.hw_addr.length != 6)
				{
					throw new OpenFlowException("'of.gateway.hwaddr' is not MAC address");
				}
				if (profGw.port < 0)
				{
					throw new OpenFlowException("'of.gateway.ofport' is not valid OpenFlow port number");
				}
			}

			profGw.port = rec.port;
			profGw.hw_addr = rec.hw_addr;
			profGw.ctrl_ip_addr = rec.ctrl_ip_addr;
		}

		// When ARP was skipped, ctrl_ip_addr stays unset. In that case status() prints '?' for it,
		// and doAddForwardViaGateway needs an explicit wNwSrc.
		gwprof = profGw;
    }

    public ArpCacheRecord doARPtoGateway() throws Exception
    {
    	// Sends ARP for the IP in the current gateway profile, and throws when that profile has no
    	// IP.
    	int curPhase = getPhase();
		if (curPhase < PHASE_INIT_SWITCH)
		{
			throw new OpenFlowException("Not initialized yet: phase="+curPhase);
		}

		byte[] nwDstAddr = gwprof.ip_addr;
		if (nwDstAddr == null)
		{
			throw new OpenFlowException("Gateway address is unknown");
		}

		return doARP(nwDstAddr);
    }

    public ArpCacheRecord doARP(byte[] nwDstAddr) throws Exception
    {
		// Uses the handler's ARP timeout and passes true for sendARP.
		int curPhase = getPhase();
		if (curPhase < PHASE_INIT_SWITCH)
		{
			throw new OpenFlowException("Not initialized yet: phase="+curPhase);
		}

		return doARP(nwDstAddr, handler.timeoutARP, true);
    }

    public ArpCacheRecord doARP(byte[] nwDstAddr, int timeoutARP, boolean sendARP) throws Exception
    {
    	InetAddress inetAddrSrc, inetAddrDst;
    	byte[] hwSrcAddr;
        ArpCacheRecord rec;

		int curPhase = getPhase();
		if (curPhase < PHASE_INIT_SWITCH)
		{
			throw new OpenFlowException("Not initialized yet: phase="+curPhase);
		}

		// Exactly four address bytes are required; anything else throws rather than returning
		// null.
		if (nwDstAddr == null || nwDstAddr.length != 4)
		{
			throw new OpenFlowException("Target IP address is not IPv4 address");
		}

		// 送信元アドレスの取得
		inetAddrDst = InetAddress.getByAddress(nwDstAddr);
		// Finds the local interface address used to reach the target, then that interface's MAC
		// from AddressCommon.iftable. A missing interface entry or MAC returns null instead of
		// throwing.
		inetAddrSrc = AddressCommon.getLocalInterface(inetAddrDst);

		if (inetAddrSrc == null)
		{
			throw new OpenFlowException("No suitable interface address is found");
		}

		IFstat ifstat = AddressCommon.iftable.get(inetAddrSrc);

		if (ifstat == null || ifstat.netif == null)
		{
			// Not found
			return null;
		}

		hwSrcAddr = ifstat.netif.getHardwareAddress();
		if (hwSrcAddr == null)
		{
			// not found

			return null;
		}

		// The handler performs the ARP through the switch, using this host's interface MAC and IP
		// as the sender addresses.
		rec = handler.doARP(hwSrcAddr, inetAddrSrc.getAddress(), nwDstAddr, timeoutARP, sendARP);

        return rec;
    }

    public ArpCacheRecord doARP(InetAddress inetDst) throws Exception
    {
		// Uses the handler's ARP timeout and passes true for sendARP.
		int curPhase = getPhase();
		if (curPhase < PHASE_INIT_SWITCH)
		{
			throw new OpenFlowException("Not initialized yet: phase="+curPhase);
		}

		return doARP(inetDst, handler.timeoutARP, true);
    }

    /**
     * Same lookup as the byte-array overload. A null or non-IPv4 target throws, while a missing
     * local MAC returns null.
     */
    public ArpCacheRecord doARP(InetAddress inetDst, int timeoutARP, boolean sendARP) throws Exception
    {
    	InetAddress inetAddrSrc;
    	byte[] nwDstAddr;
    	byte[] hwSrcAddr;
        ArpCacheRecord rec;

		int curPhase = getPhase();
		if (curPhase < PHASE_INIT_SWITCH)
		{
			throw new OpenFlowException("Not initialized yet: phase="+curPhase);
		}

		if (inetDst == null)
		{
			throw new OpenFlowException("Target IP address is NULL");
		}

        if (!(inetDst instanceof Inet4Address))
        {
			throw new OpenFlowException("Target IP address is not IPv4 address: "+inetDst.getHostAddress());
        }

    	// 送信元アドレスの取得
		inetAddrSrc = AddressCommon.getLocalInterface(inetDst);

		if (inetAddrSrc == null)
		{
			throw new OpenFlowException("No suitable interface address is found");
		}

		nwDstAddr = inetDst.getAddress();

		// get from interface address table
		{
    		IFstat ifstat = AddressCommon.iftable.get(inetAddrSrc);

    		if (ifstat == null || ifstat.netif == null)
    		{
				// physical address not found

	    		return null;
    		}

    		hwSrcAddr = ifstat.netif.getHardwareAddress();
    		if (hwSrcAddr == null)
    		{
				// not found

	    		return null;
    		}
		}

		rec = handler.doARP(hwSrcAddr, inetAddrSrc.getAddress(), nwDstAddr, timeoutARP, sendARP);

        return rec;
    }


    /** Send flow to cancel PacketRelay */
	public void doCancelPlugin(byte protocol, byte[] wNwSrc, int wSrcPort) throws Exception
    {
		// Only checks the phase and delegates to the handler. Unlike the queue* variants, nothing
		// is placed on the send queue.
		int curPhase = getPhase();
		if (curPhase < PHASE_INIT_SWITCH)
		{
			throw new OpenFlowException("Not initialized yet: phase="+curPhase);
		}

		handler.doCancelPlugin(protocol, wNwSrc, wSrcPort);
    }

    /** Send flow to cancel PacketRelay */
	public void doCancelPlugin(RawAddrPort raddrSrc) throws Exception
    {
		int curPhase = getPhase();
		if (curPhase < PHASE_INIT_SWITCH)
		{
			throw new OpenFlowException("Not initialized yet: phase="+curPhase);
		}

		handler.doCancelPlugin(raddrSrc);
    }

    public void doAddControllerIn(int priority, byte protocol, byte[] wNwDst, int wDstPort, int cookie, int idleTimeout, int hardTimeout, OpenFlowHandlerPlugin plugin, int option, boolean sendInitialPacket) throws Exception
    {
		int curPhase = getPhase();
		if (curPhase < PHASE_INIT_SWITCH)
		{
			throw new OpenFlowException("Not initialized yet: phase="+curPhase);
		}

		handler.doAddControllerIn(priority, protocol, wNwDst, wDstPort, cookie, idleTimeout, hardTimeout, plugin, option, sendInitialPacket);
    }

    public void doRemoveControllerIn(int priority, byte protocol, byte[] wNwDst, int wDstPort) throws Exception
    {
		int curPhase = getPhase();
		if (curPhase < PHASE_INIT_SWITCH)
		{
			throw new OpenFlowException("Not initialized yet: phase="+curPhase);
		}

		handler.doRemoveControllerIn(priority, protocol, wNwDst, wDstPort);
    }

    public void doAddForward(int priority, byte protocol, byte[] wNwSrc, int wSrcPort, byte[] dlSrc, byte[] wNwDst, int wDstPort, byte[] dlDst, byte[] nwDst, int portOut, byte option, int idleTimeout, int hardTimeout, int cookie, int sendFlag) throws Exception
    {
    	// Passes a null plugin and plugin option 0.
    	doAddForward(priority, protocol, wNwSrc, wSrcPort, dlSrc, wNwDst, wDstPort, dlDst, nwDst, portOut, option, idleTimeout, hardTimeout, cookie, sendFlag, null, 0);
    }

    public void doAddForward(int priority, byte protocol, byte[] wNwSrc, int wSrcPort, byte[] dlSrc, byte[] wNwDst, int wDstPort, byte[] dlDst, byte[] nwDst, int portOut, byte option, int idleTimeout, int hardTimeout, int cookie, int sendFlag, OpenFlowHandlerPlugin plugin, int optionPlugin) throws Exception
    {
    	int curPhase = getPhase();

		if (curPhase < PHASE_INIT_SWITCH)
		{
			throw new OpenFlowException("Not initialized yet: phase="+curPhase);
		}

		handler.doAddForward(priority, protocol, wNwSrc, wSrcPort, dlSrc, wNwDst, wDstPort, dlDst, nwDst, portOut, option, idleTimeout, hardTimeout, cookie, sendFlag, plugin, optionPlugin);
    }

	public void doAddForward(int priority, byte protocol, byte[] wNwSrc, int wSrcPort, byte[] dlSrc, byte[] wNwDst, int wDstPort, byte option, int idleTimeout, int hardTimeout, int cookie, int sendFlag) throws Exception
    {
    	// Passes a null plugin and plugin option 0.
    	doAddForward(priority, protocol, wNwSrc, wSrcPort, dlSrc, wNwDst, wDstPort, option, idleTimeout, hardTimeout, cookie, sendFlag, null, 0);
    }

    public void doAddForward(int priority, byte protocol, byte[] wNwSrc, int wSrcPort, byte[] dlSrc, byte[] wNwDst, int wDstPort, byte option, int idleTimeout, int hardTimeout, int cookie, int sendFlag, OpenFlowHandlerPlugin plugin, int optionPlugin) throws Exception
    {
		int curPhase = getPhase();
		if (curPhase < PHASE_INIT_SWITCH)
		{
			throw new OpenFlowException("Not initialized yet: phase="+curPhase);
		}

		handler.doAddForward(priority, protocol, wNwSrc, wSrcPort, dlSrc, wNwDst, wDstPort, option, idleTimeout, hardTimeout, cookie, sendFlag, plugin, optionPlugin);
    }

    public byte[] doAddForwardWithArp(int priority, byte protocol, byte[] wNwSrc, int wSrcPort, int portController, byte[] nwDst, int dstPort, byte option, int idleTimeout, int hardTimeout, int cookie) throws Exception
    {
    	return doAddForwardWithArp(priority, protocol, wNwSrc, wSrcPort, portController, nwDst, dstPort, option, idleTimeout, hardTimeout, cookie, null, 0);
    }

    public byte[] doAddForwardWithArp(int priority, byte protocol, byte[] wNwSrc, int wSrcPort, int portController, byte[] nwDst, int dstPort, byte option, int idleTimeout, int hardTimeout, int cookie, OpenFlowHandlerPlugin plugin, int optionPlugin) throws Exception
    {
    	int curPhase = getPhase();

		if (curPhase < PHASE_INIT_SWITCH)
		{
			throw new OpenFlowException("Not initialized yet: phase="+curPhase);
		}

		// ARP supplies the destination MAC and the switch port for nwDst. An unanswered ARP
		// becomes an "Unknown host" exception.
		ArpCacheRecord record = doARP(nwDst, handler.timeoutARP, true);

		if (record == null)
		{
			throw new OpenFlowException("Unknown host: "+RawIpAddr.getStringIPaddr(nwDst));
		}

		// When no source is given, the controller IP from the ARP record is used. It is returned
		// so the caller learns which source the flow matches.
		if (wNwSrc == null)
		{
			wNwSrc = record.ctrl_ip_addr;
		}

		// With a positive portController, the handler also receives the record's controller MAC
		// and IP plus portController. Otherwise the shorter overload is called with only the
		// destination MAC, nwDst and dstPort.
		if (portController > 0)
		{
			handler.doAddForward(priority, protocol, wNwSrc,
					wSrcPort, record.ctrl_hw_addr,
					record.ctrl_ip_addr, portController, record.hw_addr, nwDst, dstPort,
					option, record.port,
					idleTimeout, hardTimeout, cookie,
					plugin, optionPlugin);
		}
		else
		{
			handler.doAddForward(priority, protocol, wNwSrc,
					wSrcPort, record.hw_addr, nwDst, dstPort,
					option, record.port,
					idleTimeout, hardTimeout, cookie,
					plugin, optionPlugin);
		}

		return wNwSrc;
    }

    public byte[] doAddForwardViaGateway(int priority, byte protocol, byte[] wNwSrc, int wSrcPort, byte[] nwDst, int dstPort, byte option, int idleTimeout, int hardTimeout, int cookie, OpenFlowHandlerPlugin plugin, int optionPlugin) throws Exception
    {
    	int curPhase = getPhase();

		if (curPhase < PHASE_INIT_SWITCH)
		{
			throw new OpenFlowException("Not initialized yet: phase="+curPhase);
		}

		// Needs both the gateway IP and MAC from doProfileGateway.
		if (gwprof == null || gwprof.ip_addr == null || gwprof.hw_addr == null)
		{
			throw new OpenFlowException("Gateway is not detected");
		}

		if (wNwSrc == null)
		{
			if (gwprof.ctrl_ip_addr == null)
			{
				throw new OpenFlowException("nw_dst is not defined");
			}

			wNwSrc = gwprof.ctrl_ip_addr;
		}

		// This is the same handler call as the shorter branch of doAddForwardWithArp, with the
		// gateway's MAC and port in place of an ARP result for nwDst.
		handler.doAddForward(priority, protocol, wNwSrc,
				wSrcPort, gwprof.hw_addr,
				nwDst, dstPort,
				option, gwprof.port,
				idleTimeout, hardTimeout, cookie,
				plugin, optionPlugin);

		return wNwSrc;
    }

	public void doRemoveForward(int priority, byte protocol, byte[] wNwSrc, int wSrcPort) throws Exception
    {
		// Defaults to a non-strict removal.
		doRemoveForward(priority, protocol, wNwSrc, wSrcPort, false);
    }

	public void doRemoveForward(int priority, byte protocol, byte[] wNwSrc, int wSrcPort, boolean strict) throws Exception
    {
		int curPhase = getPhase();
		if (curPhase < PHASE_INIT_SWITCH)
		{
			throw new OpenFlowException("Not initialized yet: phase="+curPhase);
		}

		handler.doRemoveForward(priority, protocol, wNwSrc, wSrcPort, strict);
    }

	public ArpCacheTable getArpCacheTable() throws Exception
    {
		int curPhase = getPhase();
		if (curPhase < PHASE_INIT_SWITCH)
		{
			throw new OpenFlowException("Not initialized yet: phase="+curPhase);
		}

		// Returns the handler's own ARP cache table object.
		return handler.tblArpCahce;
    }


    /* --------------------------------------------------------------------------------------------------------------------------- */
    /*  Packet Replay Utility
    /* --------------------------------------------------------------------------------------------------------------------------- */

    public boolean isEnablePacketRelay()
    {
    	return (tblPort != null);
    }

    public void setReservePort(int port)
    {
    	if (tblPort != null)
    	{
    		tblPort.setReservePort(port);
    	}
    }

    public int assignRelayPort(PortTableObject obj)
    {
    	if (tblPort != null)
    	{
    		// Returns -1 when relay is disabled; otherwise it returns whatever the port table
    		// assigns.
    		return tblPort.assignPort(obj);
    	}

    	return -1;
    }

    public void releaseRelayPort(int port)
    {
    	if (tblPort != null)
    	{
    		tblPort.releasePort(port);
    	}
    }

	public String getHandlerPluginList() throws Exception
    {
		int curPhase = getPhase();
		if (curPhase < PHASE_INIT_SWITCH)
		{
			throw new OpenFlowException("Not initialized yet: phase="+curPhase);
		}

		return handler.listHandlerPlugin();
    }

	public String getAssignedPortList()
    {
		try
		{
			if (tblPort == null)
			{
				return null;
			}

			// The initial capacity assumes about 100 bytes per entry; ByteArrayOutputStream grows
			// beyond it if needed.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(tblPort.getSize()*100); // estimated: worst
			PrintWriter ps = new PrintWriter(baos);

			tblPort.getPortList(ps);

			// Closing flushes the PrintWriter's buffer into baos. Without it, toString() could
			// miss buffered text.
			ps.close();

			return baos.toString();
		}
		catch (Exception ex)
		{
			if (flagLogDebug)
			{
				log.filewriteln(ex);
			}
		}

		return null;
    }

	public String getForwardFlowList(int dlType, byte protocol)
    {
		try
		{
			if (tblPort == null)
			{
				return null;
			}

			OpenFlowFlowStats flowStats;

			// The port table is rendered against a fresh flow dump from the switch, which waits up
			// to the handler's receive timeout. Returns null when relay is disabled or any step
			// throws.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(tblPort.getSize()*100); // estimated: worst
			PrintWriter ps = new PrintWriter(baos);

	    	flowStats = doDumpFlows();

			tblPort.getFlowsList(ps, flowStats, dlType, protocol);

			ps.close();

			return baos.toString();
		}
		catch (Exception ex)
		{
			if (flagLogDebug)
			{
				log.filewriteln(ex);
			}
		}

		return null;
    }

	public void generateDiagnostic(PrintWriter pw)
	{
		StringBuilder sb = new StringBuilder();

		// Each section has its own try, so a failing section prints its stack trace into the
		// report and the next section still runs. Sections that need the handler fail with
		// NullPointerException before run() has built it.
		pw.println("[openflow-stat]\r\n================================================================================\r\n");
		try
		{
			pw.println(status(true));
		}
		catch (Exception ex)
		{
			ex.printStackTrace(pw);
			if (flagLogDebug)
			{
				log.filewriteln(ex);
			}
		}

		pw.println("\r\n\r\n[wait-list]\r\n================================================================================\r\n");
		try
		{
			pw.println(handler.getListExpectPacket());
		}
		catch (Exception ex)
		{
			ex.printStackTrace(pw);
			if (flagLogDebug)
			{
				log.filewriteln(ex);
			}
		}

		pw.println("\r\n\r\n[handler]\r\n================================================================================\r\n");
		try
		{
			pw.print("Class: ");
			pw.println(handler.getClass().getName());
		}
		catch (Exception ex)
		{
			ex.printStackTrace(pw);
			if (flagLogDebug)
			{
				log.filewriteln(ex);
			}
		}

		pw.println("\r\n\r\n[handler-plugin-list]\r\n================================================================================\r\n");
		try
		{
			pw.println(handler.listHandlerPlugin());
		}
		catch (Exception ex)
		{
			ex.printStackTrace(pw);
			if (flagLogDebug)
			{
				log.filewriteln(ex);
			}
		}

		pw.println("\r\n\r\n[assigned-port-list]\r\n================================================================================\r\n");
		try
		{
			tblPort.getPortList(pw);
		}
		catch (Exception ex)
		{
			ex.printStackTrace(pw);
			if (flagLogDebug)
			{
				log.filewriteln(ex);
			}
		}

		pw.println("\r\n\r\n[arp-cache-list]\r\n================================================================================\r\n");
		try
		{
			pw.println(getArpCacheTable().getList());
		}
		catch (Exception ex)
		{
			ex.printStackTrace(pw);
			if (flagLogDebug)
			{
				log.filewriteln(ex);
			}
		}

		try
		{
			OpenFlowFlowStats flow = doDumpFlows();

			pw.println("\r\n\r\n[forward-flow-list]\r\n================================================================================\r\n");
			// The forward list is limited to IPv4 UDP flows. The same dump is then listed in full
			// through sb, which is cleared after use so the vendor section can reuse it.
			tblPort.getFlowsList(pw, flow, Ethernet2Frame.PROTOCOL_IPV4, IPv4Header.PROTOCOL_UDP);
			pw.println("\r\n\r\n[switch-flow-list]\r\n================================================================================\r\n");
			flow.listFlows(sb);
			pw.println(sb);
			sb.setLength(0);
		}
		catch (Exception ex)
		{
			ex.printStackTrace(pw);
			if (flagLogDebug)
			{
				log.filewriteln(ex);
			}
		}

		pw.println("\r\n\r\n[switch-port-list]\r\n================================================================================\r\n");
		try
		{
			pw.println(OpenFlowManageInterpreter.listports(null, 0, (OpenFlowV1Handler)handler, log));
		}
		catch (Exception ex)
		{
			// This and the following switch sections print nothing for a NullPointerException, but
			// print any other exception, including a failed cast to OpenFlowV1Handler.
			if (!(ex instanceof NullPointerException))
			{
				ex.printStackTrace(pw);
				if (flagLogDebug)
				{
					log.filewriteln(ex);
				}
			}
		}

		pw.println("\r\n\r\n[dump-aggregate]\r\n================================================================================\r\n");
		try
		{
			pw.println(OpenFlowManageInterpreter.dumpaggregate(null, 0, (OpenFlowV1Handler)handler, log));
		}
		catch (Exception ex)
		{
			if (!(ex instanceof NullPointerException))
			{
				ex.printStackTrace(pw);
				if (flagLogDebug)
				{
					log.filewriteln(ex);
				}
			}
		}

		pw.println("\r\n\r\n[switch-table-list]\r\n================================================================================\r\n");
		try
		{
			pw.println(OpenFlowManageInterpreter.listtables(null, 0, (OpenFlowV1Handler)handler, log));
		}
		catch (Exception ex)
		{
			if (!(ex instanceof NullPointerException))
			{
				ex.printStackTrace(pw);
				if (flagLogDebug)
				{
					log.filewriteln(ex);
				}
			}
		}

		pw.println("\r\n\r\n[vendor-data]\r\n================================================================================\r\n");
		try
		{
			handler.doVendor().dump(sb);
			pw.println(sb);
			sb.setLength(0);
		}
		catch (Exception ex)
		{
			if (!(ex instanceof NullPointerException))
			{
				ex.printStackTrace(pw);
				if (flagLogDebug)
				{
					log.filewriteln(ex);
				}
			}
		}

		pw.println("\r\n\r\n[env-variables]\r\n================================================================================\r\n");
		try
		{
			if (env != null)
			{
				// Only keys starting with "of." or "net.rtp.openflow." are printed. A non-String
				// key or value throws ClassCastException, which ends this section through its
				// catch.
				for (Map.Entry entry : env.pr.entrySet())
				{
					String key = (String)entry.getKey();
					if (key.startsWith("of.") ||
							key.startsWith("net.rtp.openflow."))
					{
						pw.print(key); pw.print(" = "); pw.println((String)entry.getValue());
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace(pw);
			if (flagLogDebug)
			{
				log.filewriteln(ex);
			}
		}
	}

    /* --------------------------------------------------------------------------------------------------------------------------- */
    /* Statistics */
    /* --------------------------------------------------------------------------------------------------------------------------- */

    /**
     * 指定したフローを取得
     */
	public OpenFlowFlowStats getFlowStat(int priority, byte protocol, byte[] wNwSrc, int wSrcPort, boolean strict) throws Exception
    {
    	// Uses the handler's receive timeout as the wait limit.
    	return getFlowStat(priority, protocol, wNwSrc, wSrcPort, handler.timeoutRecv, strict);
    }

    /**
     * 指定したフローを取得
     */
	public OpenFlowFlowStats getFlowStat(int priority, byte protocol, byte[] wNwSrc, int wSrcPort, long timeout, boolean strict) throws Exception
    {
		int curPhase = getPhase();
		if (curPhase < PHASE_INIT_SWITCH)
		{
			throw new OpenFlowException("Not initialized yet: phase="+curPhase);
		}

        return handler.getFlowStat(priority, protocol, wNwSrc, wSrcPort, timeout, strict);
    }

    public OpenFlowFlowStats doDumpFlows() throws Exception
    {
        // Uses the handler's receive timeout as the wait limit.
        return doDumpFlows(handler.timeoutRecv);
    }

    public OpenFlowFlowStats doDumpFlows(long timeout) throws Exception
    {
		int curPhase = getPhase();
		if (curPhase < PHASE_INIT_SWITCH)
		{
			throw new OpenFlowException("Not initialized yet: phase="+curPhase);
		}

        return handler.doDumpFlows(timeout);
    }

    /* --------------------------------------------------------------------------------------------------------------------------- */
    /* Process Queue */
    /* --------------------------------------------------------------------------------------------------------------------------- */

    public void queueAddControllerIn(int priority, byte protocol, byte[] wNwDst, int wDstPort, int cookie, int idleTimeout, int hardTimeout, OpenFlowHandlerPlugin plugin, int option, boolean sendInitialPacket) throws Exception
    {
		int curPhase = getPhase();
		if (curPhase < PHASE_INIT_SWITCH)
		{
			throw new OpenFlowException("Not initialized yet: phase="+curPhase);
		}

		// The packet is composed on the caller's thread and sent later by run(). The offer never
		// blocks, and its result is not checked.
		queue.offer(handler.composeAddControllerIn(priority, protocol, wNwDst, wDstPort, cookie, idleTimeout, hardTimeout, plugin, option, sendInitialPacket));
    }

    public void queueAddForward(int priority, byte protocol, byte[] wNwSrc, int wSrcPort, byte[] dlSrc, byte[] wNwDst, int wDstPort, byte[] dlDst, byte[] nwDst, int portOut, byte option, int idleTimeout, int hardTimeout, int cookie, int sendFlag, OpenFlowHandlerPlugin plugin, int optionPlugin) throws Exception
    {
		int curPhase = getPhase();
		if (curPhase < PHASE_INIT_SWITCH)
		{
			throw new OpenFlowException("Not initialized yet: phase="+curPhase);
		}

		// Same queuing as queueAddControllerIn; only the composed packet differs.
		queue.offer(handler.composeAddForward(priority, protocol, wNwSrc, wSrcPort, dlSrc, wNwDst, wDstPort, dlDst, nwDst, portOut, option, idleTimeout, hardTimeout, cookie, sendFlag, plugin, optionPlugin));
    }

    public void queueAddForward(int priority, byte protocol, byte[] wNwSrc, int wSrcPort, byte[] dlSrc, byte[] wNwDst, int wDstPort, byte option, int idleTimeout, int hardTimeout, int cookie, int sendFlag, OpenFlowHandlerPlugin plugin, int optionPlugin) throws Exception
    {
		int curPhase = getPhase();
		if (curPhase < PHASE_INIT_SWITCH)
		{
			throw new OpenFlowException("Not initialized yet: phase="+curPhase);
		}

		queue.offer(handler.composeAddForward(priority, protocol, wNwSrc, wSrcPort, dlSrc, wNwDst, wDstPort, option, idleTimeout, hardTimeout, cookie, sendFlag, plugin, optionPlugin));
    }

    public void queueRemoveForward(int priority, byte protocol, byte[] wNwSrc, int wSrcPort, boolean strict) throws Exception
    {
		int curPhase = getPhase();
		if (curPhase < PHASE_INIT_SWITCH)
		{
			throw new OpenFlowException("Not initialized yet: phase="+curPhase);
		}

		// Same queuing rule. The strict flag is carried inside the composed removal packet.
		queue.offer(handler.composeRemoveForward(priority, protocol, wNwSrc, wSrcPort, strict));
    }
}
