/*
 * Stream helpers: quiet, null-tolerant closing, byte copying between streams with an optional byte
 * limit, and reading or writing whole files and streams as bytes or strings. The file helpers open
 * their own stream and close it in finally, while inToOut and the toByteArrayUntilEOF readers
 * leave the streams they are given open for the caller to close. FileUtil builds its copy and
 * cleanup steps on these.
 */
package com.galvetix.util;

import com.galvetix.lite.ByteAryOutStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;

public class IOUtil {

    /**
     * The close overloads ignore null and swallow any Throwable, so inside a finally block they
     * never replace an exception that is already propagating.
     */
    public static void close(Reader in) {
        if( in == null ) {
            return;
        }
        try {
            in.close();
        } catch (Throwable e) {
        }
    }

    public static void close(InputStream in) {
        if( in == null ) {
            return;
        }
        try {
            in.close();
        } catch (Throwable e) {
        }
    }
    public static void close(RandomAccessFile in) {
        if( in == null ) {
            return;
        }
        try {
            in.close();
        } catch (Throwable e) {
        }
    }


    /**
     * Flush and close are tried separately, so a failed flush still lets close run; nothing is
     * thrown.
     */
    public static void flushAndClose(OutputStream out) {
        if( out == null ) {
            return;
        }
        try {
            out.flush();
        } catch (Throwable e) {
        }
        try {
            out.close();
        } catch (Throwable e) {
        }
    }


    public static void flushAndClose(Writer out) {
        if( out == null ) {
            return;
        }
        try {
            out.flush();
        } catch (Throwable e) {
        }
        try {
            out.close();
        } catch (Throwable e) {
        }
    }

    /**
     * Copies to end of stream in 2048-byte chunks; neither stream is closed.
     */
    static public void inToOut(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[2*1024];
        int i = 0;
        while ( (i = in.read(buf)) != -1 ) {
            out.write(buf, 0, i);
        }
    }


    /**
     * Copies at most leftLen bytes and stops earlier at end of stream. With leftLen 5000 the
     * buffer is 4096; a full first read leaves 904, the second read asks for only 904, and leftLen
     * reaching 0 ends the loop.
     */
    static public void inToOut(InputStream in, OutputStream out, int leftLen) throws IOException {
        if( leftLen <= 0 ) {
            return;
        }
        byte[] buf = new byte[Math.min(leftLen, 4*1024)];
        int r;
        while ( (r = in.read(buf, 0, Math.min(leftLen, buf.length))) >= 0 ) {
            out.write(buf, 0, r);
            leftLen -= r;
            if ( leftLen <= 0 ) {
                break;
            }
        }
    }

    /**
     * Reads until len bytes or end of stream, whichever comes first; len 3000 gives reads of up to
     * 2048 and then 952. A negative len throws NegativeArraySizeException when the buffer is
     * allocated.
     */
    static public byte[] toByteArrayUntilEOF(InputStream in, int len) throws IOException {
        int leftLen = len;
        byte[] buf = new byte[Math.min(len, 2*1024)];
        ByteAryOutStream out = new ByteAryOutStream(Math.min(len,2*1024));
        int o = 0;
        int r = 0;
        while( (r = in.read(buf,0,Math.min(buf.length, leftLen))) >= 0 ) {
            out.write(buf,0,r);
            leftLen -= r;
            if ( leftLen <= 0 ) {
                if ( Dump.out.isDebugEnabled() ) {
                    Dump.out.debug(" rb ..." + leftLen + ":" + r + " len = " + len);
                }
                return out.toByteArray();
            }
        }
        return out.toByteArray();
    }

    static public byte[] toByteArrayUntilEOF(InputStream in) throws IOException {
        byte[] buf = new byte[2*1024];
        ByteAryOutStream out = new ByteAryOutStream(2*1024);
        int o = 0;
        int r = 0;
        while( (r = in.read(buf,0,buf.length)) >= 0 ) {
            out.write(buf,0,r);
        }
        return out.toByteArray();
    }

    /**
     * A null encoding decodes with the platform default charset; an unknown encoding name throws
     * UnsupportedEncodingException.
     */
    static public String readFromInputStreamUntilEOF(InputStream in, int len, String encoding) throws IOException {
        if ( encoding != null )
            return new String ( toByteArrayUntilEOF(in,len), encoding );
        return new String (toByteArrayUntilEOF(in,len));
    }

    static public String readFromInputStreamUntilEOF(InputStream in, String encoding) throws IOException {
        if ( encoding != null )
            return new String ( toByteArrayUntilEOF(in), encoding );
        return new String (toByteArrayUntilEOF(in));
    }

    static public String readStringFromFile(File f, String encoding) throws IOException, FileNotFoundException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            return IOUtil.readFromInputStreamUntilEOF(fis, encoding);
        } finally {
            if ( fis != null ) {
                try { fis.close(); } catch ( Throwable t) {};
            }
        }
    }

    /**
     * The stream opens before try, so a failed open leaves nothing to close; the file is truncated
     * before encoding, so a bad encoding name leaves it empty.
     */
    static public void writeStringToFile(File f, String str, String encoding) throws IOException, FileNotFoundException {
        FileOutputStream fos = null;
        fos = new FileOutputStream(f);
        try {
            byte[] buf = null;
            if ( encoding == null ) {
                buf = str.getBytes();
            } else {
                buf = str.getBytes(encoding);
            }
            fos.write(buf);
        } finally {
            if ( fos != null ) {
                try { fos.close(); } catch ( Throwable t) {};
            }
        }
    }

    static public byte[] readFromFile(File f) throws IOException, FileNotFoundException {
        FileInputStream fis  = null;
        try {
            fis  = new FileInputStream(f);
            return IOUtil.toByteArrayUntilEOF(fis);
        } finally {
            IOUtil.close(fis);
        }
    }

    static public void writeToFile(File f, InputStream is) throws IOException, FileNotFoundException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            IOUtil.inToOut(is,fos);
        } finally {
            IOUtil.flushAndClose(fos);
        }
    }

    static public void writeToFile(File f, byte[] buf) throws IOException, FileNotFoundException {
        FileOutputStream fos = new FileOutputStream(f);
        try {
            fos.write(buf);
        } finally {
            IOUtil.flushAndClose(fos);
        }
    }

    /**
     * Writes only the first len bytes of buf.
     */
    static public void writeToFile(File f, byte[] buf, int len) throws IOException, FileNotFoundException {
        FileOutputStream fos = new FileOutputStream(f);
        try {
            fos.write(buf, 0, len);
        } finally {
            IOUtil.flushAndClose(fos);
        }
    }


}
