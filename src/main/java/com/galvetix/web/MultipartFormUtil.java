/*
 * Sends a multipart/form-data POST through a URLConnection and returns the reply body as a string.
 * actionPostMultipartFormResultString sets the request headers and hands the output stream to
 * writeMultipartForm, which turns each map entry into one or more parts; only after that does it
 * open the input stream and read the reply. Both methods use the static BOUNDARY, so the
 * Content-type header and the delimiters in the body match. FileData values become file parts, and
 * String and String[] values become text parts.
 */
package com.galvetix.web;

import com.galvetix.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MultipartFormUtil {

    /**
     * Chunk size in bytes for copying a file into the request body; writeMultipartForm allocates
     * one buffer of this size per call.
     */
    public static int FILE_BUFFER_SIZE = 4096;
    /**
     * Read both for the Content-type header and for every delimiter written into the body, so the
     * two stay in step.
     */
    public static String BOUNDARY = "----------galvetix20020611brekeke20020611";
    /**
     * Read limit passed to IOUtil when the reply declares no positive length: 5120 * 1024 =
     * 5,242,880 bytes.
     */
    public static int MAX_CONTENT_LENGTH = 5120 * 1024;

    public static String actionPostMultipartFormResultString(URLConnection urlCon, HashMap act_param, String encoding) throws IOException {
        // URLConnection only accepts setDoOutput and request properties before it connects, so
        // these calls must come first.
        urlCon.setDoOutput(true);
        urlCon.setRequestProperty("Content-type", "multipart/form-data; boundary=" + BOUNDARY);
        InputStream is = null;
        OutputStream os = null;

        try {
            // The whole body is written before getInputStream is called, because asking for the
            // input stream sends the request and ends the chance to write.
            os = urlCon.getOutputStream();
            MultipartFormUtil.writeMultipartForm(os, act_param, encoding);

            is = urlCon.getInputStream();

            // getContentLength gives -1 when the header is missing, so that case and a declared
            // length of 0 both fall back to MAX_CONTENT_LENGTH.
            if (urlCon.getContentLength() > 0) {
                return IOUtil.readFromInputStreamUntilEOF(is, urlCon.getContentLength(), encoding);
            }

            return IOUtil.readFromInputStreamUntilEOF(is, MAX_CONTENT_LENGTH, encoding);
        } finally {
            IOUtil.flushAndClose(os);
            IOUtil.close(is);
        }
    }

    /**
     * Each part is written as a delimiter line, headers, a blank line, the body and a trailing
     * CRLF; that CRLF together with the next "--" + BOUNDARY forms the following delimiter. Parts
     * follow HashMap iteration order, not insertion order.
     */
    private static void writeMultipartForm(OutputStream os, HashMap act_param, String encoding) throws IOException {
        byte[] buf = new byte[FILE_BUFFER_SIZE];
        String CRLF = "\r\n";

        Iterator iter = act_param.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry ent = (Map.Entry) iter.next();
            Object value = ent.getValue();

            if (value instanceof FileData) {
                // Delimiters and headers are encoded with the caller's encoding, so non-ASCII
                // field and file names are sent in that charset.
                os.write(new StringBuffer().append("--").append(BOUNDARY).append(CRLF).toString().getBytes(encoding));

                FileData binData = (FileData)value;

                StringBuffer sb = new StringBuffer();
                sb.append("Content-Disposition: form-data; name=\"");
                sb.append((String)ent.getKey());

                sb.append("\"; filename=\"");
                sb.append(binData.getFileName());
                sb.append("\"");
                sb.append(CRLF);
                sb.append("Content-Type: ");
                sb.append(binData.getContentType());
                sb.append(CRLF);
                sb.append(CRLF);
                byte[] crlf = CRLF.getBytes();
                os.write(sb.toString().getBytes(encoding));
                // In-memory bytes take precedence; the File is read only when getData() is null.
                if (binData.getData() == null) {
                    File f = binData.getFile();
                    FileInputStream fis = null;

                    // A path that is not a regular file still produces a part, with an empty body.
                    if (f.isFile()) {
                        try {
                            fis = new FileInputStream(f);
                            int size = 0;

                            while ((size = fis.read(buf, 0, FILE_BUFFER_SIZE)) != -1) {
                                os.write(buf, 0, size);
                            }

                            crlf = CRLF.getBytes();
                            os.write(crlf, 0, crlf.length);
                        } catch (Exception e) {
                            crlf = CRLF.getBytes();
                            os.write(crlf, 0, crlf.length);
                            if (e instanceof IOException) {
                                throw (IOException) e;
                            }
                            IOException ioe = new IOException(e.toString());
                            ioe.initCause(e);
                            throw ioe;
                        } finally {
                            IOUtil.close(fis);
                        }
                    } else {
                        crlf = CRLF.getBytes();
                        os.write(crlf, 0, crlf.length);
                    }
                } else {
                    os.write(binData.getData());
                    crlf = CRLF.getBytes();
                    os.write(crlf, 0, crlf.length);
                }
            } else {
                // A String counts as a one-element array, and a String[] of n values gives n parts
                // with the same name, e.g. {"tag": ["a","b"]} gives two parts named tag.
                String[] data = null;

                if (value instanceof String[]) {
                    data = (String[])value;
                }

                if (value instanceof String) {
                    data = new String[1];
                    data[0] = (String)value;
                }

                // Values of any other type, null included, produce no part.
                if (data == null) {
                    continue;
                }

                for (int j = 0; j < data.length; j++) {
                    os.write(new StringBuffer().append("--").append(BOUNDARY).append(CRLF).toString().getBytes(encoding));
                    StringBuffer sb = new StringBuffer();
                    sb.append("Content-Disposition: form-data; name=\"");
                    sb.append((String)ent.getKey());
                    sb.append("\"");
                    sb.append(CRLF);
                    sb.append(CRLF);
                    sb.append(data[j]);
                    sb.append(CRLF);
                    os.write(sb.toString().getBytes(encoding));
                }
            }
        }

        // Closing delimiter "--" + BOUNDARY + "--"; with an empty map the body is this line alone.
        os.write(new StringBuffer().append("--")
                    .append(BOUNDARY)
                    .append("--")
                    .toString()
                    .getBytes(encoding));
    }
}
