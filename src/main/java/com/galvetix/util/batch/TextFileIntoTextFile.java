/*
 * Reads the replacement text from the file args[2] as MS932, then runs TextIntoTextFile on
 * args[0], replacing args[1].
 */
package com.galvetix.util.batch;

import com.galvetix.util.IOUtil;

import java.io.File;

public class TextFileIntoTextFile {
	public static void main(String[] args) throws Exception {
		String patchText = IOUtil.readStringFromFile(new File(args[2]), "MS932");
		TextIntoTextFile.exec(new File(args[0]), args[1], patchText);
	}
}
