package com.galvetix.net.openflow.handler;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;
import com.galvetix.common.MathUtil;
import com.galvetix.net.AddrPort;
import com.galvetix.net.openflow.OfpCommon;
import com.galvetix.net.openflow.OpenFlowException;
import com.galvetix.net.openflow.protocols.Ethernet2Frame;
import com.galvetix.net.openflow.protocols.IPv4Header;
import com.galvetix.net.openflow.v1.handler.OpenFlowV1Handler;
import com.galvetix.net.openflow.v1.packet.OfpFeaturesReplyPacket;
import com.galvetix.net.openflow.v1.packet.OfpFlowModPacket;
import com.galvetix.net.openflow.v1.packet.OfpGetConfigReplyPacket;
import com.galvetix.net.openflow.v1.packet.OfpPortModPacket;
import com.galvetix.net.openflow.v1.packet.OfpStatsRequestPacket;
import com.galvetix.net.openflow.v1.packet.action.OfpActionDlDst;
import com.galvetix.net.openflow.v1.packet.action.OfpActionDlSrc;
import com.galvetix.net.openflow.v1.packet.action.OfpActionEnqueue;
import com.galvetix.net.openflow.v1.packet.action.OfpActionNwDst;
import com.galvetix.net.openflow.v1.packet.action.OfpActionNwSrc;
import com.galvetix.net.openflow.v1.packet.action.OfpActionNwTos;
import com.galvetix.net.openflow.v1.packet.action.OfpActionOutput;
import com.galvetix.net.openflow.v1.packet.action.OfpActionStripVlan;
import com.galvetix.net.openflow.v1.packet.action.OfpActionTpDst;
import com.galvetix.net.openflow.v1.packet.action.OfpActionTpSrc;
import com.galvetix.net.openflow.v1.packet.action.OfpActionVlanPcp;
import com.galvetix.net.openflow.v1.packet.action.OfpActionVlanVid;
import com.galvetix.net.openflow.v1.packet.common.OfpMatch;
import com.galvetix.net.openflow.v1.packet.common.OfpPhyPort;
import com.galvetix.net.openflow.v1.packet.stat.OfpAggregateStatsRequest;
import com.galvetix.net.openflow.v1.packet.stat.OfpFlowStats;
import com.galvetix.net.openflow.v1.packet.stat.OfpFlowStatsRequest;
import com.galvetix.net.openflow.v1.packet.stat.OfpPortStats;
import com.galvetix.net.openflow.v1.packet.stat.OfpStat;
import com.galvetix.net.openflow.v1.packet.stat.OfpStatParser;
import com.galvetix.net.openflow.v1.packet.stat.OfpTableStats;
import com.galvetix.net.openflow.v1.packet.vendor.OfpVendorHeader;
import com.galvetix.net.openflow.v1.packet.vendor.OfpVendorNx;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;

/**
 * OpenFlow Protocol dpctl command interpreter.
 */
public class OpenFlowManageInterpreter {

	static int cntExecute = 0;

	/**
	 * Every command method must declare this parameter list, in this order, or the reflective
	 * lookup in dispatch will not find it.
	 */
	static Class paraMethod[] =
			new Class[] { String[].class, int.class, OpenFlowV1Handler.class, Logging.class };
	
	/**
	 * dpctl command interpreter.
	 *	create new handler
	 *	ex:sw= OpenFlowManageInterpreter.dispatch(StrUtil.split("show tcp:192.168.1.1:6633",' '), null, 1, Logging.consoleError);
	 * 
	 * @param cmd the command to execute
	 * @param senderHandler Used by the command to send data
	 * @param timeout receive timeout used when a new handler is created
	 * @param errlog Log to trace exception of command
	 * @return the result of command
	 * @throws Throwable a problem occurred executing the command
	 */	
	public static String dispatch(String cmd, OpenFlowHandler senderHandler, int timeout, Logging errlog)
			throws Throwable{
		
		// The command is split on single spaces, so a flow spec must be one token with no spaces.
		return dispatch(StrUtil.split(cmd, ' '), senderHandler, timeout, errlog);
	}

	
	/**
	 * dpctl command interpreter.
	 *	create new handler
	 *	ex: dispatch(new String[] { "show", "tcp:192.168.1.1:6633" }, null, 1, Logging.consoleError)
	 * 
	 * @param cmd the command to execute
	 * @param senderHandler Used by the command to send data
     * @param timeout receive timeout used when a new handler is created
   	 * @param errlog Log to trace exception of command
	 * @return the result of command
	 * @throws Throwable a problem occurred executing the command
	 */
	public static String dispatch(String[] cmd, OpenFlowHandler senderHandler, int timeout, Logging errlog)
			throws Throwable{
		
		// Executions are counted under a class-wide lock, and the count tags every log line
		// written for this call.
		synchronized(OpenFlowV1Handler.class){
			 cntExecute++;
		}
		
		OpenFlowV1Handler sender = null;
		boolean created = false;
		StringBuilder slog = null;
		String top = null;
		if(errlog != null){
			slog = new StringBuilder();
			slog.append("ofp-command: dpctl.");
			slog.append(cntExecute);
			slog.append(": ");
			// top is the log prefix, reused for the error line and handed to a newly created
			// handler as its position.
			top = slog.toString();
			slog.append("command=");
			for(String s : cmd){
				slog.append(s).append(' ');
			}
			slog.append("  time=").append(StrDate.dateSimple());
			errlog.filewriteln(slog);
		}
				
		try{
			// Commands are looked up by reflection. The first word, with its dashes removed, must
			// name a public static method of this class whose parameters are exactly those in
			// paraMethod. Any such method added here becomes a command. An unknown name makes
			// getMethod throw NoSuchMethodException, which the catch turns into an "Unknown
			// Command" string rather than an exception.
			Method m = OpenFlowManageInterpreter.class.getMethod(convName(cmd[0]), paraMethod); //"add-flow"=>"addflow"
			// With a supplied handler, the command arguments start at cmd[1]. Otherwise cmd[1] is
			// the switch address or "-", and the arguments start at cmd[2].
			int nextIndex = 1;
			if(senderHandler != null){
				sender = (OpenFlowV1Handler)senderHandler;
			}else{
				nextIndex = 2;
				// create handler
				if(cmd[1].equals("-")){
					OpenFlowManager obj = OpenFlowManager.getObject();
					if(obj != null){
						sender = (OpenFlowV1Handler)obj.getHandler();
					}
					if(sender == null){
						throw new OpenFlowException("No precreated handler");
					}
				}else{
					sender = createHandler(cmd[1], timeout, errlog, top);
					created = true;
				}
			}
			
			// The receiver is null because all commands are static. Anything a command throws
			// arrives wrapped in InvocationTargetException and is unwrapped in the catch.
			Object ret = m.invoke(null, new Object[] { cmd, nextIndex, sender, errlog });
			if(ret != null){
				return ret.toString();  //nullだとexceptionがでる
			}else{
				return null;
			}
			  
		}catch(Throwable th){
			if(th instanceof InvocationTargetException){
				th = th.getCause(); //真のExceptionを取り出す
			}
			if(slog != null){
				slog.setLength(0);
				slog.append(top);
				slog.append("ex=").append(th.toString());
				slog.append("  time=").append(StrDate.dateSimple());
				slog.append("\r\n");
				errlog.filewrite(slog.toString());
			}
			if(th instanceof NoSuchMethodException){
				return "Error: Unknown Command: " + cmd[0];
			}else{
				if(errlog != null){
					errlog.filewrite(Logging.getExceptionMessage(th)); 					
				}
				// OpenFlowException passes through unchanged. Anything else, including index and
				// number format errors from argument parsing, is wrapped so that callers only see
				// OpenFlowException.
				if(th instanceof OpenFlowException){
					throw th;
				}else{
					throw new OpenFlowException(th);
				}
			}
			
		}finally{
			// This runs on success and on failure. Handlers passed in or taken from
			// OpenFlowManager stay open for their owner.
			if(created){
				// only a handler created here is closed
				sender.close();
			}
		}
	  
	}
	
	
	/**
	 * Removes every '-' byte, so "add-flow" becomes "addflow". A name without dashes is returned
	 * as it is. Bytes use the platform default charset.
	 */
	private static String convName(String name){
		// -を抜く
		byte[] b = name.getBytes();
		byte[] c = new byte[b.length];
		int pos = 0;
		for(byte bb : b){
			if(bb != '-'){
				c[pos++] = bb;
			}
		}
		// pos below the length means at least one dash was dropped.
		if(pos < b.length){
			return new String(c, 0, pos);
		}else{
			return name;
		}
	}
	
	

