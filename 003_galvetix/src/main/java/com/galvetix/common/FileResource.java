/*
 * Tracks a file name with two timestamps: updateInfo records the current time and, when the named
 * file exists, its modification time, otherwise null.
 */
package com.galvetix.common;

import java.io.File;
import java.util.Date;

public class FileResource
{
	public String fname = null;		// file name

	public Date timeUpdate = null;		// time file getting in memory
	public Date timeFileModified = null;	// file modification time

	public FileResource()
	{
	}

	public void updateInfo()
	{
		timeUpdate = new Date(System.currentTimeMillis());
		
		if (fname != null)
		{
			try
			{
				File file = new File(fname);
				if (file.exists())
				{
					timeFileModified = new Date(file.lastModified());
					return;
				}
			}
			catch (Exception e) { }
		}
		timeFileModified = null;
		return;
	}

}
