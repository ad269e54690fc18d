/*
 * Provider for SIP lines that sets up a credential table and two SIP clients before the base class
 * builds the lines, then schedules a daily log cleanup. initialize runs from the base constructor
 * and normalizes the work directory. It maps each ua.regist.N entry to a KeyRecord keyed by its
 * alias, then creates sc with the registration entries and scOutbound without them, each with its
 * own log names. eventAuth answers lookups from that table, and close shuts both clients and
 * cancels this provider's cleanup task on the shared timer.
 */
package com.galvetix.tel.sip;

import com.galvetix.lite.HMap;
import com.galvetix.lite.StrBuf;
import com.galvetix.net.sip.ua.management.plugins.dump_obj;
import com.galvetix.net.sip.ua.register.RegisteredRecordClient;
import com.galvetix.secure.keyring.KeyRecord;
import com.galvetix.tel.Provider;
import com.galvetix.tel.TelephoneInterface;
import com.galvetix.util.DateUtil;
import com.galvetix.util.StringUtil;
import com.galvetix.util.Util;

import java.io.File;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class SipTelephoneProvider extends Provider {

	/**
	 * One timer thread is shared by every provider, and each provider adds its own LogTimer.
	 */
	public static Timer timer = new Timer();
	public HMap hAuth;
	public SipClient scOutbound; // 第二、SipClient ... 直接接続に用いる
	public SipClient sc; // Client
	private String workpath;
	private LogTimer logTimer;

	public String[] logprefix;
	public SipTelephoneProvider(Properties prop) throws Exception {
		super(prop);
		dump_obj.addDebugObject("pvd", this);
	}

	protected SipTelephoneProvider() {
		// only for subclass
	} 
	public String toString() {
		StrBuf buf = new StrBuf(70);
		buf.append("<Provider>\n");
		buf.append("phone-waiting:");
		buf.append(sc != null ? sc.listWaitEntry.size() : 0);
		buf.append("\nphone-stock:");
		buf.append(getStockCount());
		return buf.toString();
	}

	/**
	 * Unlike the base class, a line with no classname gets a SipTelephone instead of an error.
	 */
	protected TelephoneInterface createNewTelephone(Properties prop)
		throws IllegalStateException,
			ClassNotFoundException,
			InstantiationException,
			IllegalAccessException {
		TelephoneInterface t;
		String classname = prop.getProperty("classname");
		if (classname == null) {
			t = new SipTelephone();
		} else {
			t =
				(TelephoneInterface) Class
					.forName(classname)
					.newInstance();
		}
		t.init(prop, this);
		return t;
	}
	
	public String getWorkPath()
	{
		return workpath;
	}

	public void finalize() throws Throwable {
		close();
	}

	/**
	 * Repeated calls do no further work because each resource is nulled after closing; purge drops
	 * the cancelled task from the shared timer's queue.
	 */
	public void close() {
		if (scOutbound != null)
			scOutbound.close();
		if (sc != null)
			sc.close();
		scOutbound = null;
		sc = null;
		if (logTimer != null) {
			logTimer.cancel();
			logTimer = null;
			timer.purge();
		}
	}
	/**
	 * Runs inside the base constructor, before this class's field initializers; these instance
	 * fields declare none, so the values stored here remain.
	 */
	protected int initialize(Properties _prop) throws Exception {
		// Auth Hash の作成
		hAuth = new HMap();
		workpath = _prop.getProperty("workdir");
		// Backslashes become slashes and a trailing slash is ensured, so C:\work becomes C:/work/.
		workpath = StringUtil.replace(workpath, "\\", "/");//for windows
		if(!workpath.endsWith("/") )
			workpath+="/";
		Util.replaceValues(_prop, "%WORK_PATH%", workpath);

		Properties prop = (Properties) _prop.clone();
		{
			int n = 0;
			String prefix = "ua.regist";
			// Entries are read from ua.regist.1 upward and the scan stops at the first missing
			// alias, so the numbering must have no gaps.
			while (true) {
				String sipurl =
					prop.getProperty(prefix + "." + (n + 1) + ".alias");
				if (sipurl == null)
					break;

				String name =
					prop.getProperty(prefix + "." + (n + 1) + ".name", "");
				// An empty name defaults to the alias's user part, so sip:100@host gives 100.
				if (name.length() == 0) {
					prop.setProperty(
						prefix + "." + (n + 1) + ".name",
						SipUtil.sipurlToUser(sipurl));
					// name=... use sipurl->user
				}

				String realm =
					prop.getProperty(prefix + "." + (n + 1) + ".realm", "");
				String user =
					prop.getProperty(prefix + "." + (n + 1) + ".user", "");
				String password =
					prop.getProperty(
						prefix + "." + (n + 1) + ".password",
						"");

				KeyRecord rec = new KeyRecord(realm, user, password);
				hAuth.put(sipurl, rec);
				n++;
			}
		}
		hAuth.trimToSize();
		if (Dump.out.isDebugEnabled())
			Dump.out.debug(hAuth);
		String proxy =
			_prop.getProperty("com.galvetix.tel.sip.proxy");
		if (proxy != null) {
			prop.setProperty("net.proxy", proxy);
		}
		String port =
			_prop.getProperty("com.galvetix.tel.sip.localport");
		if (port != null) {
			prop.setProperty("net.sip.port.local", port);
		}
		
		prop.setProperty("file.log.directory", this.workpath +"logs");
		
		String sys_log = prop.getProperty("file.log.system");
		if(sys_log==null)
			sys_log="sipclient";
		// The port is appended to the log names, so with localport 5060 and no file.log.system the
		// system log is sipclient5060.
		prop.setProperty("file.log.system", sys_log+port);
		String sess_log = prop.getProperty("file.log.session");
		if(sess_log==null)
			sess_log="call";		
		prop.setProperty("file.log.session", sess_log+port);
		sc = SipClient.newSipClient(workpath, prop, this);

		Properties prop2;
		{
			prop2 = (Properties) prop.clone();
			// The outbound client gets localport2 as its local port, or 0 when that is unset.
			prop2.setProperty(
				"net.sip.port.local",
				_prop.getProperty("com.galvetix.tel.sip.localport2", "0"));

			// 登録情報は外向きのクライアントには渡さない
			int n = 0;
			String prefix = "ua.regist";
			while (true) {
				if (prop2.remove(prefix + "." + (n + 1) + ".alias") == null)
					break;
				prop2.remove(prefix + "." + (n + 1) + ".contact");
				prop2.remove(prefix + "." + (n + 1) + ".name");
				prop2.remove(prefix + "." + (n + 1) + ".realm");
				prop2.remove(prefix + "." + (n + 1) + ".user");
				prop2.remove(prefix + "." + (n + 1) + ".password");
				n++;
			}
			prop2.setProperty("file.log.system", sys_log+port+"_out");
			prop2.setProperty("file.log.session", sess_log+port+"_out");
			scOutbound = SipClient.newSipClient(workpath, prop2, this);
		}
		// Lines are built from _prop, not from the clones, so they do not see the proxy, port or
		// log keys set above.
		int ret = super.initialize(_prop);
		logprefix = new String[] {
			prop.getProperty("file.log.system"),
			prop.getProperty("file.log.session"),
			prop2.getProperty("file.log.system"),
			prop2.getProperty("file.log.session")
		};
		
		logTimer = new LogTimer(this);
		// The first cleanup runs one day after dateUtil.toDate of now, then every PERIOD
		// milliseconds (86,400,000, or 24 hours).
		timer.scheduleAtFixedRate(
			logTimer,
			dateUtil.addDate(dateUtil.toDate(new Date()), 1L),
			PERIOD);
		return ret;
	}

	/**
	 * Returns the KeyRecord stored for alias, or null; name, method, realm and response are not
	 * consulted.
	 */
	public KeyRecord eventAuth(
		String name,
		String method,
		String realm,
		String alias, //sip url of userpart
		String response) {
		if (Dump.out.isDebugEnabled())
			Dump.out.debug(hAuth);
		KeyRecord rec = (KeyRecord) hAuth.get(alias);
		if (Dump.out.isDebugEnabled())
			Dump.out.debug(rec);

		if (rec != null) {
			return rec;
		}
		return null;
	}
	
	public void eventChangeRegisterResult(RegisteredRecordClient record) 
	{		
	}
	 /**
	  * PERIOD is read only when scheduling, so changing it affects only later schedules, while
	  * LOG_REMAINDATE is read on each run.
	  */
	 static public long PERIOD = 1000 * 60 * 60 * 24;
	 static public int LOG_REMAINDATE = 7; 
	 static public final DateUtil dateUtil = DateUtil.getInstance();
	
    static class LogTimer extends TimerTask {
        /** 依存クラス 設定情報を取得するために使用 */
        private final SipTelephoneProvider provider;

        /**
         * LogTimer生成
         * @param _provider 依存クラス
         */
        LogTimer(SipTelephoneProvider _provider) {
            this.provider = _provider;
        }

        /**
         * LOG削除
         * @see java.util.TimerTask#run()
         */
        public void run() {
            // The cutoff is today minus LOG_REMAINDATE days; with 7, files dated on or after that
            // day are kept.
            Date ymd = dateUtil.toDate(new Date());
            Date deleteOlderDate =
                dateUtil.addDate(ymd, -LOG_REMAINDATE); // 1 week before
            LoggingUtil.deleteOlder(
                new File(provider.getWorkPath()+"/logs"),
                provider.logprefix,
                deleteOlderDate);

        }
    }
	
}
