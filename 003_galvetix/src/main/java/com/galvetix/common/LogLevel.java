/*
 * Bit-flag log levels with separate console and file masks; Logging's print methods test each mask
 * against a level to choose where text goes.
 */
package com.galvetix.common;

public class LogLevel
{
	public static final int LOG_LEVEL_SILENT = 0x00;

	public static final int LOG_LEVEL_SYSTEM = 0x01;
	public static final int LOG_LEVEL_ERROR = 0x02;
	public static final int LOG_LEVEL_WARNING = 0x04;
	public static final int LOG_LEVEL_EXCEPTION = 0x08;
	public static final int LOG_LEVEL_STATUS = 0x10;
	public static final int LOG_LEVEL_DETAIL = 0x20;

	public static final int LOG_LEVEL_DEBUG = 0x40;
	public static final int LOG_LEVEL_ALL = 0xff;

	public int console = LOG_LEVEL_SILENT;
	public int file = LOG_LEVEL_SILENT;

	public LogLevel(int console, int file)
	{
		this.console = console;
		this.file = file;
	}

	public boolean Require(int level)
	{
		// True when either mask shares a bit with level, e.g. console 0x06 with level 0x04 gives
		// true.
		if ((console & level) == 0 && (file & level) == 0)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

}
