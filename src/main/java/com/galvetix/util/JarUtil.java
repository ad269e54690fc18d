package com.galvetix.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads entries of a jar (zip) file.
 */
public class JarUtil {

	/**
	 * The text of the entry in the given encoding, or null when the jar has no such entry.
	 */
	public static String extractToString(File jar, String entry, String encoding) throws IOException {
		ZipFile zf = new ZipFile(jar);
		try {
			ZipEntry ze = zf.getEntry(entry);
			if (ze == null)
				return null;
			InputStream in = zf.getInputStream(ze);
			try {
				return new String(IOUtil.toByteArrayUntilEOF(in), encoding);
			} finally {
				in.close();
			}
		} finally {
			zf.close();
		}
	}
}
