package com.galvetix.sound.dtmf;

import com.galvetix.util.Application;

import java.io.File;
import java.io.OutputStream;
import java.util.Properties;

/**
 * load DTMF C language module for JNI, and create DTMF decoder instance.
 */
public class DtmfManager {
    static {
        // OS check
        String libname = "?";
        try {
            // Only Windows and Linux try the native module. The first five characters are compared
            // case-insensitively, and Math.min keeps shorter names from throwing.
            String os = System.getProperty("os.name");
            os = os.substring(0,Math.min(os.length(),5));

            if(os.equalsIgnoreCase("Windo") || os.equalsIgnoreCase("Linux")){
                // A configured path is loaded only if it names an existing file. Otherwise nothing
                // loads, and the Java decoder is used without a log entry.
                libname = Application.getProperty("com.galvetix.sound.dtmf.DtmfDecoder.nativelib");
                if(libname==null) {
                    // With no configured path, the library is looked up by name on
                    // java.library.path.
                    System.loadLibrary("BRDTMF");
                    DtmfDecoder.bInit = true;
                    Dump.out.info("native module loaded");
                }else{
                    File lib = new File(libname);
                    if(lib.isFile()) {
                        System.load(libname);
                        DtmfDecoder.bInit = true;
                        Dump.out.info("native module loaded");
                    }
                }
            }
        }catch(Throwable t) {
            // Catches Throwable because a failed load raises UnsatisfiedLinkError, an Error; any
            // failure leaves bInit false.
            Dump.out.info("full Java");
            Dump.out.debug(""+libname+";"+t.getMessage());
        }
    }

    /**
     * Initialize <br>
     * calling this method, do the class blocks initialization
     */
    public static void init(){}

    /**
     * Get DTMF decoder
     * @param dtmfListener DTMF receiver class
     * @param props        property to create the decoder
     * @return DTMF decoder
     */
    public static OutputStream getDecoder(DtmfListener dtmfListener, Properties props) {
        // The choice is fixed by bInit at class load; both decoders take bytes as an OutputStream.
        if(DtmfDecoder.bInit) {
            if(Dump.out.isDebugEnabled()) {
                Dump.out.debug("native DTMF decorder"+props);
            }
            return (OutputStream)new DtmfDecoder(dtmfListener, props);
        }else{
            if(Dump.out.isDebugEnabled()) {
                Dump.out.debug("Java DTMF decorder"+props);
            }
            return (OutputStream)new DtmfDecoderJava(dtmfListener, props);
        }
    }
}
