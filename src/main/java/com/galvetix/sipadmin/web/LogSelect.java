package com.galvetix.sipadmin.web;

import com.galvetix.sipadmin.LogManager;
import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.sipadmin.SystemLog;
import com.galvetix.util.EasyCryptoUtil;
import com.galvetix.util.IOUtil;
import com.galvetix.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.Enumeration;

/**
 * Call log calendar (LogSelect.jsp): the day counts of the session logs and their retention.
 * Its static members read the license and user data files for SocketWrap.
 */
public class LogSelect extends SipAdminBase
{
	/** result of the license check: 0 signed, 1 not signed, 3 expired */
	public static final int RESULT_SIGNED = 0;
	public static final int RESULT_NOT_SIGNED = 1;

	public LogManager.LogCountData[][] lcd = new LogManager.LogCountData[0][];
	public int delete;

	public LogSelect()
	{
		setCheckScope("sipadmin");
		topic_number = TOPIC_CALL_LOG;
	}

	protected boolean exec() throws IOException
	{
		if (lm == null) {
			message = strCriticalError;
			return true;
		}
		if ("changedeletedate".equals(getParam("operation", ""))) {
			int d = StringUtil.toInt(getParam("deletedate", ""), -2);
			if (d >= LogManager.NEVER_DELETE) {
				lm.changeDeleteDate(d);
				SystemLog.out.info(SystemLog.SETTINGS_CHANGED + " (Call Logs) - " + getLogString());
			}
		}
		lcd = lm.getLogCountDatas();
		delete = lm.getDeleteDate();
		return true;
	}

	/** the first day of a month row that has an entry, null when none has */
	public LogManager.LogCountData getFirstData(LogManager.LogCountData[] month)
	{
		for (int i = 0; month != null && i < month.length; i++) {
			if (month[i] != null)
				return month[i];
		}
		return null;
	}

	/**
	 * The verified contents of the license file (properties). The maker's license format, its
	 * signature and keys are not part of this source, so no license file yields any contents.
	 */
	public static String getLD()
	{
		return "";
	}

	/** writes the user data file for the product ID to the default place */
	public static void getUD(String productid)
	{
		getUD(productid, getUserDataFilename());
	}

	/**
	 * Writes the user data file that an activation sends to the license server: the product ID,
	 * this machine's hardware address and a random value.
	 */
	public static void getUD(String productid, String filename)
	{
		try {
			String mac = "";
			for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e != null && e.hasMoreElements() && mac.length() == 0;) {
				byte[] hw = ((NetworkInterface) e.nextElement()).getHardwareAddress();
				for (int i = 0; hw != null && i < hw.length; i++)
					mac += String.format("%02X", hw[i] & 0xff);
			}
			String ud = "PID=" + productid + "\n" + "MACADDR=" + mac + "\n" + "RANDOM="
					+ Long.toHexString(new SecureRandom().nextLong()) + "\n" + "DateCreated="
					+ System.currentTimeMillis() + "\n";
			IOUtil.writeStringToFile(new File(filename), EasyCryptoUtil.enc(ud), "UTF8");
		} catch (Exception e) {
			Dump.out.error("", e);
		}
	}

	/** the signature check of the license file: never signed, see getLD */
	public static int getResult()
	{
		return RESULT_NOT_SIGNED;
	}

	/** the check of the MS edition, the same as getResult */
	public static int getResult2()
	{
		return getResult();
	}
}
