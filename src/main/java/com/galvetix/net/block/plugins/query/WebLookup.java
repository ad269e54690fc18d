/*
 * Checks an address against one or more configured web lookups. init reads numbered URL/regex
 * pairs and timeouts from Properties into parallel arrays, and must run before query. query puts
 * the address into each pair, fetches the URL with GET and scans the response line by line for the
 * regex. It returns 1 at the first match and 0 when no entry matches or every entry fails. Hosts
 * for which web.checkTable returns false are skipped, and timeouts or unknown hosts are handed to
 * web.putTable together with the retry-after value.
 */
package com.galvetix.net.block.plugins.query;

import com.galvetix.common.Logging;
import com.galvetix.net.block.plugins.QueryPlugin;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.rule.matching.plugins.web;
import com.galvetix.str.StrDate;
import com.galvetix.str.StrUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class WebLookup implements QueryPlugin {
	public static final String VAR_ADDR = "%{ADDR}";
	public static final int TIMEOUT_CONNECT = 2000;
	public static final int TIMEOUT_READ = 2000;
	public static final int TIMEOUT_RETRYAFTER = 60000;
	/**
	 * Stays null, which turns all logging off, unless the log property is exactly "true".
	 */
	private Logging log = null;
	/**
	 * arrUrl and arrRegex are parallel: index i of both comes from the same numbered property
	 * pair.
	 */
	private String[] arrUrl = null;
	private String[] arrRegex = null;
	private int timeoutConnect = TIMEOUT_CONNECT;
	private int timeoutRead =  TIMEOUT_READ;
	private int timeoutRetryAfter = TIMEOUT_RETRYAFTER;
	
	@Override
	public void init(Properties pro)
			throws Exception {
		String s;
		s = (String)pro.get("net.block.query.weblookup.log");
		if (s != null) {
			if (s.equals("true")) {
				log = SIPsvListener.listener.log;
			}
		}
		ArrayList<String> listURL = new ArrayList<String>();
		ArrayList<String> listREGEX = new ArrayList<String>();
		int i = 1;
		String u = null;
		String r = null;
		// Pairs are read from index 1 upward, and reading stops at the first index missing either
		// key, so with pairs 1, 2 and 4 only 1 and 2 are loaded.
		while ((u = (String)pro.get("net.block.query.weblookup."+i+".url")) != null
				&& (r = (String)pro.get("net.block.query.weblookup."+i+".regex")) != null) {
			i++;
			try {
				u = u.trim();
				if (!u.startsWith("http://") && !u.startsWith("https://")) {
					u = "http://"+u;
				}
				r = StrUtil.leaveOut('\"',r.trim());
				listURL.add(u);
				listREGEX.add(r);
			} catch (Throwable t) {
			}
		}
		// At least one pair is required; otherwise init fails.
		if (listURL.size() == 0) {
			throw new Exception("No valid URL/regex defined");
		}
		arrUrl = new String[listURL.size()];
		listURL.toArray(arrUrl);
		arrRegex = new String[listURL.size()];
		listREGEX.toArray(arrRegex);
	
		// Connect and read timeouts are parsed as int milliseconds, and a non-numeric value makes
		// init throw NumberFormatException.
		s = pro.getProperty("net.block.query.weblookup.timeout.connect");
		if (s != null) {
			timeoutConnect = Integer.parseInt(s);
		}
		s = pro.getProperty("net.block.query.weblookup.timeout.read");
		if (s != null) {
			timeoutRead = Integer.parseInt(s);
		}
		// The second key is read only as the fallback when the first key is absent.
		s = pro.getProperty("net.block.query.weblookup.timeout.retryafter", pro.getProperty("net.block.query.weblookup.timeout.retryffter"));
		if (s != null) {
			timeoutRetryAfter = Integer.parseInt(s);
		}
	}
	@Override
	public void close() {
	}
	
	@Override
	public int query(String addr) {
		// Entries are tried in configuration order, and the first match ends the query.
		for (int i = 0; i < arrUrl.length; i++) {
			String url = arrUrl[i];
			String regex = arrRegex[i];
			HttpURLConnection urlc = null;
			try {
				if (url.indexOf(VAR_ADDR) >= 0)
					url = StrUtil.replaceAll(url,VAR_ADDR,addr);
				// The address is inserted into the regex as is, so its dots match any character.
				if (regex.indexOf(VAR_ADDR) >= 0)
					regex = StrUtil.replaceAll(regex,VAR_ADDR,addr);
				URL urlInst = new URL(url);
				String host = urlInst.getHost();
				if (web.checkTable("http://"+host) == false)
					continue;
				if (url.startsWith("https://"))
					urlc = (HttpURLConnection)((HttpsURLConnection)urlInst.openConnection());
				else
					urlc = (HttpURLConnection)urlInst.openConnection();
				urlc.setDoInput(true);
				urlc.setRequestMethod("GET");
				urlc.setConnectTimeout(timeoutConnect);
				urlc.setReadTimeout(timeoutRead);
	
				InputStream responseStream = null;
				// When getInputStream throws, as it does for HTTP error statuses, the error body
				// is scanned instead, so an error page can still match.
				try {
					responseStream = urlc.getInputStream();
				} catch (IOException e) {
					responseStream = urlc.getErrorStream();
				}
				InputStreamReader sreader = new InputStreamReader(responseStream);
				BufferedReader reader = new BufferedReader(sreader);
				String line = null;
				boolean b = false;
				// The pattern is compiled on each call because the address may have been
				// substituted into it.
				Pattern pattern = Pattern.compile(regex);				
				while ((line = reader.readLine()) != null) {
					if (pattern.matcher(line).find()) {
						b = true;
						break;
					}
				}
				reader.close();
				sreader.close();
				responseStream.close();
				if (log != null) {
					StringBuilder sb = new StringBuilder();
					sb.append("WebLookup");
					sb.append(": ");
					sb.append("result");
					sb.append(": ");
					sb.append(addr);
					if (b) {
						sb.append(" = ");
						sb.append("LISTED");
						sb.append(":");
						sb.append("  ");
						sb.append("host");
						sb.append("=");
						sb.append(host);
					} else {
						sb.append(" = ");
						sb.append("NOT-LISTED");
						sb.append(":");
						sb.append("  ");
						sb.append("host");
						sb.append("=");
						sb.append(host);
					}
					sb.append(": ");
					sb.append("res");
					sb.append("=");
					sb.append(urlc.getResponseCode());
					sb.append(" ");
					sb.append("at");
					sb.append(" ");
					sb.append(StrDate.dateSimple());
					sb.append("\r\n");
					log.filewriteln(sb.toString());
				}
				if (b)
					return 1;
				
			} catch (Throwable ex) {
				if (log != null) {
					StringBuilder sb = new StringBuilder();
					sb.append("WebLookup");
					sb.append(": ");
					sb.append("error");
					sb.append(": ");
					sb.append(url);
					if (urlc != null) {
						try {int res = urlc.getResponseCode();
						sb.append("  ");
						sb.append("res");
						sb.append("=");
						sb.append(res);
					} catch (Exception ex2) {}
					}
					sb.append("  ");
					sb.append("ex");
					sb.append("=");
					sb.append(ex.toString());
					sb.append(" ");
					sb.append("at");
					sb.append(" ");
					sb.append(StrDate.dateSimple());
					log.filewriteln(sb.toString());
				}
				
				// Only timeouts and unknown hosts are passed to web.putTable; other failures just
				// move on to the next entry.
				boolean bInternal = false;
				if (ex instanceof SocketTimeoutException) {bInternal = true;}
				else if (ex instanceof UnknownHostException) {bInternal = true;}
				if (bInternal) {
					web.putTable(url,timeoutRetryAfter);
				}
				continue;
			} finally {
				// Runs on every exit from the iteration, including the continue paths and return
				// 1.
				if (urlc != null)
					urlc.disconnect();
			}
		}
		// Reached when no entry matched, which also covers every entry failing or being skipped.
		return 0;
	}
}
