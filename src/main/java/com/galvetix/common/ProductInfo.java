/*
 * Holds product identity in mutable static fields with plain getters and setters, and getInfo
 * composes a display string from them. That string is cached the first time it is built, so setter
 * calls made afterwards do not change what getInfo returns. Setup must therefore finish before its
 * first call.
 */
package com.galvetix.common;

public abstract class ProductInfo {
	public static String productName = "Acme Stack";
	public static String productCode = "t";
  	public static String productVersion = "";
  	public static String productRevision = "0";

	public static String date = "";

	public static String copyright = "Copyright (C) 2002-2064 Acme Works Ltd.  All rights reserved.";
	public static String companyName = "Acme Works Ltd.";

	public static int edition = 0;
	public static int oemCode = 0;
	public static boolean bPrimary = true;

	public static boolean bHidden = false;
	public static boolean bHiddenVer = false;

	/**
	 * Edition labels, indexed by edition; while null, no label is added.
	 */
	public static String[] tblEdition= null;

	public static String getProductName() {
		return productName;
	}

	public static String getProductCode() {
		return productCode;
	}

	public static String getVersion() {
		return productVersion;
	}

	public static String getRevision() {
		return productRevision;
	}

	public static String getDate() {
		return date;
	}

	public static String getCopyright() {
		return copyright;
	}

	public static String getCompanyName() {
		return companyName;
	}

	public static void setProductName(String v) {
		productName = v;
	}

	public static void setProductCode(String v) {
		productCode = v;
	}

	public static void setVersion(String v) {
		productVersion = v;
	}

	public static void setRevision(String v) {
		productRevision = v;
	}

	public static void setDate(String v) {
		date = v;
	}

	public static void setCopyright(String v) {
		copyright = v;
	}

	public static void setCompanyName(String v) {
		companyName = v;
	}

	/**
	 * Cache for getInfo; it stays null until a string is built.
	 */
	private static String szProductInfo = null;
	public static String getInfo() {
		if (szProductInfo != null) {
			return szProductInfo;
		}
		// Returning null here leaves the cache empty, so a later call can still build the string
		// once hidden is cleared or a name is set.
		if (bHidden || productName == null || productName.length() == 0) {
			return null;
		}

		StringBuilder buf = new StringBuilder(30);
		buf.append(productName);
		// A non-empty version only switches the revision on: with version 2 and revision 0 the
		// name is followed by " rev.0", and the version text itself is not appended.
		if (!bHiddenVer) {
			if (productVersion != null && productVersion.length() > 0) {
				buf.append(" rev.");
				buf.append(productRevision);
			}
			// When the table is set, edition has to be a valid index into it; a null entry adds
			// nothing.
			if (tblEdition != null && tblEdition[edition] != null) {
				buf.append(' ');
				buf.append(tblEdition[edition]);
			}
		}
		szProductInfo = buf.toString();
		return szProductInfo;
	}

	public static void setHidden(boolean b) {
		bHidden = b;
	}

	public static void setHiddenVersion(boolean b) {
		bHiddenVer = b;
	}

	public static void setEdition(int v) {
		edition = v;
	}

	public static void setOemCode(int code) {
		oemCode = code;
	}

}
