package com.galvetix.util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Moves a file to and from a Base64 text, e.g. to pass it through a web form.
 */
public class Base64Util {

	/**
	 * The contents of the file in Base64, or null when it can not be read.
	 */
	public String encode(String filename) {
		try {
			return Base64.getEncoder().encodeToString(Files.readAllBytes(new File(filename).toPath()));
		} catch (Exception e) {
			Dump.out.error("", e);
			return null;
		}
	}

	/**
	 * Writes the decoded text to the file. false when the text is no Base64 or the file can not be
	 * written.
	 */
	public boolean decode(String filename, String b64) {
		try {
			byte[] b = Base64.getMimeDecoder().decode(b64.trim());
			FileOutputStream out = new FileOutputStream(filename);
			try {
				out.write(b);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			Dump.out.error("", e);
			return false;
		}
	}
}
