/*
 * Typed access to one Properties table, held in the public field pr, optionally filled from a file
 * whose name is kept in the inherited fname. Getters trim values. Those given a default fall back
 * to it when the key is missing or blank, when parsing fails, or when a number is outside an
 * inclusive range, while getters without a default let the parse exception through. load replaces
 * the table's contents from the file, loadMerge layers another file over them, and setters write
 * values back as strings.
 */
package com.galvetix.common;

import com.galvetix.secure.Crypt;
import com.galvetix.str.StrUtil;

import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;

public class Envrnmt extends FileResource {

	public Properties pr = null;

	public static final byte FLAG_AUTO = 0;
	public static final byte FLAG_ON = 1;
	public static final byte FLAG_OFF = 2;

	public Envrnmt() {
		pr = new Properties();
	}

	public Envrnmt(String fname) throws Exception {

		pr = new Properties();
		load(fname);
	}

	/**
	 * Keeps the caller's Properties object itself, so later changes through either reference show
	 * in both; load(null) clears fname so no file is read.
	 */
	public Envrnmt(Properties pr) throws Exception {
		this.pr = pr;
		load(null);
	}

	public void load(String fname) throws Exception {
		this.fname = fname;
		load();
	}

	/**
	 * The table is cleared before the file is opened, so if opening throws, pr is left empty.
	 */
	public void load() throws Exception {
		updateInfo();
		if (fname != null) {
			pr.clear();
			FileInputStream in = new FileInputStream(fname);
			try {
				pr.load(in);
			} finally {
				in.close();
			}
		}
	}

	// / Get key set as string
	public String getStr(String key) {
		return pr.getProperty(key);
	}

	public String getStr(String key, String def) {
		return pr.getProperty(key, def);
	}

	public String getStrTrim(String key) {
		String s = pr.getProperty(key);
		if (s != null) {
			return s.trim();
		} else {
			return null;
		}
	}

	/**
	 * Both the stored value and def are trimmed; null comes back only when the key is missing and
	 * def is null.
	 */
	public String getStrTrim(String key, String def) {
		String s = pr.getProperty(key, def);
		if (s != null) {
			return s.trim();
		} else {
			return null;
		}
	}

	public void setStr(String key, String value) {
		pr.setProperty(key, value);
	}

	public String getFilePath(String dirID, String fileID) {
		return getFilePath(dirID, fileID, null);
	}

	/**
	 * Paths starting with / or with a drive letter and colon are returned as they are; others get
	 * the directory prefix, so file logs\a.txt with dir C:\app gives C:/app/logs/a.txt, and an
	 * empty dir leaves logs/a.txt.
	 */
	public String getFilePath(String dirID, String fileID, String def) {
		String f = getStrTrim(fileID, def);
		if (f == null) {
			return null;
		} else {
			f = f.replace('\\', '/').trim();
			if (f.startsWith("/")
					|| (f.length() >= 2 && f.charAt(1) == ':')) {
				return f;
			} else {
				String d = getStrTrim(dirID, "").replace('\\', '/').trim();
				if (d.length() > 0 && !d.endsWith("/")) {
					d += "/";
				}
				return (d + f);
			}
		}
	}

	public boolean getFlag(String key, boolean def) {
		String s = getStrTrim(key);
		if (s != null && s.length() > 0) {
			return StrUtil.detectFlag(s, def);
		} else {
			return def;
		}
	}

	public byte getFlagOrAuto(String key, byte def) {
		String s = getStrTrim(key);
		if (s != null && s.length() > 0) {
			return StrUtil.detectFlagOrAuto(s, def);
		} else {
			return def;
		}
	}

	/**
	 * Only a missing or blank value falls back to def; any other text goes straight to
	 * StrUtil.hex2int.
	 */
	public int getHexInt(String key, int def) {
		String s = getStrTrim(key);
		if (s != null && s.length() > 0) {
			return StrUtil.hex2int(s);
		} else {
			return def;
		}
	}

	public short getHexShort(String key, short def) {
		String s = getStrTrim(key);
		if (s != null && s.length() > 0) {
			return StrUtil.hex2short(s);
		} else {
			return def;
		}
	}

	/**
	 * Properties.clone copies the table, so settings on the copy stay apart from this one; the
	 * copy has no file name.
	 */
	public Envrnmt duplicate() throws Exception {
		return new Envrnmt((Properties) pr.clone());
	}

	// / Get key set as integer
	public int getInt(String key) {
		// A missing key passes null to Integer.parseInt, which throws NumberFormatException.
		return Integer.parseInt(getStrTrim(key));
	}

	public int getInt(String key, int def) {
		String s = getStrTrim(key);
		if (s != null && s.length() > 0) {
			try {
				return Integer.parseInt(s);
			} catch (Exception e) {
			}
		}
		return def;
	}

