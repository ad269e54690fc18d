package com.galvetix.siptool.haman;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Heartbeat manager of the redundancy settings (etc/ha/ha.properties). Each heartbeat
 * ha{N}.id watches ha{N}.host:ha{N}.port by a TCP connect every ha{N}.interval seconds; after
 * ha{N}.retry failures in a row it runs its actions ha{N}.onfail{M}.* in order, once until the
 * peer answers again. An action has a type: "toprimary" (HaActionToPrimary) or "remote" (asks
 * ha{N}.onfail{M}.url, the HaAction page of the peer, to run ha{N}.onfail{M}.remotetype).
 */
public class HaManager
{
	public static final String REMOTE_ACTION_ENCODE = "UTF8";

	private final Properties prop;
	private final PrintStream out;
	private final ArrayList heartbeats = new ArrayList();
	private volatile boolean running = false;

	public HaManager(Properties prop, PrintStream out)
	{
		this.prop = prop;
		this.out = out;
	}

	public synchronized void start()
	{
		running = true;
		for (int n = 1; prop.getProperty("ha" + n + ".id") != null; n++) {
			Heartbeat hb = new Heartbeat("ha" + n);
			heartbeats.add(hb);
			hb.start();
		}
		log("heartbeat started: " + heartbeats.size());
	}

	public synchronized void stop()
	{
		running = false;
		for (Iterator it = heartbeats.iterator(); it.hasNext();)
			((Thread) it.next()).interrupt();
		heartbeats.clear();
		log("heartbeat stopped");
	}

	public boolean isRunning()
	{
		return running;
	}

	private void log(String s)
	{
		synchronized (out) {
			out.println(new Date() + " " + s);
			out.flush();
		}
	}

	/** runs the action that prop describes (its "type") */
	public static void execAction(Properties prop, PrintStream out) throws Exception
	{
		String type = prop.getProperty("type", "");
		HaAction a;
		if ("toprimary".equals(type))
			a = new HaActionToPrimary();
		else if ("remote".equals(type))
			a = new HaActionRemote();
		else
			throw new IllegalArgumentException("unknown action type: " + type);
		a.execute(prop, out);
	}

	/** an action run when a heartbeat fails */
	public static abstract class HaAction
	{
		public abstract void execute(Properties prop, PrintStream out) throws Exception;
	}

	/** asks the peer (url: its HaAction page) to run the action remotetype */
	public static class HaActionRemote extends HaAction
	{
		public void execute(Properties prop, PrintStream out) throws Exception
		{
			String body = "type=" + URLEncoder.encode(prop.getProperty("remotetype", "toprimary"), REMOTE_ACTION_ENCODE);
			HttpURLConnection con = (HttpURLConnection) new URL(prop.getProperty("url")).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(30000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			try {
				OutputStream os = con.getOutputStream();
				os.write(body.getBytes(REMOTE_ACTION_ENCODE));
				os.close();
				InputStream is = con.getInputStream();
				byte b[] = new byte[4096];
				for (int n; (n = is.read(b)) > 0;)
					out.write(b, 0, n);
				is.close();
				out.flush();
			} finally {
				con.disconnect();
			}
		}
	}

	/** watches one peer */
	class Heartbeat extends Thread
	{
		private final String key;

		Heartbeat(String key)
		{
			super("HaManager." + key);
			this.key = key;
			setDaemon(true);
		}

		private int getInt(String name, int def)
		{
			try {
				return Integer.parseInt(prop.getProperty(key + name, "").trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		private boolean alive()
		{
			Socket s = new Socket();
			try {
				s.connect(new InetSocketAddress(prop.getProperty(key + ".host", "127.0.0.1"), getInt(".port", 5060)), 5000);
				return true;
			} catch (Exception e) {
				return false;
			} finally {
				try { s.close(); } catch (Exception e) {}
			}
		}

		public void run()
		{
			int failed = 0;
			boolean done = false;
			while (running) {
				if (alive()) {
					failed = 0;
					done = false;
				} else if (++failed >= getInt(".retry", 3) && !done) {
					done = true;
					log(prop.getProperty(key + ".id") + ": no answer");
					runActions();
				}
				try {
					Thread.sleep(getInt(".interval", 10) * 1000L);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		private void runActions()
		{
			for (int m = 1; prop.getProperty(key + ".onfail" + m + ".id") != null; m++) {
				String pre = key + ".onfail" + m + ".";
				Properties p = new Properties();
				for (Iterator it = prop.entrySet().iterator(); it.hasNext();) {
					Map.Entry e = (Map.Entry) it.next();
					String k = (String) e.getKey();
					if (k.startsWith(pre))
						p.setProperty(k.substring(pre.length()), (String) e.getValue());
				}
				try {
					log("action " + p.getProperty("id") + " (" + p.getProperty("type") + ")");
					execAction(p, out);
				} catch (Exception e) {
					log("action " + p.getProperty("id") + " failed: " + e);
				}
			}
		}
	}
}
