/*
 * Builds identifier strings for the running process from one shared counter, the clock, a settable
 * key, the local host address and the product version. uniqID() hashes four counter-prefixed
 * strings into hex parts and joins them with '-', optionally adding "@address". The no-argument
 * uniqTag() and uniqCnt() also advance the counter, and these three share the class lock.
 * uniqTag(String) instead hashes the fixed tagUniq with its argument. getLocalAddr() caches the
 * first address lookup for all later IDs.
 */
package com.galvetix.str;

import com.galvetix.common.ProductInfo;
import com.galvetix.net.AddressCommon;
import com.galvetix.net.IFstat;

public class StrID {
	static String localhostname = null;
	/**
	 * The startup clock modulo 1024 gives a value in 0..1023, and cntUniqNum starts from it.
	 */
	static int uniqNum = (int)(System.currentTimeMillis() % 1024);
	static int cntUniqNum = uniqNum;
	static String keyUniq = "galvetix";
	
	/**
	 * Fixed at class load from uniqNum and the loading thread's hash, so it stays the same for the
	 * whole run.
	 */
	public static String tagUniq = 
		Integer.toHexString(uniqNum + Thread.currentThread().hashCode());

	static boolean flagAddIPaddr = true;
	
	public static void setFlagAddIPaddr(boolean val) {
		flagAddIPaddr = val;
	}
	public static boolean getFlagAddIPaddr() {
		return flagAddIPaddr;
	}

	/**
	 * The counter advances four times per call, once per part, so even parts hashed from the same
	 * text get different counter prefixes. Integer.toHexString writes a negative hash as eight hex
	 * digits in two's complement.
	 */
	public static synchronized String uniqID() {
		cntUniqNum++;
		StringBuilder str = 
			new StringBuilder(StrUtil.stringSizeOfInt(cntUniqNum) + 13);
		str.append(cntUniqNum);
		str.append(System.currentTimeMillis());
		String hexTime = Integer.toHexString(str.toString().hashCode());
		
		cntUniqNum++;
		str = new StringBuilder(
				StrUtil.stringSizeOfInt(cntUniqNum) + keyUniq.length());
		str.append(cntUniqNum);
		str.append(keyUniq);
		String hexKey = Integer.toHexString(str.toString().hashCode());

		cntUniqNum++;
		// An empty string here, when no address was found, still feeds the hash and only
		// suppresses the "@" suffix.
		String localaddr_ = getLocalAddr();
		str = new StringBuilder(
				StrUtil.stringSizeOfInt(cntUniqNum) + localaddr_.length());
		str.append(cntUniqNum);
		str.append(localaddr_);
		String hexAddr = Integer.toHexString(str.toString().hashCode());
		
		cntUniqNum++;
		str = new StringBuilder(StrUtil.stringSizeOfInt(cntUniqNum) 
				+ ProductInfo.productVersion.length());
		str.append(cntUniqNum);
		str.append(ProductInfo.productVersion);
		String hexHost = Integer.toHexString(str.toString().hashCode());

		// id = time-key-addr-version[@localaddr]
		int sizeID = hexTime.length() + hexKey.length()
				+ hexAddr.length() + hexHost.length() + 3;
		// This sizing condition must match the append condition below, or the builder's capacity
		// estimate will be wrong.
		if (flagAddIPaddr) {
			if (localaddr_.length() > 0) {
				sizeID += localaddr_.length() + 1;
			}
		}
		
		str = new StringBuilder(sizeID);
		str.append(hexTime);
		str.append('-');
		str.append(hexKey);
		str.append('-');
		str.append(hexAddr);
		str.append('-');
		str.append(hexHost);
		if (flagAddIPaddr) {
			if (localaddr_.length() > 0) {
				str.append('@');
				str.append(localaddr_);
			}
		}
		
		return str.toString();
	}

	public static void setUniqKey(String str) {
		keyUniq = str;
	}
	public static String getUniqKey() {
		return keyUniq;
	}

	/**
	 * The tag is 'b', the hex hash of counter plus current time, then the product code.
	 */
	public static synchronized String uniqTag() {
		cntUniqNum++;
		StringBuilder str = 
			new StringBuilder(StrUtil.stringSizeOfInt(cntUniqNum) + 13);
		str.append(cntUniqNum);
		str.append(System.currentTimeMillis());
		String res = Integer.toHexString(str.toString().hashCode());

		// tag = "b" hex_value ProductInfo.productCode
		str = new StringBuilder(2 + res.length());
		str.append('b');
		str.append(res);
		str.append(ProductInfo.productCode);
		return str.toString();
	}
	/**
	 * It is not synchronized and leaves the counter alone: within one run, equal arguments always
	 * give equal tags.
	 */
	public static String uniqTag(String str0) {
		StringBuilder str = 
			new StringBuilder(tagUniq.length() + str0.length());
		str.append(tagUniq);
		str.append(str0);
		String res = Integer.toHexString(str.toString().hashCode());

		// tag = "b" hex_value ProductInfo.productCode
		str = new StringBuilder(2 + res.length());
		str.append('b');
		str.append(res);
		str.append(ProductInfo.productCode);
		return str.toString();
	}
	
	public static synchronized int uniqCnt() {
		// Returns the value before the increment.
		return cntUniqNum++;
	}
	public static int uniqNum() {
		return uniqNum;
	}
	
	/**
	 * Lazy cache with no lock. Once it is set, even to "" after a failed lookup, the address is
	 * never looked up again.
	 */
	public static String getLocalAddr() {
		if (localhostname == null) {
			IFstat addr_pack = AddressCommon.iftable.getAnyway();
			if (addr_pack != null) {
				localhostname = addr_pack.addr.getHostAddress();
			}
			if (localhostname == null) {
				localhostname = "";
			}
		}
		return localhostname;
	}
}
