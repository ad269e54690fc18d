/*
 * Converts request parameters into HashMaps and back. createRequestHashMap chooses by
 * Content-Type: without a boundary it copies the container's parameters and re-decodes each value
 * into the given encoding; with one it passes the body to parseMultipart. parseMultipart reads the
 * body line by line and takes the field name, file name and content type from each part's headers.
 * It then has readContentByteArray collect the part body in memory, or contentToFile spool it to a
 * temporary file; both stop at the next boundary line. hashParamToString goes the other way and
 * builds a URL-encoded query string from such a map.
 */
package com.galvetix.web;

import com.galvetix.lite.StrBuf;
import com.galvetix.util.IOUtil;
import com.galvetix.util.NetUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

public class ParamUtil {

    /**
     * Byte count checked while readContentByteArray collects a part in memory: 5120 * 1024 =
     * 5,242,880.
     */
    public static int MAXMEMORY_READ = 5120 * 1024;

    /**
     * Upper bound for a part spooled to disk: 1000 * 1024 * 1024 = 1,048,576,000 bytes. Crossing
     * it aborts with an IOException, and contentToFile deletes the temporary file.
     */
    public static int MAXFILE_READ = 1000 * 1024 * 1024;

    /**
     * Directory for spooled uploads; while it is null, File.createTempFile uses the system default
     * temporary directory.
     */
    private static File TEMP_DIR = null;

    public static void setTempFileDir(File dir) {
        TEMP_DIR = dir;
    }

    /**
     * Joins entries as key=value pairs separated by &, with both sides encoded by
     * NetUtil.encodeURLParam. A String[] repeats the key once per element, and any other value
     * goes through String.valueOf, so null becomes "null". For example, {a:["1","2"], b:"x"} gives
     * a=1&a=2&b=x, with the pairs in HashMap order.
     */
    public static String hashParamToString(HashMap act_param, String encoding) {
        Set entSet = act_param.entrySet();
        StrBuf param_str = new StrBuf(100);
        Iterator it = entSet.iterator();

        while (it.hasNext()) {
            Map.Entry ent = (Map.Entry) it.next();
            String key_enc = NetUtil.encodeURLParam((String) ent.getKey(), encoding);
            Object value = ent.getValue();

            if (value instanceof String[]) {
                String[] arrv = (String[])value;

                for (int i = 0; i < arrv.length; i++) {
                    String value_enc = NetUtil.encodeURLParam(arrv[i], encoding);

                    // The separator goes before every pair except the first, and each pair
                    // contains at least "=", so the result never starts or ends with &.
                    if (param_str.length() > 0) {
                        param_str.append("&");
                    }

                    param_str.append(key_enc).append("=").append(value_enc);
                }
            } else {
                String value_enc = NetUtil.encodeURLParam(String.valueOf(value), encoding);

                if (param_str.length() > 0) {
                    param_str.append("&");
                }

                param_str.append(key_enc).append("=").append(value_enc);
            }
        }

        return param_str.toString();
    }

    private static String toUnicode(String str, String encoding) {
        if (str == null) {
            return null;
        }

        try {
            return new String(str.getBytes("8859_1"), encoding);
        } catch (UnsupportedEncodingException e) {
            Dump.out.error("", e);
            return str;
        }
    }

    /**
     * Returns field name to String[] for plain forms, or to String[] and FileData values for
     * multipart bodies. fileFields names the multipart file fields that are spooled to disk
     * instead of held in memory.
     */
    public static HashMap createRequestHashMap(HttpServletRequest req, String encoding, Set fileFields)
            throws IOException {
        ServletInputStream in = null;
        String boundary = req.getContentType();
        // A missing Content-Type is treated as empty and so takes the non-multipart path.
        if (boundary == null) {
            boundary = "";
        }

        HashMap result = null;
        int index = boundary.indexOf("boundary=");

        if (index < 0) {
            result = new HashMap();

            Enumeration names = req.getParameterNames();

            while (names.hasMoreElements()) {
                String key = (String) names.nextElement();
                String[] values = req.getParameterValues(key);

                for (int i = 0;i < values.length; i++) {
                    // Turns each value back into its ISO-8859-1 bytes and decodes them with the
                    // requested encoding; this gives the right text when the container decoded the
                    // request as ISO-8859-1. The array from getParameterValues is overwritten in
                    // place.
                    values[i] = new String(values[i].getBytes("8859_1"), encoding);
                }

                result.put(key, values);
            }

        } else {
            // 9 is the length of "boundary="; delimiter lines in the body carry two extra dashes,
            // so "multipart/form-data; boundary=XyZ" gives "--XyZ".
            boundary = "--" + boundary.substring(index + 9);
            in = req.getInputStream();
            result = parseMultipart(boundary, in, encoding, fileFields);
        }

        return result;
    }

