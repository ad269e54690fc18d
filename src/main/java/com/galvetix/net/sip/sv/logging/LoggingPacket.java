package com.galvetix.net.sip.sv.logging;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;
import com.galvetix.net.AddrPort;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.SIPprotocol;
import com.galvetix.net.sip.ua.management.ManagementClient;
import com.galvetix.net.sip.util.Util;
import com.galvetix.str.StrEscape;
import com.galvetix.str.StrUtil;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * This class calls the management plugin "packetlog" to report packet dump.
 * Packet type: 0 sending, 1 receiving, 3 exchanging.
 * Packet sign: 0 request, 1 response.
 */
public
class LoggingPacket extends Logging
{
    private static final String DEFAULT_FNAME_TABLE = "etc/packetlog.tbl";

    private SIPaddrPort	     apLogClient = null;
    private ArrayList	     tblPattern  = null;
    private long	     timeError   = 0;
    private long	     lenWaitError= 600000L; //10min

    /**
     *
     * @param	fname_param	name of the parameter file
     * @param	section		section name in parameter file
     * @param	lifelen		a bit length of log file
     * @param	env		Enrrnmt, environment
     * @exception Exception in case of error
     *         
     */
    @Override
    public
    void init(String fname_param, String section, byte lifelen, Envrnmt env) throws Exception
    {
	super.init(fname_param, section, lifelen, env);

	setClient(env.getStr("packetlog.client"));
	setWaitAfterError(env.getLong("packetlog.wait.error", lenWaitError));

	String fname	= env.getFilePath("path.work", "packetlog.pattern.file", DEFAULT_FNAME_TABLE);
	if(fname == null || fname.length() == 0)
	    fname	= DEFAULT_FNAME_TABLE;

	loadPattern(fname);
    }

    public
    void setClient(String apStr) throws Exception
    {
	if(apStr == null || apStr.length() == 0)
	    return;
	apLogClient = new SIPaddrPort(apStr);
    }

    public
    void setWaitAfterError(long len)
    {
	lenWaitError = len;
    }

    /**
     * Each line holds one or more conditions joined by "&&".
     * A condition is KEY op VALUE, op being one of ==, !=, >=, <=, = (regex), >, <.
     *   KEY:  system key like "$code", or header key like "From"
     *   VALUE: value to compare with.
     * string example: $code=200 From=^.*111.*$
     * If KEY cannot convert to number for a numeric op, then the condition returns false.
     * Text after '#' is a comment.
     * @param	fname	file name of the pattern file
     */
    public
    void loadPattern(String fname)
    {
	if(tblPattern == null)
	    tblPattern	= new ArrayList();

	synchronized(tblPattern)
	{
	    try{
		File fr		= new File(fname);
		FileReader fir	= new FileReader(fr);
		LineNumberReader reader	= new LineNumberReader(fir);
		for(String line;(line=reader.readLine())!=null;)
		{
		    int idx;
		    if((idx=StrEscape.seek(line, '#')) >= 0)
			line	= line.substring(0, idx);
		    if((line = line.trim()).length() > 0)
			tblPattern.add(line);
		}
		reader.close();
		fir.close();
	    }
	    catch(Exception e){
		;//no table file
	    }
	    if(tblPattern.size() == 0)
		tblPattern = null;
	}
    }

    private
    boolean isMatched(int type, SIPpacket pk)
    {
	if(tblPattern != null)
	{
	    final int	len = tblPattern.size();
	    for(int i=0;i<len;i++)
		if(isMatchedLine(type, pk, (String)tblPattern.get(i)))
		    return true;
	}
	return false;
    }

    private
    boolean isMatchedLine(int type, SIPpacket pk, String line)
    {
	String array[]	= StrUtil.split(line, "&&");
	for(int i=0;i<array.length;i++)
	{
	    String tmp	= array[i].trim();
	    if(tmp.charAt(0)=='('
	    &&tmp.charAt(tmp.length()-1)==')')
		tmp		= tmp.substring(1, tmp.length()-1);
	    if(!isMatchedPattern(type, pk, tmp))
		return false;
	}
	return true;
    }

    private
    boolean isMatchedPattern(int type, SIPpacket pk, String line)
    {
	int idx;
	if((idx=line.indexOf("==")) > 0)
	{
	    String key	= getKeyValue(type, pk, line.substring(0,idx).trim());
	    if(key!=null)
		return key.equals(line.substring(idx+2).trim());
	}
	else
	if((idx=line.indexOf("!=")) > 0)
	{
	    String key	= getKeyValue(type, pk, line.substring(0,idx).trim());
	    if(key!=null)
		return !key.equals(line.substring(idx+2).trim());
	    else
		return true;
	}
	else
	if((idx=line.indexOf(">=")) > 0)
	{
	    try{
		int num	= getKeyNum(type, pk, line.substring(0,idx).trim());
		return num >= Integer.parseInt(line.substring(idx+2).trim());
	    }
	    catch(Exception e){;}
	}
	else
	if((idx=line.indexOf("<=")) > 0)
	{
	    try{
		int num	= getKeyNum(type, pk, line.substring(0,idx).trim());
		return num <= Integer.parseInt(line.substring(idx+2).trim());
	    }
	    catch(Exception e){;}
	}
	else
	if((idx=line.indexOf('=')) > 0)
	{
	    String key	= getKeyValue(type, pk, line.substring(0,idx).trim());
	    if(key!=null)
		return Pattern.compile(line.substring(idx+1).trim()).matcher(key).find();
	}
	else
	if((idx=line.indexOf('>')) > 0)
	{
	    try{
		int num	= getKeyNum(type, pk, line.substring(0,idx).trim());
		return num > Integer.parseInt(line.substring(idx+1).trim());
	    }
	    catch(Exception e){;}
	}
	else
	if((idx=line.indexOf('<')) > 0)
	{
	    try{
		int num	= getKeyNum(type, pk, line.substring(0,idx).trim());
		return num < Integer.parseInt(line.substring(idx+1).trim());
	    }
	    catch(Exception e){;}
	}
	return false;
    }

