package com.galvetix.net;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ホストマシンに関する情報を取得します。<br>
 * 
 */
public class SystemInfo {

	/**
	 * <b>[Win] IP Gateway</b>
	 */
	public static final String FILE_WIN_GW = "!ipconfig /all";
	/**
	 * <b>[Win] IP Gateway</b>
	 */
	public static final String PATN_WIN_GW = "Default Gateway.+: (\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})";

	/**
	 * <b>[Linux] IP Gateway</b>
	 */
	public static final String FILE_LINUX_GW = "!ip route show";
	/**
	 * <b>[Linux] IP Gateway</b>
	 */
	public static final String PATN_LINUX_GW = "default via (\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})";

	/**
	 * <b>[Ubuntu] IP Address + Gateway</b>
	 */
	public static final String FILE_NETMGR = "/etc/NetworkManager/system-connections/Wired connection 1";
	/**
	 * <b>[Ubuntu] IP Address</b>
	 */
	public static final String PATN_NETMGR_IF = "address1 *= *(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})";
	/**
	 * <b>[Ubuntu] IP Gateway</b>
	 */
	public static final String PATN_NETMGR_GW = "address1 *= *.+,(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})$";

	/**
	 * <b>[Red Hat / Fedora Core] IP Address + Gateway</b>
	 */
	public static final String FILE_RHL = "/etc/sysconfig/network-scripts/ifcfg-eth0";
	/**
	 * <b>[Red Hat / Fedora Core] IP Address</b>
	 */
	public static final String PATN_RHL_IF = "IPADDR0* *= *['\"]*(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})['\"]*";
	/**
	 * <b>[Red Hat / Fedora Core] IP Gateway</b>
	 */
	public static final String PATN_RHL_GW = "GATEWAY0* *= *['\"]*(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})['\"]*";

	/**
	 * <b>[Debian (もどき)] IP Address + Gateway</b>
	 */
	public static final String FILE_DEBIAN = "/etc/network/interfaces";
	/**
	 * <b>[Debian (もどき)] IP Address</b>
	 */
	public static final String PATN_DEBIAN_IF = "address\\s(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})";
	/**
	 * <b>[Debian (もどき)] IP Gateway</b>
	 */
	public static final String PATN_DEBIAN_GW = "gateway\\s(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})";

	/**
	 * <b>[Suse (もどき)] IP Gateway</b>
	 */
	public static final String FILE_SUSE_GW = "/etc/sysconfig/network/routes";
	/**
	 * <b>[Suse (もどき)] IP Gateway</b>
	 */
	public static final String PATN_SUSE_GW = "default\\s(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})";

	/**
	 * <b>[Solaris] IP Gateway</b>
	 */
	public static final String FILE_SUN_GW = "/etc/defaultrouter";
	/**
	 * <b>[Solaris] IP Gateway</b>
	 */
	public static final String PATN_SUN_GW = "(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})";

	/**
	 * <b>[MacOS X] IP Gateway</b>
	 */
	public static final String FILE_MAC_GW = "!route -n get default";
	/**
	 * <b>[MacOS X] IP Gateway</b>
	 */
	public static final String PATN_MAC_GW = "gateway: (\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})";

	/**
	 * This state is process-wide; a later init overwrites only the values it matches and keeps the
	 * rest.
	 */
	private static InetAddress iaInterface = null;
	private static InetAddress iaGateway = null;

	private static String szFnameInterface = null;
	private static String szFnameGateway = null;

	// 変数類
	private static String szDistribution = null;
	
	/**
	 * Once true, the getters never call init again, even if nothing was found.
	 */
	private static boolean bInitialized = false;

	/**
	 * SystemInfo のパラメタ捕捉機能を無効にします。<br>
	 * 以降、各取得メソッドから init が自動的にコールされなくなります。<br>
	 * 一部パラメタが捕捉できない環境の場合、固定パラメタによって初期化を行うこと等を考慮し、<br>
	 * ユーザが任意に指定できるようにした機能です。<br>
	 * 通常は本メソッドをコールする見込みはありません。<br>
	 * 
	 */
	public static void disable() {
		// Marks the class as initialized without reading anything, so the getters return only
		// values set earlier.
		bInitialized = true;
	}

