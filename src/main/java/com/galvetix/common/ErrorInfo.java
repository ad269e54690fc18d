/*
 * Keeps a process-wide count of errors and, once init has run, a bounded list of the latest error
 * texts, each stamped with StrDate.dateSimple. Before init only the count grows, and getList
 * returns null.
 */
package com.galvetix.common;

import com.galvetix.str.StrDate;

import java.util.ArrayList;

public class ErrorInfo {
	public static final int DEFAULT_SIZE_STORE = 20;

	static int cntError = 0;
	static ArrayList tblError = null;
	static int sizeTable = DEFAULT_SIZE_STORE;

	/**
	 * Only the first call takes effect; later capacities are ignored.
	 */
	public static void init(int capacity) {
		if (tblError == null) {
			tblError = new ArrayList();
			sizeTable = capacity;
		}
	}

	/**
	 * With capacity 3 holding A, B, C, adding D removes A, leaving B, C, D.
	 */
	static synchronized void addErrorSub(String s) {
		cntError++;
		if (tblError != null) {
			if (tblError.size() >= sizeTable) {
				tblError.remove(0);
			}
			tblError.add(s);
		}
	}

	public static void addError(String title, Throwable e) {
		StringBuilder sbuf = new StringBuilder();
		sbuf.append(StrDate.dateSimple());
		sbuf.append("\nID: ");
		sbuf.append(title);
		sbuf.append('\n');
		sbuf.append(ObjectStat.getExceptionMessage(e));
		addErrorSub(sbuf.toString());
	}

	public static void addError(String s) {
		StringBuilder sbuf = new StringBuilder();
		sbuf.append(StrDate.dateSimple());
		sbuf.append('\n');
		sbuf.append(s);
		addErrorSub(sbuf.toString());
	}

	public static int getErrorCount() {
		return cntError;
	}

	public static synchronized Object[] getList() {
		if (tblError == null) {
			return null;
		} else {
			return tblError.toArray();
		}
	}

}
