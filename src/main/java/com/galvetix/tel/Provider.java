/*
 * Builds the configured telephone lines from one Properties set and keeps a first-in, first-out
 * queue of spare telephones. The constructor runs initialize. initialize reads linecount, splits
 * the lineN.-prefixed keys into one Properties per line, and has createNewTelephone instantiate
 * each line by class name and pass it this provider through init. getTelephone and getChannelCount
 * read the resulting array, and closeAllTelephone closes every built line and empties the queue.
 */
package com.galvetix.tel;

import com.galvetix.lite.Lst;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

public class Provider {
	/**
	 * Index n holds channel n+1. It is null until initialize succeeds, and an entry stays null
	 * when its line failed to build.
	 */
	private TelephoneInterface tel[] = null;
	private Properties pr = null;
	private HashMap hash = new HashMap();
	protected Lst lstStock = new Lst();
	public void pushStock(TelephoneInterface t) {
		synchronized (lstStock) {
			lstStock.add(t);
		}
		if (Dump.out.isDebugEnabled())
			Dump.out.debug("tel push stock !!" + lstStock.size());
	}
	/**
	 * Removes and returns the oldest pushed telephone, or null when none is queued.
	 */
	public TelephoneInterface getStock() {
		TelephoneInterface t = null;
		synchronized (lstStock) {
			if (lstStock.size() > 0) {
				t = (TelephoneInterface) lstStock.removeFirst();
			}
		}
		if (Dump.out.isDebugEnabled())
			Dump.out.debug("tel get stock !!" + t);
		return t;
	}
	public int getStockCount() {
		return lstStock.size();
	}
	public Provider(Properties pr) throws Exception {
		initialize(pr);
	}
	protected Provider() {
		// for subclass only
	}

	public Properties getProperties() {
		return pr;
	}

	public int getChannelCount() {
		if (tel == null)
			return 0;
		return tel.length;
	}
	public TelephoneInterface getTelephone(int idx) {
		if (tel == null || tel.length <= idx || idx < 0)
			return null;
		return tel[idx];
	}

	protected TelephoneInterface createNewTelephone(Properties prop)
		throws IllegalStateException,
			ClassNotFoundException,
			InstantiationException,
			IllegalAccessException {
		String classname = prop.getProperty("classname");
		if (classname == null) {
			throw new IllegalStateException(
				"classname not found" + " prop: " + prop);
		}
		TelephoneInterface t =
			(TelephoneInterface) Class.forName(classname).newInstance();
		t.init(prop, this);
		return t;
	}

	public void closeAllTelephone() {
		if (tel == null)
			return;
		for (int n = 0; n < tel.length; n++) {
			// 生成に失敗した回線は null のまま
			if (tel[n] != null)
				tel[n].close();
		}
		lstStock.clear();
	}
	public void close() {
	}

	/**
	 * Returns the number of line slots, or 0 when linecount is missing, not a number or not
	 * positive; in those cases tel stays null.
	 */
	protected int initialize(Properties prop) throws Exception {
		// A second call returns the existing count without rebuilding.
		if (tel != null)
			return getChannelCount();
		pr = prop;
		if (Dump.out.isDebugEnabled())
			Dump.out.debug(
				"com.galvetix.phone.Provider ..initialize " + pr);

		//
		//      set parameter
		//
		String count_path1 = pr.getProperty("linecount");
		String workdirpath = pr.getProperty("workdir");
		int count_path2 = -1;

		try {
			count_path2 = Integer.parseInt(count_path1);
		} catch (Throwable e) {
			Dump.out.error("com.galvetix.phone.Provider ..initialize error");
			Dump.out.error("", e);
			return 0;
		}
		if (count_path2 <= 0) {
			Dump.out.error(
				"com.galvetix.phone.Provider ..initialize error count = "
					+ count_path2);
			return 0;
		}
		tel = new TelephoneInterface[count_path2];
		for (int n = 0; n < count_path2; n++) {
			int channel = n + 1;
			Properties prop2 = new Properties();
			// "lineN." で始まるキーを接頭辞を外して回線ごとの設定にする
			for (Enumeration keys = pr.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				// The prefix includes the dot, so for channel 1 the key line1.classname becomes
				// classname, while line10.classname is left for channel 10.
				if (key.startsWith("line" + channel + ".")) {
					prop2.put(
						key.substring(("line" + channel + ".").length()),
						pr.get(key));
				}
			}
			try {
				if (workdirpath != null)
					prop2.put("workdir", workdirpath);
				// A failing line is logged and skipped, so the other lines still get built.
				tel[n] = createNewTelephone(prop2);
			} catch (Throwable e) {
				Dump.out.error(
					"com.galvetix.phone.Provider ..initialize error line"
						+ channel);
				Dump.out.error("", e);
			}
		}
		return count_path2;
	}
}