	/**
	 * OS 種類によってホストに関する情報を取得・保持します。<br>
	 * 
	 */
	public static void init() {
		init(null, null, null, null);
	}

	/**
	 * ホストの IP アドレスを保持するファイルと文字パターン、および GW のアドレスを保持するファイルと文字パターンを指定して、ホストに関する <br>
	 * 情報を取得・保持します。<br>
	 * ファイル名が両方とも <code>null</code> の場合は OS 種類によって取得します。<br>
	 * <br>
	 * 引数は、ファイルの指定を無視し、コマンドの出力を読み込みたい場合は、先頭に '!' を付加します。<br>
	 * ファイルをコメントアウトした形式で保持している場合、'#' 以降の文字は無視されます。<br>
	 * 一部情報のみの取得・保持の場合、ファイル名、パターンとも <code>null</code> にします。<br>
	 * 
	 * @param szFnameInterface
	 *            IF のアドレスを記述したファイル
	 * @param szPattnInterface
	 *            IF のアドレスを取得するための文字パターン
	 * @param szFnameGateway
	 *            GW のアドレスを記述したファイル
	 * @param szPattnGateway
	 *            GW のアドレスを取得するための文字パターン
	 */
	public static void init(String szFnameInterface, String szPattnInterface,
			String szFnameGateway, String szPattnGateway) {
		String szOsName;

		// Set before reading, so a failing or empty read is not retried by the getters.
		bInitialized = true;

		// Giving any file name explicitly skips OS detection entirely.
		if ((szFnameInterface != null) || (szFnameGateway != null)) {
			getData(szFnameInterface, szPattnInterface, szFnameGateway,
					szPattnGateway);
			return;
		}

		szOsName = System.getProperty("os.name");

		if (szOsName.indexOf("Windows") >= 0) { // Windows
			// On Windows only the gateway is read; the interface address keeps its previous value.
			getData(FILE_WIN_GW, null, PATN_WIN_GW);
		} else if (szOsName.indexOf("Linux") >= 0) { // Linux or ...
			// The files are tried in order and the first one that exists wins, even if none of its
			// lines match, since only a missing file returns false.
			if (getData(FILE_RHL, PATN_RHL_IF, PATN_RHL_GW)) { // Red Hat /
																// Fedora Core
																// Linux
				String version = System.getProperty("os.version");
				// indexOf > 0 ignores a match at position 0; for example "2.6.18-1.2798.fc6" gives
				// Fedora Core.
				if ((version.indexOf("FC") > 0) || (version.indexOf("fc") > 0))
					szDistribution = "Fedora Core";
				else
					szDistribution = "Red Hat";
			} else if (getData(FILE_DEBIAN, PATN_DEBIAN_IF, PATN_DEBIAN_GW)) { // "Ubuntu
																		// Linux"
																		// is
																		// similar
																		// to
																		// "Debian"
				szDistribution = "Debian";
			} else if (getData(FILE_SUSE_GW, null, PATN_SUSE_GW)) {
				szDistribution = "SUSE";
			}
			// Runs on every Linux host after the distribution files. A gateway found here replaces
			// one found in those files; otherwise theirs is kept.
			getData(FILE_LINUX_GW, null, PATN_LINUX_GW);
		} else if (szOsName.indexOf("SunOS") >= 0) {
			getData(FILE_SUN_GW, null, PATN_SUN_GW);
		} else if (szOsName.indexOf("Mac OS X") >= 0) {
			getData(FILE_MAC_GW, null, PATN_MAC_GW);
		}

		return;
	}