	/**
	 * Strips an optional "tcp:" prefix. timeout serves both as the receive timeout in the
	 * environment and as the connect argument. The caller owns the returned handler and must close
	 * it.
	 */
	static OpenFlowV1Handler createHandler(String addr, int timeout, Logging localErrorLog, String position) throws Exception{
		if(addr.startsWith("tcp:")){
			addr = addr.substring(4);
		}
		Socket s = new Socket();
		Envrnmt env = new Envrnmt();
		env.setInt("of.timeout.receive", timeout); //receive timeout

		OpenFlowV1Handler c = new OpenFlowV1Handler(env, localErrorLog, position, true, true);
		c.connect(s, new AddrPort(addr, OfpCommon.OFP_TCP_PORT), timeout);
 
		return c;
	}
   
	
	/**
	 * Examples:
	 *   "sw"
	 *   "show"
	 *   "desc"
	 *   "add-flow in_port=100,dl_src=0a:00:27:00:00:00,actions=mod_dl_src:00:ff:27:00:00:00,output:1"
	 *   "add-flow nw_dst=192.168.1.0/24,actions=mod_nw_dst:192.168.2.1,output:2"
	 *   "add-flow in_port=50,nw_src=192.168.2.1,nw_dst=192.168.3.1,actions=mod_nw_dst:192.168.2.1,output:1"
	 *   "add-flow nw_src=192.168.3.1,icmp,icmp_type=8,actions=mod_nw_src:192.168.127.1,flood"
	 *   "del-flows nw_src=192.168.2.1"
	 *   "del-flows icmp"
	 */
	/**
	 * OpenFlow Protocol dpctll.
	 *	ex:sw= OpenFlowManageInterpreter.dispatch(StrUtil.split("sw tcp:192.168.1.1:6633",' '), null, 1, Logging.consoleError);
	 * 
	 * @param cmd the command to execute
	 * @param indexNo index of the first argument in cmd
	 * @param sender Used by the command to send data
	 * @param log Log to trace exception of command
	 * @return the result of command
	 * @throws Exception a problem occurred executing the command
	 */
	public static String sw(String[] cmd, int indexNo, OpenFlowV1Handler sender, Logging log) throws Exception {
		// Both parts get the same argument index. listports reads that argument as a port number,
		// and listflows reads it as flow text.
		StringBuilder sb = new StringBuilder();
		sb.append(listports(cmd, indexNo, sender, log));
		sb.append("----------------------------------------------------------------\r\n");
		sb.append(listflows(cmd, indexNo, sender, log));
		return sb.toString();
	}
	/**
	 * OpenFlow Protocol dpctll.
	 *	ex: dispatch("list-flows", null, 1, Logging.consoleError)
	 * 
	 * @param cmd the command to execute
	 * @param indexNo index of the first argument in cmd
	 * @param sender Used by the command to send data
 	 * @param log Log to trace exception of command
	 * @return the result of command
	 * @throws Exception a problem occurred executing the command
	 */
	public static String listflows(String[] cmd, int indexNo, OpenFlowV1Handler sender, Logging log) throws Exception {
		OfpStatsRequestPacket req = new OfpStatsRequestPacket();
		req.type = 1; // flow stats
		OfpFlowStatsRequest r = new OfpFlowStatsRequest();
		req.stat = r;
		// 0xff asks for all tables, and out_port 65535 (OFPP_NONE) applies no output-port filter,
		// as in the OpenFlow 1.0 flow stats request.
		r.table_id = (byte)0xff;
		r.out_port = 65535;
		r.match = new OfpMatch();
		
		// Parsing without a flow rejects priority and actions, and only skips table and out_port,
		// which are read just below.
		if(cmd != null && cmd.length > indexNo){
			parseFlowSyntax(cmd[indexNo], r.match, null, false);
			String tmp = StrUtil.getParam(cmd[indexNo], "table", ',');
			if(tmp != null){
				r.table_id = (byte)StrUtil.parseInt(tmp);
			}
			tmp = StrUtil.getParam(cmd[indexNo], "out_port", ',');
			if(tmp != null){
				r.out_port = StrUtil.parseInt(tmp);
			}
		}
			
		OfpStat stat = sender.doStats(req);
		// Any reply other than flow stats, null included, gives this message. dumpflows only
		// checks for null and prints whatever came back.
		if(!(stat instanceof OfpFlowStats)){
			return "No flows in the table";
		}
		
		StringBuilder sb = new StringBuilder();	
		((OfpFlowStats)stat).listFlows(sb);
		return sb.toString();
	}

