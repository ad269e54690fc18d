/*
 * Keeps client registration records in a Vector and offers lookups over them. add first removes
 * every record matching the new one's alias and original URL, so re-adding a record replaces the
 * older one instead of duplicating it. lookup and removeId scan from the end, so the most recently
 * added match is found first. makeList and sizeRegistered treat expires as seconds added to
 * timeUpdate, which is in milliseconds.
 */
package com.galvetix.net.sip.ua.register;

import java.util.Date;
import java.util.Vector;

/**
 * コネクション毎の登録状態のVector
 */
public class RegisteredTableClient extends Vector {

	public RegisteredTableClient() {
		super();
	}

	/**
	 * remove(bo) resolves to the RegisteredRecordClient overload below, not Vector.remove(Object),
	 * so matching is by alias and original URL rather than by equals.
	 */
	public synchronized boolean add(RegisteredRecordClient bo) {
		remove(bo);
		return super.add(bo);
	}

	/**
	 * Removes only the last-positioned record whose rid equals rid and returns true, or returns
	 * false when none matches.
	 */
	public boolean removeId(int rid) {
		for (int i = elementCount - 1; i >= 0; i--) {
			if (elementData[i] == null) {
				continue;
			}
			if (rid == ((RegisteredRecordClient) elementData[i]).rid) {
				super.removeElementAt(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * A null urlAlias or urlOriginal on bo acts as a wildcard: bo with alias "a" and a null
	 * original removes every record with alias "a". The backward scan keeps removeElementAt from
	 * shifting entries not yet visited.
	 */
	public boolean remove(RegisteredRecordClient bo) {
		boolean bret = false;
		for (int i = elementCount - 1; i >= 0; i--) {
			if (elementData[i] == null) {
				continue;
			}
			RegisteredRecordClient boCmp = (RegisteredRecordClient) elementData[i];

			if (bo.urlAlias != null
					&& !bo.urlAlias.equals(boCmp.urlAlias)) {
				continue;
			}
			if (bo.urlOriginal != null
					&& !bo.urlOriginal.equals(boCmp.urlOriginal)) {
				continue;
			}

			super.removeElementAt(i);
			bret = true;
		}
		return bret;
	}

	/**
	 * @param urlAlias
	 * @return RegisteredRecordClient 一致するAlias値があればそれの<code>RegisteredRecordClient</code>を取り出す
	 */
	public RegisteredRecordClient lookup(String urlAlias) {
		int idx = urlAlias.indexOf('@');
		if (idx > 0) {
			// keep up to and including '@'
			urlAlias = urlAlias.substring(0, idx + 1);
		}
		for (int i = elementCount - 1; i >= 0; i--) {
			if (elementData[i] == null) {
				continue;
			}
			RegisteredRecordClient bo = (RegisteredRecordClient) elementData[i];
			if (bo.urlAlias.startsWith(urlAlias)) {
				return bo;
			}
		}
		return null;
	}

	/**
	 * 登録レコードの一覧と件数を文字列で返す
	 *
	 * @return 一覧の文字列
	 * @throws Exception
	 */
	public String makeList() throws Exception {
		int count = 0;
		long curr = System.currentTimeMillis();
		StringBuffer strbufOut = new StringBuffer();
		for (int i = elementCount - 1; i >= 0; i--) {
			if (elementData[i] == null) {
				continue;
			}
			RegisteredRecordClient bo = (RegisteredRecordClient) elementData[i];
			// Counted by result alone, unlike sizeRegistered, which also checks expiry.
			if (bo.result == RegisteredRecordClient.RESULT_REGISTERED) {
				count++;
			}
			strbufOut.append(bo.rid);
			strbufOut.append(", ");
			strbufOut.append(bo.result);
			strbufOut.append(", \"");
			strbufOut.append(bo.urlAlias);
			strbufOut.append("\", \"");
			strbufOut.append(bo.urlOriginal);
			strbufOut.append("\", ");
			strbufOut.append(bo.expires);
			strbufOut.append(", ");
			strbufOut.append(bo.rateResend);
			strbufOut.append(", \"");
			if (bo.timeUpdate > 0) {
				// 0 is init state
				strbufOut.append(new java.util.Date(bo.timeUpdate));
			}
			strbufOut.append("\", ");
			// Remaining lifetime in seconds: timeUpdate 1,000,000 ms, expires 3600 and curr
			// 2,000,000 ms give 1000 + 3600 - 2000 = 2600.
			if (curr < bo.timeUpdate + bo.expires * 1000) {
				strbufOut.append(bo.timeUpdate/1000 + bo.expires - curr/1000);
			} else {
				strbufOut.append("expired");
			}
			strbufOut.append('\n');
		}
		strbufOut.append("total are ");
		strbufOut.append(size());
		strbufOut.append(" record(s)\n");
		strbufOut.append("registered are ");
		strbufOut.append(count);
		strbufOut.append(" record(s)\n");
		return strbufOut.toString();
	}

	/**
	 * 登録済みで有効期限内のレコード数
	 * @return int
	 */
	public int sizeRegistered() {
		int count = 0;
		long curr = System.currentTimeMillis();
		for (int i = 0; i < elementCount; i++) {
			if (elementData[i] == null) {
				continue;
			}
			RegisteredRecordClient bo = (RegisteredRecordClient) elementData[i];
			// A record counts only if its result is registered and the current time has not passed
			// timeUpdate plus expires seconds.
			if (bo.result == RegisteredRecordClient.RESULT_REGISTERED
					&& curr <= bo.timeUpdate + bo.expires * 1000) {
				count++;
			}
		}
		return count;
	}

}