	/**
	 * Bounds are inclusive and def is not checked against them: with min 1 and max 10, 10 is
	 * returned and 0 or 11 give def.
	 */
	public int getInt(String key, int def, int min, int max) {
		String s = getStrTrim(key);
		if (s != null && s.length() > 0) {
			try {
				int i = Integer.parseInt(s);
				if (i < min || i > max) {
					return def;
				} else {
					return i;
				}
			} catch (Exception e) {
			}
		}
		return def;
	}

	// / Get key set as long integer
	public long getLong(String key) {
		return Long.parseLong(getStrTrim(key));
	}

	public long getLong(String key, long def) {
		String s = getStrTrim(key);
		if (s != null && s.length() > 0) {
			try {
				return Long.parseLong(s);
			} catch (Exception e) {
			}
		}
		return def;
	}

	public long getLong(String key, long def, long min, long max) {
		String s = getStrTrim(key);
		if (s != null && s.length() > 0) {
			try {
				long l = Long.parseLong(s);
				if (l < min || l > max) {
					return def;
				} else {
					return l;
				}
			} catch (Exception e) {
			}
		}
		return def;
	}

	// / Get key set as short
	public short getShort(String key) {
		return Short.parseShort(getStrTrim(key));
	}

	public short getShort(String key, short def) {
		String s = getStrTrim(key);
		if (s != null && s.length() > 0) {
			try {
				return Short.parseShort(s);
			} catch (Exception e) {
			}
		}
		return def;
	}

	public short getShort(String key, short def, short min, short max) {
		String s = getStrTrim(key);
		if (s != null && s.length() > 0) {
			try {
				short b = Short.parseShort(s);
				if (b < min || b > max) {
					return def;
				} else {
					return b;
				}
			} catch (Exception e) {
			}
		}
		return def;
	}

	// / Get key set as byte
	public byte getByte(String key) {
		return Byte.parseByte(getStrTrim(key));
	}

	public byte getByte(String key, byte def) {
		String s = getStrTrim(key);
		if (s != null && s.length() > 0) {
			try {
				return Byte.parseByte(s);
			} catch (Exception e) {
			}
		}
		return def;
	}

	public byte getByte(String key, byte def, byte min, byte max) {
		String s = getStrTrim(key);
		if (s != null && s.length() > 0) {
			try {
				byte b = Byte.parseByte(s);
				if (b < min || b > max) {
					return def;
				} else {
					return b;
				}
			} catch (Exception e) {
			}
		}
		return def;
	}

	public void setFlag(String key, boolean val) {
		pr.setProperty(key, val ? "true" : "false");
	}

	public void setInt(String key, int val) {
		pr.setProperty(key, Integer.toString(val));
	}

	public void setLong(String key, long val) {
		pr.setProperty(key, Long.toString(val));
	}

	public void setShort(String key, short val) {
		pr.setProperty(key, Short.toString(val));
	}

	public void setByte(String key, byte val) {
		pr.setProperty(key, Byte.toString(val));
	}

	/**
	 * Splits at the first '=', so 'a = b=c' stores key a with value b=c; a line with no '=' or
	 * starting with '=' is ignored.
	 */
	public void setLine(String line) {
		int p = line.indexOf('=');
		if (p > 0) {
			pr.setProperty(line.substring(0, p).trim(), line.substring(p + 1).trim());
		}
	}

	/**
	 * Writes one 'key = value' line per entry, each ended with CRLF; propertyNames also walks any
	 * defaults table, in no fixed order.
	 */
	public String dump() {
		String key;
		Enumeration enumeration = pr.propertyNames();
		StringBuilder sbuf = new StringBuilder();
		while (enumeration.hasMoreElements()) {
			key = (String) enumeration.nextElement();
			String val = pr.getProperty(key);
			sbuf.append(key);
			sbuf.append(" = ");
			sbuf.append(val);
			sbuf.append("\r\n");
		}
		return sbuf.toString();
	}

	/**
	 * Does not clear pr first, so keys missing from the file keep their values, and fname is left
	 * unchanged.
	 */
	public void loadMerge(String fname) throws Exception {
		FileInputStream in = new FileInputStream(fname);
		try {
			pr.load(in);
		} finally {
			in.close();
		}
	}

	// / Sets the value only if the key is not present yet
	public void setStrIfNotExist(String name, String table) {
		if (!pr.containsKey(name)) {
			pr.setProperty(name, table);
		}
	}

	public String getPassword(String key) {
		return getPassword(key, null);
	}

	/**
	 * A key.crypt entry wins when present and Crypt.decrypt succeeds; if it is absent or
	 * decryption throws, the plain key is used, then def. For db.pass, db.pass.crypt is tried
	 * before db.pass.
	 */
	public String getPassword(String key, String def) {
		try {
			String encrypted = getStrTrim(key + ".crypt");
			if (encrypted != null) {
				return Crypt.decrypt(encrypted);
			}
		} catch (Exception e) {
		}
		String plainpass = getStrTrim(key);
		if (plainpass == null) {
			plainpass = def;
		}
		return plainpass;
	}
}