    /**
     * Scans for Content-Disposition lines and skips other lines it reads itself, while part bodies
     * are consumed by the helper methods. A later part with the same name replaces an earlier one,
     * because HashMap.put overwrites.
     */
    public static HashMap parseMultipart(String boundary, ServletInputStream in, String encoding, Set fileFields)
            throws IOException {
        HashMap parameter = new HashMap();
        int b = -1;
        byte[] buf = new byte[1024];

        while ((b = in.readLine(buf, 0, buf.length)) != -1) {
            // Drops the trailing LF from the length b returned by readLine, and the CR before it
            // when present.
            String line = new String(buf, 0, b - 1 - ((buf[b - 2] == '\r') ? (1) : (0)));

            String lcLine = line.toLowerCase();

            if (lcLine.startsWith("content-disposition")) {
                int nameValueStartIndex = lcLine.indexOf("name=\"");
                // Indices come from the lower-cased copy, so the match ignores case, while the
                // substring is cut from the original line, so the field name keeps its case.
                // name=" is 6 characters long, so the name starts at start + 6.
                int nameValueEndIndex = lcLine.indexOf("\"", nameValueStartIndex + 7);

                if ((nameValueStartIndex >= 0) && (nameValueEndIndex >= 0)) {
                    String name = line.substring(nameValueStartIndex + 6, nameValueEndIndex);
                    String fileName = null;
                    String contentType = null;

                    // filename=" is 10 characters long; the search starts after the field name's
                    // closing quote.
                    int fileNameStartIndex = lcLine.indexOf("filename=\"", nameValueEndIndex + 2);
                    int fileNameEndIndex = lcLine.indexOf("\"", fileNameStartIndex + 10);

                    if ((fileNameStartIndex >= 0) && (fileNameEndIndex >= 0)) {
                        fileName = line.substring(fileNameStartIndex + 10, fileNameEndIndex);
                    }

                    // read the remaining part headers up to the blank line
                    while ((b = in.readLine(buf, 0, buf.length)) != 2 && b >= 0) {
                        // The enclosing loop stops on a 2-byte line, the bare CRLF that ends the
                        // headers, or at end of stream. These lines are lower-cased whole, so the
                        // stored content type is lower case: the text after the first space, e.g.
                        // "image/png" from "Content-Type: image/png".
                        String line1 = new String(buf, 0, b - 1 - ((buf[b - 2] == '\r') ? (1) : (0))).toLowerCase();

                        if (line1.startsWith("content-type")) {
                            int posi = line1.indexOf(" ");

                            if (posi >= 0) {
                                contentType = line1.substring(posi + 1);
                            }
                        }
                    }

                    // A filename attribute, even an empty one, marks a file part; it is stored as
                    // FileData and skips the text handling below.
                    if (fileName != null) {
                        if (Dump.out.isDebugEnabled()) Dump.out.debug(new StringBuffer().append("binary .. ").append(fileName).append(":").append(contentType).toString());

                        FileData binData = null;

                        // Fields listed in fileFields are spooled to a temporary file; other file
                        // parts are kept as a byte array.
                        if (fileFields.contains(name)) {
                            binData = new FileData(fileName, contentType, contentToFile(in, boundary));
                        } else {
                            binData = new FileData(fileName, contentType, readContentByteArray(in, boundary));
                        }

                        parameter.put(name, binData);
                        continue;
                    }

                    // Text parts are decoded with the caller's encoding and stored as a
                    // one-element String[], the same shape the non-multipart branch produces.
                    String data = new String(readContentByteArray(in, boundary), encoding);
                    if (Dump.out.isDebugEnabled()) Dump.out.debug(new StringBuffer().append("str content ").append(name).append(":").append(data).toString());

                    String[] arrStr = {data};
                    parameter.put(name, arrStr);
                }
            }
        }

        return parameter;
    }