	private static InetAddress setGatewayAddr(String szAddress) {
		if ((szAddress == null) || (szAddress.length() <= 0))
			return null;

		if (szAddress.equals("0.0.0.0"))
			return null; // どうするか考えること

		try {
			return InetAddress.getByName(szAddress);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The same source is used for both patterns.
	 */
	private static boolean getData(String fname, String pattnIP, String pattnGW) {
		return getData(fname, pattnIP, null, pattnGW);
	}

	private static boolean getData(String fnameIP, String pattnIP,
			String fnameGW, String pattnGW) {
		Pattern patternIP = null;
		Pattern patternGW = null;

		// An invalid pattern is left null, so that item is simply not searched.
		if (pattnIP != null) {
			try {
				patternIP = Pattern.compile(pattnIP);
			} catch (Exception e) {
			}
		}

		if (pattnGW != null) {
			try {
				patternGW = Pattern.compile(pattnGW);
			} catch (Exception e) {
			}
		}

		// Without an interface source only the gateway source is read, if given; otherwise false
		// is returned.
		if (fnameIP == null) {
			if (fnameGW != null)
				return getDataSub(fnameGW, null, patternGW);
			return false;
		}

		// Different sources are read separately, gateway first, and only the interface source's
		// result is returned. When both names are the same, the source is read once with both
		// patterns.
		if ((fnameGW != null) && (!fnameGW.equals(fnameIP))) {
			getDataSub(fnameGW, null, patternGW);
			return getDataSub(fnameIP, patternIP, null);
		}

		return getDataSub(fnameIP, patternIP, patternGW);
	}

	private static boolean getDataSub(String fname, Pattern patternIP,
			Pattern patternGW) {
		// fname must be non-empty. A leading '!' runs the rest as a command and scans its standard
		// output.
		if (fname.charAt(0) == '!')
			return getDataCommand(fname.substring(1), patternIP, patternGW); // Win等でipconfig/allとかしたい

		return getDataFile(fname, patternIP, patternGW);
	}

	private static boolean getDataCommand(String szCmd, Pattern patternIP,
			Pattern patternGW) {
		String aLine;
		Runtime runtime;
		Process proc = null;

		InputStream is;
		InputStreamReader isr;
		BufferedReader br;

		try {
			runtime = Runtime.getRuntime();
			proc = runtime.exec(szCmd);
			is = proc.getInputStream();
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);

			while (true) {
				aLine = br.readLine();
				if (aLine == null)
					break; // EOF
				// Both patterns have already matched, so the rest of the output is not needed.
				if ((patternIP == null) && (patternGW == null))
					break;

				if (patternIP != null) {
					Matcher m = patternIP.matcher(aLine);
					if (m.find()) {
						String szAddress = m.group(1);
						if (szAddress != null) {
							// An exception here ends the scan, and the outer catch keeps whatever
							// was already found.
							iaInterface = InetAddress
									.getByName(szAddress.trim());
							szFnameInterface = szCmd;
							// Cleared after the first match, so the earliest matching line wins.
							patternIP = null;
						}
					}
				}

				if (patternGW != null) {
					Matcher m = patternGW.matcher(aLine);
					if (m.find()) {
						String szAddress = m.group(1);
						if (szAddress != null) {
							iaGateway = setGatewayAddr(szAddress.trim());
							szFnameGateway = szCmd;
							patternGW = null;
						}
					}
				}
			}

			br.close();
			isr.close();
			is.close();
		} catch (Exception e) {
		} finally {
			if (proc != null) {
				try {
					proc.getInputStream().close();
					proc.getErrorStream().close();
					proc.getOutputStream().close();
				} catch (Exception e) {
				}
				proc.destroy();
			}
		}

		// Always returns true, even when the command cannot run or nothing matched.
		return true;
	}

	private static boolean getDataFile(String fname, Pattern patternIP,
			Pattern patternGW) {
		FileReader fr = null;
		LineNumberReader lnr;
		String aLine;
		int idx;

		try {
			fr = new FileReader(fname);
			lnr = new LineNumberReader(fr);

			while (true) {
				aLine = lnr.readLine();

				if (aLine == null)
					break; // EOF

				// Only files are stripped of comments. A line starting with '#' is skipped;
				// otherwise the text from the first '#' onward is dropped.
				idx = aLine.indexOf('#');
				if (idx == 0) // comment out
					continue;
				else if (idx > 0) // exclude comment out after data
					aLine = aLine.substring(0, idx);

				if (patternIP != null) {
					Matcher m = patternIP.matcher(aLine);
					if (m.find()) {
						String szAddress = m.group(1);
						if (szAddress != null) {
							iaInterface = InetAddress
									.getByName(szAddress.trim());
							szFnameInterface = fname;
							patternIP = null;
						}
					}
				}

				if (patternGW != null) {
					Matcher m = patternGW.matcher(aLine);
					if (m.find()) {
						String szAddress = m.group(1);
						if (szAddress != null) {
							iaGateway = setGatewayAddr(szAddress.trim());
							szFnameGateway = fname;
							patternGW = null;
						}
					}
				}
			}

			lnr.close();
			fr.close();
		} catch (FileNotFoundException fnf) {
			// Only a missing file returns false. Any other error ends reading and still returns
			// true, with whatever was matched so far.
			return false;
		} catch (Exception e) {
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (Exception e) {
				}
			}
		}

		return true;
	}

