/*
 * Feeds a byte file into a DtmfDecoderJava and prints each character given to this class's event
 * method. main loads the decoder properties, builds a decoder with a new DtmfTest as its listener
 * and copies the file in with inToOut. It then flushes and closes the decoder and prints the
 * elapsed time. main2 does the same with relative paths and no timing.
 */
package com.galvetix.sound.dtmf;

import com.galvetix.util.Application;
import com.galvetix.util.Util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class DtmfTest implements DtmfListener{

    /**
     * Prints with no newline, so the characters run together on one line.
     */
    public void event(char c){
        System.out.print(c+"");
    }

    public static void main(String args[]) throws Exception {
        Application.setProperty("com.galvetix.sound.dtmf.DtmfDecoder.nativelib"
                      , "D:/jakarta-tomcat-4.1.18/webapps/vpm/WEB-INF/work/nativelib/brdtmf.dll");
        Properties prop = Util.loadProperties("D:/jakarta-tomcat-4.1.18/webapps/vpm/WEB-INF/work/dtmf.properties");
        System.out.println(prop);
        for (int i = 0; i < 1; i++) {
            DtmfDecoderJava dec = new DtmfDecoderJava(new DtmfTest(), prop);
            System.out.println("start:");
            long lStartTime = System.currentTimeMillis();
            InputStream in = new FileInputStream("D:/temp/dtmftest/a.ul");
            long lEndTime;
            try {
                inToOut(in, dec);
                // Taken before flush, so the printed time covers the copy only.
                lEndTime = System.currentTimeMillis();
                dec.flush();
            } finally {
                try {
                    in.close();
                } finally {
                    // This close sits in a nested finally, so the decoder is closed even when
                    // closing the input throws.
                    dec.close();
                }
            }
            System.out.println("\nfinish :" + (lEndTime-lStartTime));
            Thread.sleep(1);
            // True at i = 0, so with a single pass gc always runs once.
            if (i % 200 == 0) {
                System.gc();
            }
        }
    }
    
    public static void main2(String args[]) throws Exception {
        Properties prop = Util.loadProperties("dtmf.properties");
        System.out.println(prop);
        for (int i = 0; i < 1; i++) {
            DtmfDecoderJava dec = new DtmfDecoderJava(new DtmfTest(), prop);
            System.out.println("start:");
            InputStream in = new FileInputStream("a.ul");
            try {
                inToOut(in, dec);
            } finally {
                in.close();
            }
            dec.flush();
            dec.close();
            System.out.println("\nfinish :");
            Thread.sleep(1);
            if (i % 200 == 0) {
                System.gc();
            }
        }
    }


	/**
	 * Exchange data from input stream to output stream.
	 * 
	 * @param in  input stream.
	 * @param out output stream.
	 * @exception IOException Exception by input stream or output stream.
	 */
	public static void inToOut(InputStream in, OutputStream out) throws IOException {
		try {
			int i = 0, len;
			byte b[] = new byte[2048];
			// Each read gives up to 2048 bytes and only those len bytes are written; -1 ends the
			// loop, and neither stream is closed here.
			while ((len = in.read(b)) != -1) {
				out.write(b,0,len);
            }
		}
		catch(IOException e) {
			throw e;
		}
	}
}
