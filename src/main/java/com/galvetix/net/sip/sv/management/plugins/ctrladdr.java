/*
 * Management plugin, active only when SvInfo.edition is 5, that shows or changes host network
 * addresses by running operating-system commands. With "show" it returns the captured output of
 * ipconfig /all or ifconfig; with four or more arguments it passes verb, address, mask and device
 * to netsh on Windows or ifconfig elsewhere. The change path answers "OK" once the commands have
 * been started, since their failures are swallowed.
 */
package com.galvetix.net.sip.sv.management.plugins;

import com.galvetix.net.sip.management.ManagementThread;
import com.galvetix.net.sip.sv.SvInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This is a application of socket management plugin class for SIPsv.
 * 
 * show
 * (add|remove|down) ipaddress netmask dev[:aliasnum]
 *
 * example: ipaddress="203.0.113.1" netmask="255.255.255.255" dev:aliasnum="eth0:6"
 *
 */
public
class ctrladdr extends ManagementThread
{
    @Override
    public
    String pluginMain(String args[]) throws Exception
    {

	if(SvInfo.edition != 5)
	    return "Error";

	String result = "";

	if(args == null || args.length == 0)
	    return "Error";

	if("show".equals(args[0]))
	{
	   	// Any os.name containing "Windows" takes the ipconfig path; every other system is treated
	   	// as Linux with /sbin commands.
	   	String os = System.getProperty("os.name");
		if(os.indexOf("Windows") >= 0)
		    result=showOnWindows();
		else
		    result=showOnLinux();
	}
	else if (args.length > 3)
	{
	    String semantics = args[0];
	    String ainet = args[1];
	    String amask = args[2];
	    // Arguments from index 3 on are rejoined with single spaces, so {add, ip, mask, Local,
	    // Area} yields dev "Local Area".
	    String dev = "";
	    int i=3;
	    for( ; i<args.length ; i++)
	    {
		if(i!=3)
		    dev=dev+" ";
		dev = dev + args[i];
	    }
	    
		String os = System.getProperty("os.name");
		if(os.indexOf("Windows") < 0)
		   doOnLinux(semantics,ainet,amask,dev);
		else
		  doOnWindows(semantics,ainet,amask,dev);

	    result = "OK";
	}
	else
	{
	    result = "Error";
	}
	
	return result;
    }



		public void doOnWindows(String semantics, String ainet, 
			String amask, String dev)
		{
			try {
				Process proc		= null;
				proc			= Runtime.getRuntime().exec(
		new String[] { "netsh", "interface", "ip", 
semantics,"address",dev,ainet,amask});

			} catch (Exception e) {
				return;
			}
		}



		public void doOnLinux(String semantics, String ainet, 
			String amask, String dev)
		{
			try {
				Process proc		= null;

				// "down" only runs ifdown on the device; address and mask are ignored.
				if(semantics.equals("down")){
					proc=Runtime.getRuntime().exec(
						new String[] {
							"/sbin/ifdown",dev});
					return;
				}

				// "remove" maps to ifconfig's del; other verbs are cut to three letters, so "add"
				// stays "add", while a verb shorter than three throws and is caught.
				String method = semantics.equals("remove") ? "del" : semantics.substring(0,3);
				Runtime r = Runtime.getRuntime();
				proc=r.exec(
					new String[] { 
						"/sbin/ifconfig", dev, method,
						ainet, "netmask", amask});
				// Waiting for ifconfig first puts the address in place before arping -U announces
				// it; net.ctrladdr.arp.use, default true, disables the announcement.
				if(method.equals("add") && 
						env.getFlag("net.ctrladdr.arp.use",true)){
					proc.waitFor();
					proc=r.exec(
						new String[] {
							"/sbin/arping",
							"-U", ainet});
				}
				
			} catch (Exception e) {
				return;
			}
		}


    public String showOnWindows() {
	    try {
			String szOuts	= "";

			Process proc = Runtime.getRuntime().exec(new String[] { "ipconfig", "/all"});
			InputStream is = proc.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			try {
				while (true)
				{
					String linetmp	= null;
					linetmp	= reader.readLine();
					if(linetmp !=null)
						szOuts += linetmp + "\r\n";
					else
						break;
				}
			} finally {
				// Runs even if reading fails, so the child's streams are closed and the process
				// reaped.
				reader.close();
				proc.getOutputStream().close();
				proc.getErrorStream().close();
				proc.waitFor();
			}

			return szOuts;
	    } catch (Exception e) {
			return "Error";	
		}
	}

    public String showOnLinux() {
	    try {
			String szOuts	= "";

			Process proc = Runtime.getRuntime().exec("/sbin/ifconfig");
			InputStream is = proc.getInputStream();

			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			try {
				while (true)
				{
					String linetmp	= null;
					linetmp	= reader.readLine();
					if(linetmp !=null)
						szOuts += linetmp + "\r\n";
					else
						break;
				}
			} finally {
				reader.close();
				proc.getOutputStream().close();
				proc.getErrorStream().close();
				proc.waitFor();
			}

			return szOuts;
	    } catch (Exception e) {
			return "Error";	
		}
	}
}