	/**
	 * 取得・保持した IP アドレス、GW アドレスを文字列化し戻します。<br>
	 * init 未コール時は <code>init()</code> をコールします。<br>
	 * 
	 * @return OS 種類、IP アドレス、GW アドレスを改行区切りで記述した文字列
	 */
	public static String toMessage() {
		// Runs init once on first use, unless init or disable was already called.
		if (!bInitialized)
			init();

		StringBuilder sb = new StringBuilder();

		sb.append("OS=");
		sb.append(System.getProperty("os.name"));
		if (szDistribution != null) {
			sb.append(" dist=");
			sb.append(szDistribution);
		}
		sb.append(" ver=");
		sb.append(System.getProperty("os.version"));
		sb.append("\n");

		sb.append("interface=");
		if (iaInterface != null)
			sb.append(iaInterface.getHostAddress());
		else
			sb.append("n/a");
		sb.append(" gateway=");
		if (iaGateway != null)
			sb.append(iaGateway.getHostAddress());
		else
			sb.append("n/a ");

		return sb.toString();
	}

	/**
	 * IP アドレスを保持している <code>InetAddress</code> を戻します。<br>
	 * init 未コール時は <code>init()</code> をコールします。<br>
	 * 
	 * @return IP アドレスを表す <code>InetAddress</code>
	 */
	public static InetAddress getAddrInterface() {
		if (!bInitialized)
			init();

		return iaInterface;
	}

	/**
	 * GW アドレスを保持している <code>InetAddress</code> を戻します。<br>
	 * init 未コール時は <code>init()</code> をコールします。<br>
	 * 
	 * @return GW アドレスを表す <code>InetAddress</code>
	 */
	public static InetAddress getAddrGateway() {
		if (!bInitialized)
			init();

		return iaGateway;
	}

	/**
	 * OS ディストリビューション名を戻します。<br>
	 * 未設定時は <code>null</code> を戻します。<br>
	 * init 未コール時は <code>init()</code> をコールします。<br>
	 * 
	 * @return OS ディストリビューション名
	 */
	public static String getDistribution() {
		if (!bInitialized)
			init();

		return szDistribution;
	}

	/**
	 * IP アドレス、GW アドレスを保持しているファイル名を含む文字列を戻します。<br>
	 * 未設定時は <code>null</code> を戻します。<br>
	 * init 未コール時は <code>init()</code> をコールします。<br>
	 * 
	 * @return GW アドレス等のファイル情報
	 */
	public static String getAddressInfo() {
		if (!bInitialized)
			init();

		StringBuilder sb = new StringBuilder(100);

		if (iaInterface != null) {
			sb.append("interface=");
			sb.append(iaInterface.getHostAddress());
			sb.append(" (from '");
			sb.append(szFnameInterface);
			sb.append("')  ");
		}
		if (iaGateway != null) {
			sb.append("gateway=");
			sb.append(iaGateway.getHostAddress());
			sb.append(" (from '");
			sb.append(szFnameGateway);
			sb.append("')");
		}

		// Returns null when neither address was found.
		if (sb.length() == 0)
			return null;

		return sb.toString();
	}
}
