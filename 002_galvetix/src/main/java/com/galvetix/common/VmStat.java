package com.galvetix.common;

import com.galvetix.str.StrDate;

import java.io.File;
import java.lang.management.ManagementFactory;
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


	/*********************************************************************
	 * Get Classpath of this VM
	 * @return (String) classpath of this VM, each entry followed by the path separator
	 *********************************************************************/
	public static String getClassPath() {
		// get delimiter
		String delimiter = System.getProperty("path.separator");

		StringBuilder sb = new StringBuilder();
		// The context class loader must be a URLClassLoader, otherwise ClassCastException
		// propagates.
		URLClassLoader loader = (URLClassLoader) Thread.currentThread().getContextClassLoader();
		for(URL url : loader.getURLs()) {
			// add to StringBuilder object
			File f = new File(url.getPath());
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
		URLClassLoader loader = (URLClassLoader) Thread.currentThread().getContextClassLoader();
		for(URL url : loader.getURLs()) {
			count++;

			// check file-date and file-size
			String sUrl = url.getPath();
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



}