	/**
	 * OpenFlow Protocol dpctll.
	 *	ex: dispatch("dump-flows", null, 1, Logging.consoleError)
	 * 
	 * @param cmd the command to execute
	 * @param indexNo index of the first argument in cmd
	 * @param sender Used by the command to send data
	 * @param log Log to trace exception of command
	 * @return the result of command
	 * @throws Exception a problem occurred executing the command
	 *   "dump-flows"
	 *   "dump-flows nw_src=192.168.4.1"	
	 */
	public static String dumpflows(String[] cmd, int indexNo, OpenFlowV1Handler sender, Logging log) throws Exception {
		OfpStatsRequestPacket req = new OfpStatsRequestPacket();
		req.type = 1; // flow stats
		OfpFlowStatsRequest r = new OfpFlowStatsRequest();
		req.stat = r;
		r.table_id = (byte)0xff;
		r.out_port = 65535;
		r.match = new OfpMatch();
		
		if(cmd.length > indexNo){
			parseFlowSyntax(cmd[indexNo], r.match, null, false);
			String tmp = StrUtil.getParam(cmd[indexNo], "table", ',');
			if(tmp != null){
				r.table_id = (byte)StrUtil.parseInt(tmp);
			}
			tmp = StrUtil.getParam(cmd[indexNo], "out_port", ',');
			if(tmp != null){
				r.out_port = StrUtil.parseInt(tmp);
			}
		}	
		
		OfpStat stat = sender.doStats(req);
		if(stat == null){
			return "No flows in the table";
		}
		
		StringBuilder sb = new StringBuilder();
		OfpStatParser.dumpStats(sb, stat);
		return sb.toString();
	}
		
	/**
	 * OpenFlow Protocol dpctll.
	 *	ex: dispatch("dump-ports", null, 1, Logging.consoleError)
	 * 
	 * @param cmd the command to execute
	 * @param indexNo index of the first argument in cmd
	 * @param sender Used by the command to send data
 	 * @param log Log to trace exception of command
	 * @return the result of command
	 * @throws Exception a problem occurred executing the command
	 *   "dump-ports"
	 *   "dump-ports 8"	
	 */
	public static String dumpports(String[] cmd, int indexNo, OpenFlowV1Handler sender, Logging log) throws Exception {
		// 65535 (OFPP_NONE) requests statistics for all ports.
		int portNo = 65535;
		if(cmd.length > indexNo){
			portNo = StrUtil.parseInt(cmd[indexNo]);
		}
		
		OfpStat stat = sender.doDumpPorts(portNo);
		if(stat == null){
			return "No ports in the switch";
		}
		StringBuilder sb = new StringBuilder();
		OfpStatParser.dumpStats(sb, stat);
		return sb.toString();
	}
	
	/**
	 * OpenFlow Protocol dpctll.
	 *	ex: dispatch("list-ports", null, 1, Logging.consoleError)
	 * 
	 * @param cmd the command to execute
	 * @param indexNo index of the first argument in cmd
	 * @param sender Used by the command to send data
	 * @param log Log to trace exception of command
	 * @return the result of command
	 * @throws Exception a problem occurred executing the command
	 *   "list-ports"
	 *   "list-ports 8"	
	 */
	public static String listports(String[] cmd, int indexNo, OpenFlowV1Handler sender, Logging log) throws Exception {
		int portNo = 65535;
		if(cmd != null && cmd.length > indexNo){
			portNo = StrUtil.parseInt(cmd[indexNo]);
		}
		
		OfpStat stat = sender.doDumpPorts(portNo);
		if(!(stat instanceof OfpPortStats)){
			return "No ports in the switch";
		}
		
		StringBuilder sb = new StringBuilder();
		OfpFeaturesReplyPacket fea = sender.doFeatures();
		// The features reply supplies the port descriptions. Without it, the ports are listed with
		// null.
		if(fea != null){
			((OfpPortStats)stat).listPorts(sb, fea.ports);
		}else{
			((OfpPortStats)stat).listPorts(sb, null);
		}
		return sb.toString();
	}	
	
	/**
	 * OpenFlow Protocol dpctll.
	 *	ex: dispatch("dump-aggregate", null, 1, Logging.consoleError)
	 * 
	 * @param cmd the command to execute
	 * @param indexNo index of the first argument in cmd
	 * @param sender Used by the command to send data
 	 * @param log Log to trace exception of command
	 * @return the result of command
	 * @throws Exception a problem occurred executing the command
	 *   "dump-aggregate" 	
	 *   "dump-aggregate nw_src=192.168.4.1"	 
	 */
	public static String dumpaggregate(String[] cmd, int indexNo, OpenFlowV1Handler sender, Logging log) throws Exception {
		OfpStatsRequestPacket req = new OfpStatsRequestPacket();
		req.type = 2; // aggregate stats
		OfpAggregateStatsRequest r = new OfpAggregateStatsRequest();
		req.stat = r;
		r.table_id = (byte)0xff;
		r.out_port = 65535;
		r.match = new OfpMatch();
		
		if(cmd != null && cmd.length > indexNo){
			parseFlowSyntax(cmd[indexNo], r.match, null, false);
			String tmp = StrUtil.getParam(cmd[indexNo], "table", ',');
			if(tmp != null){
				r.table_id = (byte)StrUtil.parseInt(tmp);
			}
			tmp = StrUtil.getParam(cmd[indexNo], "out_port", ',');
			if(tmp != null){
				r.out_port = StrUtil.parseInt(tmp);
			}
		}
		
		OfpStat stat = sender.doStats(req);
		if(stat == null){
			return "No aggregate data in the switch";
		}
		
		StringBuilder sb = new StringBuilder();
		OfpStatParser.dumpStats(sb, stat);
		return sb.toString();
	}
	
