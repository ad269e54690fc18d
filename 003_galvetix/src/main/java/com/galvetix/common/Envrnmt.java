/*
 * Key/value settings held in a java.util.Properties, optionally read from a file, with typed
 * getters and setters. load(fname) stores the name and calls load(). load() first records
 * timestamps through the inherited updateInfo. Then, when a name is set, it clears the table and
 * reads the file, so keys no longer in the file disappear. Getters that take a default fall back
 * on missing or empty values, and getFilePath joins a directory key with a file key.
 */
package com.galvetix.common;

import com.galvetix.str.StrUtil;

import java.io.FileInputStream;
import java.util.Properties;

public class Envrnmt extends FileResource
{
	public Properties pr = null;

	public Envrnmt()
	{
		pr = new Properties();
	}

	public Envrnmt(String fname) throws Exception
	{
		pr = new Properties();

		load(fname);
	}

	public Envrnmt(Properties prop) throws Exception
	{
		pr = prop;

		// Passing null keeps the supplied table as it is and only refreshes the timestamps.
		load((String) null);
	}

	/**
		Load environment file.

		@param fname environment file
	*/
	public void load(String fname) throws Exception
	{
		this.fname = fname;

		load();
	}

	public void load() throws Exception
	{
		updateInfo();

		if (fname != null)
		{
			pr.clear();
			// The stream is closed in finally even when parsing throws.
			FileInputStream in = new FileInputStream(fname);
			try
			{
				pr.load(in);
			}
			finally
			{
				in.close();
			}
		}
	}

	public String getStr(String key)
	{
		return pr.getProperty(key);
	}

	public String getStr(String key, String def)
	{
		return pr.getProperty(key, def);
	}

	public int getInt(String key)
	{
		return Integer.parseInt(pr.getProperty(key));
	}

	public int getInt(String key, int def)
	{
		String str = pr.getProperty(key);
		// Missing, empty or non-numeric values all yield def, because the parse error is
		// swallowed.
		if (str != null && str.length() > 0)
		{
			try
			{
				return Integer.parseInt(str);
			}
			catch (Exception e)
			{ }
		}
		return def;
	}

	public long getLong(String key)
	{
		return Long.parseLong(pr.getProperty(key));
	}

	public long getLong(String key, long def)
	{
		String str = pr.getProperty(key);
		if (str != null && str.length() > 0)
		{
			try
			{
				return Long.parseLong(str);
			}
			catch (Exception e)
			{ }
		}
		return def;
	}

	public void setStr(String key, String st)
	{
		pr.setProperty(key, st);
	}

	public void setInt(String key, int n)
	{
		pr.setProperty(key, String.valueOf(n));
	}

	public void setLong(String key, long n)
	{
		pr.setProperty(key, String.valueOf(n));
	}

	public String getFilePath(String dkey, String fkey)
	{
		return getFilePath(dkey, fkey, null);
	}

	public String getFilePath(String dkey, String fkey, String def)
	{
		String fpath = pr.getProperty(fkey, def);
		if (fpath == null) return null;

		fpath = fpath.replace('\\', '/').trim();
		// Absolute paths, with a leading slash or a drive letter such as C:, are returned
		// unchanged.
		if (fpath.startsWith("/") || (fpath.length() >= 2 && fpath.charAt(1) == ':'))
		{
			return fpath;
		}
		else
		{
			String dpath = pr.getProperty(dkey, "").replace('\\', '/').trim();
			if (dpath.length() > 0 && !dpath.endsWith("/"))
				dpath = new StringBuffer().append(dpath).append('/').toString();

			// Example: a dkey value of dir\logs and an fkey value of app.txt give
			// dir/logs/app.txt, while an empty dkey leaves fpath as is.
			return new StringBuffer().append(dpath).append(fpath).toString();
		}
	}

	/**
		This method is used to detect ON/OFF, TRUE/FALSE, etc.

		@param key Option Key.
		@param def Default value.

		@return Specified value. If value is not specified or detected, default returns.
	*/
	public boolean getFlag(String key, boolean def)
	{
		String val = pr.getProperty(key);
		if (val != null && val.length() > 0)
		{
			return StrUtil.detectFlag(val, def);
		}
		else
		{
			return def;
		}
	}

	public int getHex(String key, int def)
	{
		String str = pr.getProperty(key);
		if (str != null && str.length() > 0)
		{
			return StrUtil.hex2int(str);
		}
		return def;
	}

}
