package com.galvetix.siptool.haman;

import java.io.PrintStream;
import java.util.Properties;

/**
 * The action "toprimary": makes the local SIP server the primary one, through the handler that
 * the web admin sets in firstaction.
 */
public class HaActionToPrimary extends HaManager.HaAction
{
	public interface ToPrimaryInterface
	{
		public void switchToPrimary(Properties propFor, PrintStream out) throws Exception;
	}

	public static ToPrimaryInterface firstaction = null;

	public void execute(Properties prop, PrintStream out) throws Exception
	{
		if (firstaction == null)
			throw new IllegalStateException("no handler for toprimary");
		firstaction.switchToPrimary(prop, out);
	}
}