    /**
     * Collects body lines until one starts with the boundary, then returns them without the last 2
     * bytes, the CRLF that belongs to the delimiter; Math.max keeps an empty part from giving a
     * negative length. The closing "--boundary--" also matches, because only the prefix is
     * compared. Reaching end of stream first throws IOException.
     */
    private static byte[] readContentByteArray(ServletInputStream in, String boundary) throws IOException {
        int b;
        int count = 0;
        int processed = 0;
        ByteArrayOutputStream bao = new ByteArrayOutputStream(20480);
        byte[] buf = new byte[2048];
        boolean hasEqualLength = true;

        while ((b = in.readLine(buf, count, buf.length)) >= 0) {
            if (b < boundary.length()) {
                hasEqualLength = false;
            } else {
                hasEqualLength = true;

                for (int i = 0; i < boundary.length(); i++) {
                    if (boundary.charAt(i) != buf[i]) {
                        hasEqualLength = false;
                        break;
                    }
                }
            }

            if (hasEqualLength) {
                byte[] _tmp = bao.toByteArray();
                byte[] contents = new byte[Math.max(0, _tmp.length - 2)];
                System.arraycopy(_tmp, 0, contents, 0, contents.length);
                return contents;
            } else {
                bao.write(buf, count, b);
            }

            processed += b;

            if (processed > MAXMEMORY_READ) {
                bao = new ByteArrayOutputStream();
                Dump.out.error("too large size file uploaded.!!!!");
            }
        }

        throw (new IOException("unexpected end of part"));
    }

    /**
     * Uses the same delimiter scan as readContentByteArray, but writes each line to a new
     * upload*.tmp file. If the stream ends early or MAXFILE_READ is crossed, completed stays false
     * and finally deletes the file. On success the caller receives the file.
     */
    private static File contentToFile(ServletInputStream in, String boundary) throws IOException {
        File TEMPFILE = File.createTempFile("upload", ".tmp", TEMP_DIR);
        int count = 0;
        int processed = 0;
        FileOutputStream fos = new FileOutputStream(TEMPFILE);
        byte[] buf = new byte[1024];
        boolean hasEqualLength = true;
        int readLine = 524288000;
        int b = -1;
        boolean completed = false;

        try {
            OUTCONT:
            while (true) {
                b = in.readLine(buf, 0, buf.length);

                if (b < 0) {
                    throw new IOException("unexpected end of part");
                }

                if (b < boundary.length()) {
                    hasEqualLength = false;
                } else {
                    hasEqualLength = true;

                    for (int i = 0; i < boundary.length(); i++) {
                        if (boundary.charAt(i) != buf[i]) {
                            hasEqualLength = false;
                            break;
                        }
                    }
                }

                if (hasEqualLength) {
                    break OUTCONT;
                } else {
                    fos.write(buf, 0, b);
                }

                processed += b;

                if (processed > MAXFILE_READ) {
                    Dump.out.error("too large size file uploaded.!!!!");
                    throw new IOException("too large size file uploaded.");
                }
            }
            completed = true;
        } finally {
            IOUtil.flushAndClose(fos);
            if (!completed) {
                TEMPFILE.delete();
            }
        }

        RandomAccessFile raf = null;

        try {
            raf = new RandomAccessFile(TEMPFILE, "rw");
            // Truncation drops the CRLF that precedes the delimiter; for example, a 102-byte spool
            // leaves a 100-byte upload.
            raf.setLength(TEMPFILE.length() - 2);
        } finally {
            IOUtil.close(raf);
        }

        return TEMPFILE;
    }
}