	/**
	 * OpenFlow Protocol dpctll.
	 *	ex: dispatch("list-tables", null, 1, Logging.consoleError)
	 * 
	 * @param cmd the command to execute
	 * @param indexNo index of the first argument in cmd
	 * @param sender Used by the command to send data
 	 * @param log Log to trace exception of command
	 * @return the result of command
	 * @throws Exception a problem occurred executing the command
	 *   "list-tables"
	 */	
	public static String listtables(String[] cmd, int indexNo, OpenFlowV1Handler sender, Logging log) throws Exception {
		OfpStat stat = sender.doDumpTables();
		if(!(stat instanceof OfpTableStats)){
			return "No tables in the switch";
		}
		
		StringBuilder sb = new StringBuilder();
		((OfpTableStats)stat).listTables(sb);
		return sb.toString();
	}
	
	/**
	 * OpenFlow Protocol dpctll.
	 *	ex: dispatch("dump-tables", null, 1, Logging.consoleError)
	 * 
	 * @param cmd the command to execute
	 * @param indexNo index of the first argument in cmd
	 * @param sender Used by the command to send data
	 * @param log Log to trace exception of command
 	 * @return the result of command
	 * @throws Exception a problem occurred executing the command
	 *   "dump-tables"
	 */		
	public static String dumptables(String[] cmd, int indexNo, OpenFlowV1Handler sender, Logging log) throws Exception {
		OfpStat stat = sender.doDumpTables();
		if(stat == null){
			return "No tables in the switch";
		}
		
		StringBuilder sb = new StringBuilder();
		OfpStatParser.dumpStats(sb, stat);
		return sb.toString();
	}
	
	/**
	 * OpenFlow Protocol dpctll.
	 *	ex: dispatch("desc", null, 1, Logging.consoleError)
	 * 
	 * @param cmd the command to execute
	 * @param indexNo index of the first argument in cmd
	 * @param sender Used by the command to send data
     * @param log Log to trace exception of command
    * @return the result of command
	 * @throws Exception a problem occurred executing the command
	 *   "desc"
	 */			
	public static String desc(String[] cmd, int indexNo, OpenFlowV1Handler sender, Logging log) throws Exception {
		OfpStat stat = sender.doDumpDesc();
		if(stat == null){
			return "No description data in the switch";
		}
		
		StringBuilder sb = new StringBuilder();
		OfpStatParser.dumpStats(sb, stat);
		return sb.toString();
	}
	
	/**
	 * OpenFlow Protocol dpctll.
	 *	ex: dispatch("show", null, 1, Logging.consoleError)
	 * 
	 * @param cmd the command to execute
	 * @param indexNo index of the first argument in cmd
	 * @param sender Used by the command to send data
 	 * @param log Log to trace exception of command
	 * @return the result of command
	 * @throws Exception a problem occurred executing the command
	 *   "show"	
	 */	
	public static String show(String[] cmd, int indexNo, OpenFlowV1Handler sender, Logging log) throws Exception {
		OfpFeaturesReplyPacket fea = sender.doFeatures();
		if(fea == null){
			return "No features data in the switch";
		}
		
		StringBuilder sb = new StringBuilder();
		fea.dump(sb);
		
		OfpGetConfigReplyPacket conf = sender.doGetConfig();
		if(conf != null){
			conf.dump(sb);
		}
		return sb.toString();
	}
	
	/**
	 * OpenFlow Protocol dpctll.
	 *	ex: dispatch("status", null, 1, Logging.consoleError)
	 * 
	 * @param cmd the command to execute
	 * @param indexNo index of the first argument in cmd
	 * @param sender Used by the command to send data
	 * @param log Log to trace exception of command
	 * @return the result of command
	 * @throws Exception a problem occurred executing the command
	 *   "status"	
	 */		
	public static String status(String[] cmd, int indexNo, OpenFlowV1Handler sender, Logging log) throws Exception {
		OfpVendorHeader vendor = sender.doVendor();
		if(vendor == null){
			return "No vendor status in the switch";
		}
		
		StringBuilder sb = new StringBuilder();
		// With an argument, only the vendor data lines starting with it are kept, decoded with the
		// platform default charset. No match, a non-Nx extension or missing data all give an empty
		// string.
		if(cmd.length > indexNo){
			if(vendor.ext instanceof OfpVendorNx){
				if(((OfpVendorNx)vendor.ext).data != null){
					//dump一部分だけ
					InputStreamReader ir = new InputStreamReader(new ByteArrayInputStream(((OfpVendorNx)vendor.ext).data));
					LineNumberReader lr = new LineNumberReader(ir);
					String line;
					while((line = lr.readLine()) != null){
						if(line.startsWith(cmd[indexNo])){
							sb.append(line).append("\r\n");
						}
					}
					lr.close();
					ir.close();
				}
			}
		}else{
			vendor.dump(sb);
		} 
		return sb.toString();
	}	
	
	/**
	 * OpenFlow Protocol dpctll.
	 *	ex: dispatch("show-proto-stat", null, 1, Logging.consoleError)
	 * 
	 * @param cmd the command to execute
	 * @param indexNo index of the first argument in cmd
	 * @param sender Used by the command to send data
	 * @param log Log to trace exception of command
	 * @return the result of command
	 * @throws Exception a problem occurred executing the command
	 *   "show-proto-stat"	
	 */		
	public static String showprotostat(String[] cmd, int indexNo, OpenFlowV1Handler sender, Logging log) throws Exception {
		OfpVendorHeader vendor = sender.doVendor(11329096L);
		if(vendor == null){
			return "No vendor status in the switch";
		}
		
		StringBuilder sb = new StringBuilder();
		vendor.dump(sb);
		return sb.toString();
	}	
		
	/**
	 * Send flow setting message to device.
	 *   ex: sw="dispatch("add-flow in_port=100,dl_src=0a:00:27:00:00:00,actions=mod_dl_src:00:ff:27:00:00:00,output:1", null, 1, Logging.consoleError);
	 * 
	 * @param cmd the command to execute
	 * @param indexNo index of the first argument in cmd
	 * @param sender Used by the command to send data
	 * @param log Log to trace exception of command
	 * @return the result of command
	 * @throws Exception a problem occurred executing the command
	 */
	public static String addflow(String[] cmd, int indexNo, OpenFlowV1Handler sender, Logging log) throws Exception {
		if(cmd.length <= indexNo){
			return "'add-flow' command requires at least 2 arguments";
		}
		OfpFlowModPacket req = new OfpFlowModPacket();
		req.command = 0; // add
		// The default is set before parsing, so an "idle_timeout=" in the text overrides it.
		req.idle_timeout = 600;
		req.match = new OfpMatch();
		parseFlowSyntax(cmd[indexNo], req.match, req, true);
		sender.send(req);
		return "OK";  //異常があれば、例外発生
	}	