    private
    int getKeyNum(int type, SIPpacket pk, String key) throws Exception
    {
	key = key.toLowerCase();
	if(key.equals("$code"))
	{ 
	    if(pk.sign==SIPpacket.SIGN_RESPONSE)
		return pk.responsecode;
	    else
		throw new Exception();
	}
	else
	if(key.equals("$port"))
	{
	    if(type != 0 && pk.apRemote != null)
		return pk.apRemote.port;
	    else
		throw new Exception();
	}
	return Integer.parseInt(getKeyValue(type, pk, key));
    }

    private      
    String getKeyValue(int type, SIPpacket pk, String key)
    {
	String result = null;
	key=key.toLowerCase();
	if(key.charAt(0) == '$')
	{
	    if(key.equals("$response"))
	    {
		if(pk.sign==SIPpacket.SIGN_RESPONSE)
		    result = pk.requestmethod;
	    }
	    else
	    if(key.equals("$code"))
	    {
		if(pk.sign==SIPpacket.SIGN_RESPONSE)
		    result = Integer.toString(pk.responsecode);
	    }
	    else
	    if(key.equals("$request"))
	    {
		if(pk.sign==SIPpacket.SIGN_REQUEST)
		    result = pk.request;
	    }
	    else
	    if(key.equals("$addr"))
	    {
		if(type != 0 && pk.apRemote!=null)
		    result = pk.apRemote.szAddr;  
	    }
	    else
	    if(key.equals("$port"))
	    {
		if(type != 0 && pk.apRemote!=null)
		    result = Integer.toString(pk.apRemote.port);
	    }
	    else
	    if(key.equals("$issending"))
		return (type == 0 ? "true":"false");
	    else
	    if(key.equals("$isreceiving"))
		return (type == 1 ? "true":"false");
	    else
	    if(key.equals("$isexchanging"))
		return (type == 3 ? "true":"false");
	    else
	    if(key.equals("$localhost"))
		result = ((type == 0
			 || pk.apRemote == null
			 || Util.isLocalHost(pk.apRemote.getInetAddr())) ? "true":"false");
	}
	else
	    result = pk.header.get(key);
	    
	return result;
    }

    /**
     * create report of a packet.
     */
    public
    String composeReport(int type, SIPpacket pk, AddrPort apTarget)
    {
	StringBuilder sb = new StringBuilder();
	sb.append("time=");
	sb.append(System.currentTimeMillis());
	if(apTarget!=null)
	{
	    sb.append("\ntarget=");
	    sb.append(apTarget.toString());
	}
	sb.append("\nremote=");
	if(type == 0)
	    sb.append("server");  // sent to remote
	else
	    sb.append(String.valueOf(pk.apRemote));
	if(pk.sign==SIPpacket.SIGN_RESPONSE)
	{
	    sb.append("\nmethod=");
	    sb.append(pk.requestmethod);
	    sb.append("\ncode=");
	    sb.append(pk.responsecode);
	}
	else
	{
	    sb.append("\nrequest=");
	    sb.append(pk.request);
	}
	sb.append("\nFromURI=");
	sb.append(SIPprotocol.getUri(pk.header.get("From", "from")));
	sb.append('\n');
	return sb.toString();
    }

    /**
     * This method pipes a packet dump to the management port 
     * by generating the plugin call (apLogClient has the target addr port ).
     * @param type 0 send, 1 receive, 3 exchange
     * @param pk SIP Packet
     * @param apTarget the target addr port
     */
    @Override
    public
    void packetDump(int type, Object pk, AddrPort apTarget)
    {
	if(pk==null || apLogClient == null)
	    return;

	if(timeError!=0 && timeError + lenWaitError >= System.currentTimeMillis())
	    return;  // wait for a while

	SIPpacket pkSip = (SIPpacket)pk;
	if(isMatched(type, pkSip))
	{
	    String info	= composeReport(type, pkSip, apTarget);
	    try{
		ManagementClient.invokeManagementPacket(apLogClient, "packetlog", null, info, true);
		timeError = 0;
	    }
	    catch(Exception e){
		timeError = System.currentTimeMillis();
	    }
	}
    }
}
