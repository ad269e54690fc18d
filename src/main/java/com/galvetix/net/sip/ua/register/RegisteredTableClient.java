package com.galvetix.net.sip.ua.register;

import com.galvetix.str.StrDate;

import java.util.Vector;

// クライアント側のレジストレーションテーブル
public class RegisteredTableClient extends Vector {
//	-----------------------------------------------
	
	public synchronized boolean add(RegisteredRecordClient reg) {
		//--- MUST BE ---
		remove(reg);
		// Removes every record with the same alias and contact first, so the table keeps one
		// record per pair.
		return super.add(reg);
	}
	
//	-----------------------------------------------
	public synchronized boolean removeId(int rid) {
		int count = elementCount; // no changing
		// Stops at the first match from the end, so only the most recently added record with that
		// id is removed.
		for (int i = count - 1; i >= 0; --i) {
			if (elementData[i] != null) {
				RegisteredRecordClient reg = (RegisteredRecordClient)elementData[i];
				if (rid == reg.rid) {
					super.removeElementAt(i);
					return true;
				}
			}
		}
		return false;
	}
	
//	-----------------------------------------------
	public synchronized boolean remove(RegisteredRecordClient reg) {
		boolean bRet = false;
		int count = elementCount; // no changing
		// Walks backwards so removeElementAt does not shift entries still to be visited. The count
		// is read once because removals only lower it.
		for (int i = count - 1; i >= 0; --i) {
			if (elementData[i] != null) {
				RegisteredRecordClient table_reg = (RegisteredRecordClient)elementData[i];
				// A null alias or contact on the argument matches any value, so with both null
				// every record is removed.
				if (
					(reg.urlAlias == null    || reg.urlAlias.equals(table_reg.urlAlias)) &&
					(reg.urlOriginal == null || reg.urlOriginal.equals(table_reg.urlOriginal))
				) {
					super.removeElementAt(i);
					bRet = true;
				}
			}
		}
		return bRet;
	}
	
//	-----------------------------------------------
	public synchronized RegisteredRecordClient lookup(String urlAlias) {
		int idx;
		if ((idx = urlAlias.indexOf('@')) > 0) {
			urlAlias = urlAlias.substring(0, idx + 1);
		}
		//-- speed
		int count = elementCount; // no changing
		for (int i = count - 1; i >= 0; --i) {
			if (elementData[i] != null) {
				RegisteredRecordClient reg = (RegisteredRecordClient)elementData[i];
				if (reg.urlAlias.startsWith(urlAlias)) {
					return reg;
				}
			}
		}
		return null;
	}
	
//	-----------------------------------------------
	public synchronized RegisteredRecordClient lookup(int rid) {
		//-- speed
		int count = elementCount; // no changing
		for (int i = count - 1; i >= 0; --i) {
			if (elementData[i] != null) {
				RegisteredRecordClient reg = (RegisteredRecordClient)elementData[i];
				if (reg.rid == rid) {
					return reg;
				}
			}
		}
		return null;
	}
	
//	-----------------------------------------------
	public synchronized String makeList() throws Exception {
		int no = 0;
		//--
		long time = System.currentTimeMillis();
		//--
		StringBuilder sb = new StringBuilder();
		//--
		int count = elementCount; // no changing
		for (int i = count - 1; i >= 0; --i) {
			if (elementData[i] != null) {
				RegisteredRecordClient reg = (RegisteredRecordClient)elementData[i];
				//--
				if (reg.result == RegisteredRecordClient.RESULT_REGISTERED) {
					++no;
				}
				//--
				sb.append(reg.rid);
				sb.append(", ");
				sb.append(reg.result);
				sb.append(", \"");
				sb.append(reg.urlAlias);
				sb.append("\", \"");
				sb.append(reg.urlOriginal);
				sb.append("\", ");
				sb.append(reg.expires);
				sb.append(", ");
				sb.append(reg.rateResend);
				sb.append(", \"");
				if (reg.timeUpdate > 0) {
					sb.append(StrDate.dateStamp(reg.timeUpdate));
				}
				sb.append("\", ");
				// Example: timeUpdate 1,000,000 ms, expires 60 s and now 1,030,000 ms give 1000 +
				// 60 - 1030 = 30 seconds.
				if (time < reg.timeUpdate + reg.expires * 1000L) {
					// remaining seconds
					sb.append(((reg.timeUpdate / 1000 + reg.expires) - (time / 1000)));
				} else {
					sb.append("expired");
				}
				sb.append('\n');
			}
		}
		sb.append("total are ");
		sb.append(size());
		sb.append(" record(s)\n");
		sb.append("registered are ");
		sb.append(no);
		sb.append(" record(s)\n");
		return sb.toString();
	}
	
//	-----------------------------------------------
	public synchronized int sizeRegistered() {
		// Counts only records that are registered and not past timeUpdate plus expires seconds.
		int count = 0;
		//--
		long time = System.currentTimeMillis();
		//--
		int sz = elementCount; // no changing
		for (int i = 0; i < sz; ++i) {
			if (elementData[i] != null) {
				RegisteredRecordClient reg = (RegisteredRecordClient)elementData[i];
				//--
				if (reg.result == RegisteredRecordClient.RESULT_REGISTERED &&
					time <= reg.timeUpdate + reg.expires * 1000L) {
					++count;
				}
			}
		}
		return count;
	}
	
//	-----------------------------------------------
	public synchronized RegisteredRecordClient lookupContact(String urlOriginal) {
		int idx;
		if ((idx = urlOriginal.indexOf('@')) > 0) {
			urlOriginal = urlOriginal.substring(0, idx + 1);
		}
		//-- speed
		int count = elementCount; // no changing
		for (int i = count - 1; i >= 0; --i) {
			if (elementData[i] != null) {
				RegisteredRecordClient reg = (RegisteredRecordClient)elementData[i];
				if (reg.contactMatch(urlOriginal)) {
					return reg;
				}
			}
		}
		return null;
	}
}
