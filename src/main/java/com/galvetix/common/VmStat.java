package com.galvetix.common;

import com.galvetix.str.StrDate;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;

public class VmStat {


	/*********************************************************************
	 * Get PID of the process
	 * @return (int) PID, or -1 if unknown
	 *********************************************************************/
	public static int getPID() {
		try {
			// get jvm-name
			String jvmName = ManagementFactory.getRuntimeMXBean().getName();

			// parse
			int pos = jvmName.indexOf('@');
			if (pos>0) {
				String pidS = jvmName.substring(0,pos);
				return Integer.parseInt(pidS);
			}
			else {
				return -1;
			}
		} catch (Throwable e) {
			return -1;
		}
	}


	/**
	 * Entries of the class path: those of the context class loader when it is a URLClassLoader,
	 * else (the application class loader of Java 9 and later) those of java.class.path.
	 */
	static URL[] getClassPathURLs() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl instanceof URLClassLoader) return ((URLClassLoader) cl).getURLs();
		String[] cp = System.getProperty("java.class.path", "").split(File.pathSeparator);
		URL[] urls = new URL[cp.length];
		for (int i = 0; i < cp.length; i++) {
			try { urls[i] = new File(cp[i]).toURI().toURL(); } catch (Exception e) { urls[i] = null; }
		}
		return urls;
	}

	/*********************************************************************
	 * Get Classpath of this VM
	 * @return (String) classpath of this VM, each entry followed by the path separator
	 *********************************************************************/
	public static String getClassPath() {
		// get delimiter
		String delimiter = System.getProperty("path.separator");

		StringBuilder sb = new StringBuilder();
		for(URL url : getClassPathURLs()) {
			// add to StringBuilder object
			File f = new File(decodedPath(url));
			sb.append(f);  sb.append(delimiter);
		}

		return sb.toString();
	}


	/*********************************************************************
	 * Get Classpath list of this VM
	 * @return (String) multi-line-classpath of this VM
	 * 			//  format: path, time, size(\r\n) for each line, followed by product and entry count
	 *********************************************************************/
	public static String getClassPathList() {
		StringBuilder sb = new StringBuilder();

		int count = 0;
		for(URL url : getClassPathURLs()) {
			count++;

			// check file-date and file-size
			String sUrl = decodedPath(url);
			File f = new File(sUrl);
			sb.append(sUrl);
			// isFile is false for directories, so directory entries get the same error text.
			if (!f.isFile()) {
				sb.append(", Error: Does not exist");
			}
			else if (!f.canRead()) {
				sb.append(", Error: Can not read");
			}
			else {
				sb.append(", ");
				sb.append(StrDate.dateSimple(f.lastModified()));
				sb.append(", ");
				sb.append(f.length());
			}
			sb.append("\r\n");
		}
		// Prints "null" when getInfo returns null because the product is hidden or unnamed. The
		// count includes entries that reported errors.
		sb.append("# Product: ");	sb.append(ProductInfo.getInfo());	sb.append("\r\n");
		sb.append("# Total Entries: ");		sb.append(count);	sb.append("\r\n");

		return sb.toString();
	}

	/** Path of the URL with percent-escapes decoded, or the raw path if it cannot be parsed. */
	private static String decodedPath(URL url) {
		try {
			String p = url.toURI().getPath();
			return p != null ? p : url.getPath();
		} catch (URISyntaxException e) {
			return url.getPath();
		}
	}



}
