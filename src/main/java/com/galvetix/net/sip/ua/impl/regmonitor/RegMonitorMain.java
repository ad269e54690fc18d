package com.galvetix.net.sip.ua.impl.regmonitor;

import com.galvetix.net.sip.ua.register.registerClientThread;

import java.util.ArrayList;

/**
 * Registration monitor of the user agent: keeps the register clients the listeners start and
 * reports the state of their REGISTER records (MANAGEMENT regmonreport).
 */
public class RegMonitorMain
{
	private static final ArrayList listClient = new ArrayList();

	public static void monitor(registerClientThread client)
	{
		synchronized (listClient) {
			listClient.add(client);
		}
	}

	public static String report() throws Exception
	{
		StringBuilder sb = new StringBuilder();
		synchronized (listClient) {
			for (int i = 0; i < listClient.size(); i++) {
				registerClientThread client = (registerClientThread)listClient.get(i);
				sb.append("[register client ").append(i + 1).append("] registered ");
				sb.append(client.getSizeRegistered()).append(" of ").append(client.getSize()).append('\n');
				sb.append(client.makeList());
			}
		}
		return sb.toString();
	}
}
