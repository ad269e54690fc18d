/*
 * Exposes a DTMF detector as an OutputStream whose writes go to native methods: the static
 * initializer calls DtmfManager.init(), whose own static block tries to load the native library
 * and sets bInit, and write forwards bytes to write0 only when that flag is true.
 */
package com.galvetix.sound.dtmf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * DTMF decoder. call C language JNI module.
 */
public class DtmfDecoder extends OutputStream {

    protected final DtmfListener dtmfListener;
    static boolean bInit = false;
    private long objectid = 0;

    /**
     * Class initializer
     */
    static {
        DtmfManager.init();
    }

    /**
     * Constructor for the DTMF decoder class
     * @param listener DTMF receiver class
     * @param props Properties
     */
    DtmfDecoder(DtmfListener listener, Properties props) {
        if(Dump.out.isDebugEnabled()) {
            Dump.out.debug("DtmfDecoder()");
        }
        this.dtmfListener = listener;
        initialize(props);
    }

    public void write(int b) throws IOException {
        byte[] buff = new byte[1];
        buff[0] = (byte)b;
        write(buff,0,1);
    }

    public void write(byte[] b) throws IOException {
        write(b,0,b.length);
    }

    public void write(byte[] b, int offset, int len) throws IOException {
        // When bInit is false this returns without error, so the caller gets no sign that the
        // bytes were never analysed.
        if(bInit) write0(b, offset, len);
    } 

    public void close() throws IOException {
        close0();
    }

    private native void initialize(Properties props);
    private native void write0(byte[] b, int offset, int len) throws IOException;
    private native void close0() throws IOException;
}