	/**
	 * Send flow setting message to device.
	 *   ex: sw="dispatch("mod-flows nw_dst=192.168.3.2,actions=mod_dl_src:00:ff:27:00:00:00,output:1", null, 1, Logging.consoleError);
	 * 
	 * @param cmd the command to execute
	 * @param indexNo index of the first argument in cmd
	 * @param sender Used by the command to send data
 	 * @param log Log to trace exception of command
	 * @return the result of command
	 * @throws Exception a problem occurred executing the command
	 */
	public static String modflows(String[] cmd, int indexNo, OpenFlowV1Handler sender, Logging log) throws Exception {
		if(cmd.length <= indexNo){
			return "'mod-flows' command requires at least 2 arguments";
		}
		OfpFlowModPacket req = new OfpFlowModPacket();
		// "--strict" must be the word right after the flow text. The length check keeps
		// cmd[indexNo+1] in range.
		if(cmd.length >= indexNo + 2 && cmd[indexNo+1].equals("--strict")){
			req.command = 2; // modify strict
		}else{
			req.command = 1; // modify
		}
		req.idle_timeout = 600;
		req.match = new OfpMatch();
		parseFlowSyntax(cmd[indexNo], req.match, req, true);
		sender.send(req);
		return "OK";  //異常があれば、例外発生
	}

	/**
	 * Send flow delete message to device.
	 *   ex: sw="dispatch("del-flows nw_dst=192.168.3.2", null, 1, Logging.consoleError);
	 *       sw="dispatch("del-flows priority=1000,in_port=1,dl_vlan=100,dl_src=0a:00:27:00:00:00,dl_dst=0c:00:00:00:00:00,dl_type=1024,nw_src=192.168.0.1,nw_dst=192.168.3.1,nw_proto=25,nw_tos=100,tp_src=10,tp_dst=20", null, 1, Logging.consoleError);
	 *       sw="dispatch("del-flows priority=max", null, 1, Logging.consoleError);
	 * 
	 * @param cmd the command to execute
	 * @param indexNo index of the first argument in cmd
	 * @param sender Used by the command to send data
   	 * @param log Log to trace exception of command
	 * @return the result of command
	 * @throws Exception a problem occurred executing the command
	 */
	public static String delflows(String[] cmd, int indexNo, OpenFlowV1Handler sender, Logging log) throws Exception {
		OfpFlowModPacket req = new OfpFlowModPacket();
		req.command = 3; // delete
		// 65535 (OFPP_NONE) means no output-port restriction unless "out_port=" overrides it.
		req.out_port = 65535;
		req.match = new OfpMatch();
		// With no argument, the match stays as created, and the delete covers whatever that match
		// selects.
		if(cmd.length > indexNo){
			parseFlowSyntax(cmd[indexNo], req.match, req, false);
			if(cmd.length >= indexNo + 2 && cmd[indexNo+1].equals("--strict")){
				req.command = 4; // delete strict
			}
		}
		sender.send(req); 
		return "OK";  //異常があれば、例外発生
	}

