package com.galvetix.common;

/**
 * Static holder for the product identity, shared across the whole process. The setters overwrite
 * the values for every caller.
 */
abstract public class ProductInfo
{

	public static String productName    = "";
	public static String productVersion = "";
	public static String productRevision = "";
	public static String date       = "";
	public static String copyright  = "";

	public static String getProductName()
	{
		return productName;
	}
	public static String getVersion()
	{
		return productVersion;
	}
	public static String getRevision()
	{
		return productRevision;
	}
	public static String getDate()
	{
		return date;
	}
	public static String getCopyright()
	{
		return copyright;
	}
	public static void setProductName(String nm)
	{
		productName = nm;
	}
	public static void setVersion(String ver)
	{
		productVersion = ver;
	}
	public static void setRevision(String rev)
	{
		productRevision = rev;
	}
	public static void setDate(String dt)
	{
		date = dt;
	}
	public static void setCopyright(String cpr)
	{
		copyright = cpr;
	}
	public static String getInfo()
	{
		// Returns null, not empty text, while no product name is set.
		if (productName == null || productName.length() == 0) return null;

		StringBuffer sb = new StringBuffer();
		sb.append(productName);
		// The revision is appended only when a version is set, and the version itself is not part
		// of the text.
		if (productVersion != null && productVersion.length() > 0) {
			sb.append(" (rev.").append(productRevision).append(')');
		}
		return sb.toString();
	}
}
