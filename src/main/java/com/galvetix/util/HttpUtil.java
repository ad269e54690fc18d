package com.galvetix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Servlet response helpers.
 */
public class HttpUtil {

	/**
	 * Sends file as a download named name with the given content type.
	 */
	public static void downloaded(HttpServletResponse res, File file, String name, String contentType)
			throws IOException {
		res.setContentType(contentType);
		res.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
		res.setContentLength((int) file.length());
		FileInputStream in = new FileInputStream(file);
		try {
			OutputStream out = res.getOutputStream();
			byte[] buf = new byte[8192];
			int r;
			while ((r = in.read(buf)) >= 0)
				out.write(buf, 0, r);
			out.flush();
		} finally {
			in.close();
		}
	}
}
