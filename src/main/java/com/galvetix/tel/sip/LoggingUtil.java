/*
 * Deletes dated log output older than a cutoff under a base directory laid out as year, then
 * month, then files named prefix.yyyyMMdd ending in .log. Year directories before the cutoff year
 * are removed whole. Inside the cutoff year, month directories before the cutoff month are removed
 * whole. In the cutoff month directory, only files with a listed prefix and a date part before the
 * cutoff day are removed.
 */
package com.galvetix.tel.sip;

import com.galvetix.lite.LibCache;
import com.galvetix.lite.StrBuf;
import com.galvetix.util.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <BR>[説 明] ログを削除する。
 */
public class LoggingUtil {
	public static void deleteOlder(
		File base,
		String[] sFiles,
		Date deleteOlderDate) {
		String sTargetDay =
			new SimpleDateFormat("yyyyMMdd").format(deleteOlderDate);

		String year = null;
		String month = null;
		String day = null;
		year = sTargetDay.substring(0, 4);
		month = sTargetDay.substring(4, 6);
		day = sTargetDay.substring(6, 8);

		//baseにあるdirでyearより以前のものを削除する。
		File[] files = base.listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			if (!files[i].isDirectory())
				continue;

			String fileName = files[i].getName();
			// Only four-character names starting with 2 are treated as years; at fixed width,
			// string order equals numeric order.
			if (fileName.length() != 4
				|| fileName.charAt(0) != '2'
				|| fileName.compareTo(year) >= 0)
				continue;

			// deleteYear
			FileUtil.deleteDirOrFile(files[i]);
		}

		// year directory をつくる
		File yearDirectory = null;
		{
			// LibCache を使おう...
			StrBuf sb = LibCache.getSharedStrBuf();
			synchronized (sb) {
				sb.setLength(0);
				yearDirectory =
					new File(
						sb
							.append(base.getAbsolutePath())
							.append("/")
							.append(year)
							.toString());
			}
		}
		if (!yearDirectory.isDirectory())
			return;
		//baseにある月をみて、 month以前のものを削除する
		File[] yearfiles = yearDirectory.listFiles();
		for (int i = 0; i < yearfiles.length; i++) {
			if (!yearfiles[i].isDirectory())
				continue;

			String monthFile = yearfiles[i].getName();
			if (monthFile.length() != 2)
				continue;

			// Two-digit month names compare correctly as strings, and the cutoff month itself is
			// kept.
			if (monthFile.compareTo(month) < 0) {
				// yeardir-->monthdir-->yyyymmyy.log
				FileUtil.deleteDirOrFile(yearfiles[i]);
			}
		}

		File monthDirectory = null;
		{
			// LibCache を使おう...
			StrBuf sb = LibCache.getSharedStrBuf();
			synchronized (sb) {
				sb.setLength(0);
				monthDirectory =
					new File(
						sb
							.append(yearDirectory.getAbsolutePath())
							.append("/")
							.append(month)
							.toString());
			}
		}
		if (!monthDirectory.isDirectory())
			return;
		File[] monthfiles = monthDirectory.listFiles();
		for (int i = 0; i < monthfiles.length; i++) {
			String monthFile = monthfiles[i].getName();

			for (int j = 0; j < sFiles.length; j++) {
				int length = sFiles[j].length() + 1;
				// 12 = 日付 8 桁 + ".log"
				if (monthFile.length() >= length + 12
					&& monthFile.startsWith(sFiles[j])
					&& monthFile.charAt(sFiles[j].length()) == '.'
					&& monthFile.endsWith(".log")) {

					String sdayValue =
						monthFile.substring(length, length + 8);
					if (sdayValue.compareTo(sTargetDay) < 0) {
						// yeardir-->monthdir-->yyyymmyy.log
						monthfiles[i].delete();
					}
				}
			}
		}
	}

	/**
	 * Runs a cleanup of a fixed directory with the current time as cutoff, which deletes only
	 * entries dated before today.
	 */
	public static void main(String[] arg) {
		LoggingUtil.deleteOlder(
			new File(
				"D:/user/sample/backup/030925/sipadmin/WEB-INF/work/sv/log"),
			new String[] { "session", "sv" },
			new Date(System.currentTimeMillis()));
	}
}