	/**
	 * parse flow syntax text, When there is anything syntactically wrong it is thrown.
	 * 
	 * @param txt the command to execute
	 * @param match parsing result set
	 * @param flow parsing result set
	 * @param forceExact need the exact match
	 * @throws Exception a problem occurred 
	 */
	public static void parseFlowSyntax(String txt, OfpMatch match, OfpFlowModPacket flow, boolean forceExact) throws Exception{
		int pos = 0;
		while(pos < txt.length()){
			if(txt.startsWith("in_port=", pos)){
				String val = parseFlowSyntaxGetValue(txt, pos + 8);
				// This skips the key, the value and the trailing comma, so "in_port=100,..."
				// advances 8+3+1=12. On the last field, pos ends one past the length, which ends
				// the loop. Values cannot contain commas.
				pos += val.length() + 9;
				match.in_port = Integer.parseInt(val);
				// The field's wildcard bit is cleared, so the field is matched exactly. A field
				// given twice stays matched and keeps the last value.
				match.wildcards &= ~0x1L;
				continue;
			}else if(txt.startsWith("dl_vlan=", pos)){
				String val = parseFlowSyntaxGetValue(txt, pos + 8);
				pos += val.length() + 9;
				match.dl_vlan= StrUtil.parseInt(val);
				match.wildcards &= ~0x2L;
				continue;
			}else if(txt.startsWith("dl_src=", pos)){
				String val = parseFlowSyntaxGetValue(txt, pos + 7);
				pos += val.length() + 8;
				byte[] dl = StrUtil.String2bytes(val);
				if(dl.length!=6){
					throw new OpenFlowException("Invalid MAC address: " + val);
				}
				match.dl_src = dl;
				match.wildcards &= ~0x4L;
				continue;
			}else if(txt.startsWith("dl_dst=", pos)){
				String val= parseFlowSyntaxGetValue(txt, pos + 7);
				pos += val.length() + 8;
				byte[] dl = StrUtil.String2bytes(val);
				if(dl.length!=6){
					throw new OpenFlowException("Invalid MAC address: " + val);
				}
				match.dl_dst = dl;
				match.wildcards &= ~0x8L;
				continue;
			}else if(txt.startsWith("dl_type=", pos)){
				String val = parseFlowSyntaxGetValue(txt, pos + 8);
				pos += val.length() + 9;
				match.dl_type = StrUtil.parseInt(val);
				match.wildcards &= ~0x10L;
				continue;
			}else if(txt.startsWith("nw_src=", pos)){
				String val = parseFlowSyntaxGetValue(txt, pos + 7);
				pos += val.length() + 8;
				if(val.indexOf('/')>0){
					String addr = val.substring(0, val.indexOf('/'));
					match.nw_src = InetAddress.getByName(addr).getAddress();
					String ddr = val.substring(val.indexOf('/')+1);
					int dst = Integer.parseInt(ddr);
					// Only prefixes 1 to 32 are accepted. For /24 the field is set to 32-24 = 8, so
					// the low 8 address bits are wildcarded. /32 gives 0, an exact
					// match.
					if(dst < 1 || dst >32){
						throw new OpenFlowException("Invalid Netmask: " + dst);
					}
					// the 6-bit field is set to 32 - prefix
					match.wildcards = (match.wildcards & ~0x3f00L) | ((long)(32 - dst) << 8);
				}else{
					match.nw_src = InetAddress.getByName(val).getAddress();
					// Without a prefix, the whole 6-bit field at bits 8-13 is cleared, giving an
					// exact match. InetAddress.getByName also resolves host names by lookup.
					match.wildcards &= ~0x3f00L;
				}
				continue;
			}else if(txt.startsWith("nw_dst=", pos)){
				String val = parseFlowSyntaxGetValue(txt, pos + 7);
				pos += val.length() + 8;
				if(val.indexOf('/')>0){
					String addr = val.substring(0, val.indexOf('/'));
					match.nw_dst = InetAddress.getByName(addr).getAddress();
					String ddr = val.substring(val.indexOf('/')+1);
					int dst = Integer.parseInt(ddr);
					if(dst < 1 || dst >32){
						throw new OpenFlowException("Invalid Netmask: " + dst);
					}
					// the 6-bit field is set to 32 - prefix
					match.wildcards = (match.wildcards & ~0xfc000L) | ((long)(32 - dst) << 14);
				}else{
					match.nw_dst = InetAddress.getByName(val).getAddress();
					// As for nw_src, but the 6-bit field sits at bits 14-19.
					match.wildcards &= ~0xfc000L;
				}
				continue;
			}else if(txt.startsWith("nw_proto=", pos)){
				String val = parseFlowSyntaxGetValue(txt, pos + 9);
				pos += val.length() + 10;
				match.nw_proto = (byte)StrUtil.parseInt(val);
				match.wildcards &= ~0x20L;
				continue;
			}else if(txt.startsWith("nw_tos=", pos)){
				String val = parseFlowSyntaxGetValue(txt, pos + 7);
				pos += val.length() + 8;
				match.nw_tos = (byte)StrUtil.parseInt(val);
				match.wildcards &= ~0x200000L;
				continue;
			}else if(txt.startsWith("tp_src=", pos)){
				String val = parseFlowSyntaxGetValue(txt, pos + 7);
				pos += val.length() + 8;
				match.tp_src = Integer.parseInt(val);
				match.wildcards &= ~0x40L;
				continue;
			}else if(txt.startsWith("tp_dst=", pos)){
				String val = parseFlowSyntaxGetValue(txt, pos + 7);
				pos += val.length() + 8;
				match.tp_dst = Integer.parseInt(val);
				match.wildcards &= ~0x80L;
				continue;
			}else if(txt.startsWith("icmp_type=", pos)){
				String val = parseFlowSyntaxGetValue(txt, pos + 10);
				pos += val.length() + 11;
				match.tp_src = Integer.parseInt(val);
				match.wildcards &= ~0x40L;
				continue;
			}else if(txt.startsWith("icmp_code=", pos)){
				String val = parseFlowSyntaxGetValue(txt, pos + 10);
				pos += val.length() + 11;
				match.tp_dst = Integer.parseInt(val);
				match.wildcards &= ~0x80L;
				continue;
			}else if(parseVariableNoValue("ip", txt, pos)){
				// Skip the name plus one character for the comma.
				pos += 3;
				match.dl_type = Ethernet2Frame.PROTOCOL_IPV4;
				match.wildcards &= ~0x10L;
				continue;
			}else if(parseVariableNoValue("ipv4", txt, pos)){
				pos += 5;
				match.dl_type = Ethernet2Frame.PROTOCOL_IPV4;
				match.wildcards &= ~0x10L;
				continue;
			}else if(parseVariableNoValue("ipv6", txt, pos)){
				pos += 5;
				match.dl_type = Ethernet2Frame.PROTOCOL_IPV6;
				match.wildcards &= ~0x10L;
				continue;
			}else if(parseVariableNoValue("icmp", txt, pos)){
				pos += 5;
				match.dl_type = Ethernet2Frame.PROTOCOL_IPV4;
				match.nw_proto = IPv4Header.PROTOCOL_ICMP;
				// This clears both the dl_type and nw_proto bits. Combined with "ip" or
				// "dl_type=", the dl_type bit stays cleared.
				match.wildcards &= ~0x30L;
				continue;
			}else if(parseVariableNoValue("tcp", txt, pos)){
				pos += 4;
				match.dl_type = Ethernet2Frame.PROTOCOL_IPV4;
				match.nw_proto = IPv4Header.PROTOCOL_TCP;
				match.wildcards &= ~0x30L;
				continue;
			}else if(parseVariableNoValue("udp", txt, pos)){
				pos += 4;
				match.dl_type = Ethernet2Frame.PROTOCOL_IPV4;
				match.nw_proto = IPv4Header.PROTOCOL_UDP;
				match.wildcards &= ~0x30L;
				continue;
			}else if(parseVariableNoValue("arp", txt, pos)){
				pos += 4;
				match.dl_type = Ethernet2Frame.PROTOCOL_ARP;
				match.wildcards &= ~0x10L;
				continue;
			}else if(flow != null && txt.startsWith("priority=", pos)){
				String val = parseFlowSyntaxGetValue(txt, pos + 9);
				pos += val.length() + 10;
				if(val.equalsIgnoreCase("max")){
					flow.priority = OpenFlowHandler.PRIORITY_HIGHEST;
				}else if(val.equalsIgnoreCase("mid")){
					flow.priority = OpenFlowHandler.PRIORITY_MIDDLE;
				}else if(val.equalsIgnoreCase("min")){
					flow.priority = 0;
				}else{
					flow.priority = Integer.parseInt(val);
				}
				continue;
			}else if(flow != null && forceExact && txt.startsWith("idle_timeout=", pos)){
				String val = parseFlowSyntaxGetValue(txt, pos  + 13);
				pos += val.length() + 14;
				flow.idle_timeout = Integer.parseInt(val);
				continue;
			}else if(flow != null && forceExact && txt.startsWith("hard_timeout=", pos)){
				String val = parseFlowSyntaxGetValue(txt, pos + 13);
				pos += val.length() + 14;
				flow.hard_timeout = Integer.parseInt(val);
				continue;				
			}else if(forceExact == false && txt.startsWith("out_port=", pos)){
				//削除のみでのメッセージ内項目
				String val = parseFlowSyntaxGetValue(txt, pos + 9);
				pos += val.length() + 10;
				if(flow != null){
					flow.out_port = StrUtil.parseInt(val);
				}
				continue;
			}else if(txt.startsWith("table=", pos)){
				String val = parseFlowSyntaxGetValue(txt, pos + 6);
				pos += val.length() + 7;
				if(flow != null && StrUtil.parseInt(val) == 0xfe){
					// table 0xfe sets flag 0x4
					flow.flags |= 4;
				}
				continue;
			}else if(flow != null && txt.startsWith("buffer_id=", pos)){
				String val = parseFlowSyntaxGetValue(txt, pos + 10);
				pos += val.length() + 11;
				flow.buffer_id = Long.parseLong(val);
				continue;
			}else if(flow != null && forceExact && txt.startsWith("actions=", pos)){
				pos += 8;
				// Everything after "actions=" is read as actions until the end of the text. A
				// match field placed after it fails as an unknown action.
				while(pos < txt.length()){
					if(txt.startsWith("output:", pos)){
						String val = parseFlowSyntaxGetValue(txt, pos + 7);
						pos += val.length() + 8;
						OfpActionOutput ao = new OfpActionOutput();
						ao.port = Integer.parseInt(val);
						flow.addAction(ao);
						continue;
					}else if(txt.startsWith("enqueue:", pos)){
						String val = parseFlowSyntaxGetValue(txt, pos + 8);
						pos += val.length() + 9;
						// The value must be "port:queue" with a non-empty port, for example
						// "enqueue:1:2" gives port 1, queue 2.
						int x = val.indexOf(':');
						if(x > 0){
							OfpActionEnqueue ae = new OfpActionEnqueue();
							ae.port = Integer.parseInt(val.substring(0, x));
							ae.queue_id = Long.parseLong(val.substring(x+1));
							flow.addAction(ae);
							continue;
						}
						throw new OpenFlowException("Invalid ENQUEUE syntax: " + val);
					}else if(parseVariableNoValue("normal", txt, pos)){
						pos += 7;
						OfpActionOutput ao = new OfpActionOutput();
						// These are the reserved OpenFlow 1.0 output ports: 65530 NORMAL, 65531
						// FLOOD, 65532 ALL, 65533 CONTROLLER, 65534 LOCAL and 65528 IN_PORT.
						ao.port = 65530;
						flow.addAction(ao);
						continue;
					}else if(parseVariableNoValue("flood", txt, pos)){
						pos += 6;
						OfpActionOutput ao = new OfpActionOutput();
						ao.port = 65531;
						flow.addAction(ao);
						continue;
					}else if(parseVariableNoValue("all", txt, pos)){
						pos += 4;
						OfpActionOutput ao = new OfpActionOutput();
						ao.port = 65532;
						flow.addAction(ao);
						continue;
					}else if(txt.startsWith("controller:", pos)){
						// With a length, max_len is set from it. The bare "controller" form below
						// leaves max_len as constructed.
						String val = parseFlowSyntaxGetValue(txt, pos + 11);
						pos += val.length() + 12;
						OfpActionOutput ao = new OfpActionOutput();
						ao.port = 65533;
						ao.max_len = Integer.parseInt(val);
						flow.addAction(ao);
						continue;
					}else if(parseVariableNoValue("controller", txt, pos)){
						pos += 11;
						OfpActionOutput ao = new OfpActionOutput();
						ao.port = 65533;
						flow.addAction(ao);
						continue;
					}else if(parseVariableNoValue("local", txt, pos)){
						pos += 6;
						OfpActionOutput ao = new OfpActionOutput();
						ao.port = 65534;
						flow.addAction(ao);
						continue;
					}else if(parseVariableNoValue("in_port", txt, pos)){
						// The bare "in_port" action, with no "=", sends the packet back out of the
						// port it came in on.
						pos += 8;
						OfpActionOutput ao = new OfpActionOutput();
						ao.port = 65528;
						flow.addAction(ao);
						continue;
					}else if(txt.startsWith("mod_vlan_vid:", pos)){
						String val = parseFlowSyntaxGetValue(txt, pos + 13);
						pos += val.length() + 14;
						OfpActionVlanVid vi = new OfpActionVlanVid();
						vi.vlan_vid = Integer.parseInt(val);
						flow.addAction(vi);
						continue;
					}else if(txt.startsWith("mod_vlan_pcp:", pos)){
						String val = parseFlowSyntaxGetValue(txt, pos + 13);
						pos += val.length() + 14;
						OfpActionVlanPcp vp = new OfpActionVlanPcp();
						vp.vlan_pcp = (byte)Integer.parseInt(val);
						flow.addAction(vp);
						continue;						
					}else if(txt.startsWith("mod_dl_dst:", pos)){
						String val = parseFlowSyntaxGetValue(txt, pos + 11);
						pos += val.length() + 12;
						byte[] dl = StrUtil.String2bytes(val);
						if(dl.length!=6){
							throw new OpenFlowException("Invalid MAC address: " + val);
						}
						OfpActionDlDst dd = new OfpActionDlDst();
						dd.dl_addr = dl;
						flow.addAction(dd);
						continue;
					}else if(txt.startsWith("mod_dl_src:", pos)){
						String val = parseFlowSyntaxGetValue(txt, pos + 11);
						pos += val.length() + 12;
						byte[] dl = StrUtil.String2bytes(val);
						if(dl.length!=6){
							throw new OpenFlowException("Invalid MAC address: " + val);
						}
						OfpActionDlSrc ds = new OfpActionDlSrc();
						ds.dl_addr = dl;
						flow.addAction(ds);
						continue;
					}else if(txt.startsWith("mod_nw_tos:", pos)){
						String val = parseFlowSyntaxGetValue(txt, pos + 11);
						pos += val.length() + 12;
						OfpActionNwTos ne = new OfpActionNwTos();
						ne.nw_tos = (byte)StrUtil.parseInt(val);
						flow.addAction(ne);
						continue;
					}else if(parseVariableNoValue("strip_vlan", txt, pos)){
						pos += 11;
						flow.addAction(new OfpActionStripVlan());
						continue;
					}else if(txt.startsWith("mod_nw_dst:", pos)){
						String val = parseFlowSyntaxGetValue(txt, pos + 11);
						pos += val.length() + 12;
						OfpActionNwDst nd = new OfpActionNwDst();
						nd.nw_addr = InetAddress.getByName(val).getAddress();
						flow.addAction(nd);
						continue;
					}else if(txt.startsWith("mod_nw_src:", pos)){
						String val = parseFlowSyntaxGetValue(txt, pos + 11);
						pos += val.length() + 12;
						OfpActionNwSrc ns = new OfpActionNwSrc();
						ns.nw_addr = InetAddress.getByName(val).getAddress();
						flow.addAction(ns);
						continue;
					}else if(txt.startsWith("mod_tp_dst:", pos)){
						String val = parseFlowSyntaxGetValue(txt, pos + 11);
						pos += val.length() + 12;
						OfpActionTpDst td = new OfpActionTpDst();
						td.tp_port = Integer.parseInt(val);
						flow.addAction(td);
						continue;
					}else if(txt.startsWith("mod_tp_src:", pos)){
						String val = parseFlowSyntaxGetValue(txt, pos + 11);
						pos += val.length() + 12;
						OfpActionTpSrc ts = new OfpActionTpSrc();
						ts.tp_port = Integer.parseInt(val);
						flow.addAction(ts);
						continue;
					}else{
						throw new OpenFlowException("Unknown Action: " + txt.substring(pos));
					}
				}
			}else{
				throw new OpenFlowException("Unknown Flow Syntax: " + txt.substring(pos));
			}
		}
	}
	
	
	private static String parseFlowSyntaxGetValue(String txt, int pos){
		int nextPos = txt.indexOf(',', pos);
		// indexOf returns -1 when no comma follows, and then the rest of the text is the value.
		if(nextPos > 0){
			return txt.substring(pos, nextPos);
		}else{
			return txt.substring(pos);
		}
	}
	/**
	 * Returns true only when name starts at pos and is followed by the end of the text or a comma.
	 */
	private static boolean parseVariableNoValue(String name, String txt, int pos){
		if(txt.startsWith(name, pos)){
			pos += name.length();
			if(pos == txt.length()){
				return true;
			}else{
				if(txt.charAt(pos) == ','){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Execute the echo request
	 * 
	 * @param cmd the command to execute
	 * @param indexNo index of the first argument in cmd
	 * @param sender Used by the command to send data
 	 * @param log Log to trace exception of command
	 * @return the result of command
	 * @throws Exception a problem occurred executing the command
	 */
	// "ping" or "ping 16"
	public static String ping(String[] cmd, int indexNo, OpenFlowV1Handler sender, Logging log) throws Exception {
		int len = 64;
		if(cmd.length > indexNo){
			len = Integer.parseInt(cmd[indexNo]);
		}
		// A negative length throws NegativeArraySizeException, which dispatch rethrows wrapped.
		byte[] data = new byte[len];
		
		StringBuilder sb = new StringBuilder();
		String addr = sender.getSwitchAddrPort().toString();
		// Sends ten echoes, each with a fresh random payload of the same length, and writes one
		// line per reply with the measured time.
		for(int i = 0; i < 10; i++){
			MathUtil.getRandomObject().nextBytes(data);
			long millisec = sender.doEcho(data);
			sb.append(len).append(" bytes from ").append(addr).append(" time=").append(millisec).append(" ms\r\n");
		}
		return sb.toString();
	}	

	/**
	 * Execute the echo request
	 * 
	 * @param cmd the command to execute
	 * @param indexNo index of the first argument in cmd
	 * @param sender Used by the command to send data
	 * @param log Log to trace exception of command
	 * @return the result of command
	 * @throws Exception a problem occurred executing the command
	 */
	// "probe"
	public static String probe(String[] cmd, int indexNo, OpenFlowV1Handler sender, Logging log) throws Exception {
		sender.doEcho();
		return "OK";
	}	

	/**
	 * Execute the barrier request
	 * 
	 * @param cmd the command to execute
	 * @param indexNo index of the first argument in cmd
	 * @param sender Used by the command to send data
	 * @param log Log to trace exception of command
	 * @return the result of command
	 * @throws Exception a problem occurred executing the command
	 */
	// "barrier"
	public static String barrier(String[] cmd, int indexNo, OpenFlowV1Handler sender, Logging log) throws Exception {
		sender.doBarrier();
		return "OK";
	}		

	/**
	 * Execute the mod_port message
	 * 
	 * @param cmd the command to execute
	 * @param indexNo index of the first argument in cmd
	 * @param sender Used by the command to send data
   	 * @param log Log to trace exception of command
	 * @return the result of command
	 * @throws Exception a problem occurred executing the command
	 */
	// "mod-port eth0 up"
	public static String modport(String[] cmd, int indexNo, OpenFlowV1Handler sender, Logging log) throws Exception {
		// Needs the port name and the action word after it.
		if(cmd.length < indexNo + 2){
			return "'mod-port' command requires at least 3 arguments";
		}
		OfpFeaturesReplyPacket fea = sender.doFeatures();
		if(fea != null && fea.ports != null){
			for(OfpPhyPort port : fea.ports){
				// Ports are found by name in the features reply, and the first port with a
				// matching name is modified.
				String name = StrUtil.parseStringTillNull(port.name);
				if(cmd[indexNo].equals(name)){
					OfpPortModPacket pkt = new OfpPortModPacket();
					pkt.port_no = port.port_no;
					pkt.hw_addr = new byte[6];
					// hw_addr is copied from the features reply, so the request carries the port's
					// own address.
					System.arraycopy(port.hw_addr, 0, pkt.hw_addr, 0, 6);
					if(cmd[indexNo+1].equals("up")){
						pkt.mask = new byte[4];
						// Byte 3 is the low byte of the 32-bit config and mask words. Bit 0 is
						// port down and bit 4 is no-flood in OpenFlow 1.0. "up" and "flood" set
						// only the mask, naming the bit to change without setting any config
						// bytes.
						pkt.mask[3] = 1;
					}else if(cmd[indexNo+1].equals("down")){
						pkt.config = new byte[4];
						pkt.config[3] = 1;
						pkt.mask = new byte[4];
						pkt.mask[3] = 1;
					}else if(cmd[indexNo+1].equals("flood")){
						pkt.mask = new byte[4];
						pkt.mask[3] = 1<<4;
					}else if(cmd[indexNo+1].equals("noflood")){
						pkt.config = new byte[4];
						pkt.config[3] = 1<<4;
						pkt.mask = new byte[4];
						pkt.mask[3] = 1<<4;
					}else{
						return "unknown mod-port command '" + cmd[indexNo+1] + "'";
					}
					sender.send(pkt);
					return "OK";
				}
			}		
		}
		return "couldn't find port '" + cmd[indexNo] + "'";
	}	
	
	
}
