/*
 * Decodes one byte file twenty times in a row with a fresh DtmfDecoderJava each time, printing the
 * characters passed to event and the time for each pass. Each pass hands the file stream and the
 * decoder to IOUtil.inToOut, then flushes and closes the decoder before stopping the clock.
 */
package com.galvetix.sound.dtmf;

import com.galvetix.util.IOUtil;
import com.galvetix.util.Util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class DtmfTestJava implements DtmfListener{

    public void event(char c){
        System.out.print(c);
    }
    
    public static void main(String args[]) throws Exception {
        Properties prop = Util.loadProperties("C:/WINDOWS/Profiles/someuser/\uff83\uff9e\uff7d\uff78\uff84\uff6f\uff8c\uff9f/DTMF_JAVA/test/dtmf.properties");
        System.out.println(prop);
        for(int i =0; i < 20; i++) {
           DtmfDecoderJava dec = new DtmfDecoderJava(new DtmfTestJava(), prop);
           System.out.println("start:");
           long lStartTime = System.currentTimeMillis();
           InputStream in = new FileInputStream("C:/WINDOWS/Profiles/someuser/\uff83\uff9e\uff7d\uff78\uff84\uff6f\uff8c\uff9f/DTMF_JAVA/test/white_uniden.ul");
           IOUtil.inToOut(in, dec);
           dec.flush();
           dec.close();
           // Taken after flush and close, so the time includes both.
           long lEndTime = System.currentTimeMillis();
           System.out.println("finish :" + i);
           System.out.println("Time = " +(lEndTime-lStartTime) + "milliseconds");
           Thread.sleep(1);
           // Within 20 passes this is true only at i = 0, so gc runs once.
           if(i % 200 == 0) 
               System.gc();
        }
    }
}
