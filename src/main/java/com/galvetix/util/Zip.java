package com.galvetix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Packs a folder into a zip file and unpacks it again.
 */
public class Zip {

	/**
	 * Writes every file under dir into zipfile, named by its path relative to dir with '/'.
	 */
	public static void execute(String dir, String zipfile) throws IOException {
		File root = new File(dir);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipfile));
		try {
			add(out, root, "");
		} finally {
			out.close();
		}
	}

	private static void add(ZipOutputStream out, File dir, String path) throws IOException {
		File[] fs = dir.listFiles();
		if (fs == null)
			return;
		for (int i = 0; i < fs.length; i++) {
			String name = path + fs[i].getName();
			if (fs[i].isDirectory()) {
				out.putNextEntry(new ZipEntry(name + "/"));
				out.closeEntry();
				add(out, fs[i], name + "/");
			} else {
				out.putNextEntry(new ZipEntry(name));
				FileInputStream in = new FileInputStream(fs[i]);
				try {
					copy(in, out);
				} finally {
					in.close();
				}
				out.closeEntry();
			}
		}
	}

	/**
	 * Unpacks every entry of zip under dir.
	 */
	public static void extractAll(File zip, File dir) throws IOException {
		ZipFile zf = new ZipFile(zip);
		try {
			for (Enumeration en = zf.entries(); en.hasMoreElements();) {
				ZipEntry ze = (ZipEntry) en.nextElement();
				File f = new File(dir, ze.getName());
				String root = dir.getCanonicalPath();
				String fp = f.getCanonicalPath();
				if (!fp.equals(root) && !fp.startsWith(root + File.separator))
					throw new IOException("Zip entry lies outside target folder: " + ze.getName());
				if (ze.isDirectory()) {
					f.mkdirs();
					continue;
				}
				f.getParentFile().mkdirs();
				InputStream in = zf.getInputStream(ze);
				FileOutputStream out = new FileOutputStream(f);
				try {
					copy(in, out);
				} finally {
					out.close();
					in.close();
				}
			}
		} finally {
			zf.close();
		}
	}

	private static void copy(InputStream in, java.io.OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int r;
		while ((r = in.read(buf)) >= 0)
			out.write(buf, 0, r);
	}
}
