/*
 * Decodes DTMF tones in Java from bytes written to an OutputStream. The constructor reads fourteen
 * tuning integers from the properties, falling back to fixed defaults, and hands them to a
 * DtmfDecode instance. Each write passes the bytes to its Analyze, then drains the queued symbol
 * codes and turns each into a keypad character for the listener. close drops the decoder, so later
 * writes do nothing.
 */
package com.galvetix.sound.dtmf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * DTMF decoder implemented in Java.
 */
public class DtmfDecoderJava extends OutputStream {
    protected final DtmfListener dtmfListener;
    	private int  amp ;
    	private int  snr ;
    	private int  cnr ;
    	private int  str ;
    	private int  fsr ;
    	private int  echo ;
    	private int  signaloccupyratio ;
    private double signalOccupyFactor ;     // signalOccupyRatio * 0.01
    	private int  tst ;
    	private int  sigint ;
    	private int  total ;
    	private int  cnoise ;
    	private int  signal;
    	private int  cnr1 ;
    	private int  snr1 ;
        private DtmfDecode decoder;

    /**
     * The symbol code is the index into this 4x4 keypad, read row by row: code 0 is '1', 3 is 'A',
     * 6 is '6' and 15 is 'D'; a code outside 0–15 raises ArrayIndexOutOfBoundsException.
     */
    private static final char[] m_szSymbols = {
        '1','2','3','A','4','5','6','B','7','8','9','C','*','0','#','D'
    };

    /**
     * Constructor of the DTMF decoder
     *
     * @param listener DTMF receiver class
     * @param props    Properties
     */
    DtmfDecoderJava(DtmfListener listener, Properties props) {
        if(Dump.out.isDebugEnabled()) {
            Dump.out.debug("DtmfDecoderJava()");
        }
        dtmfListener = listener;

        // Properties initialization
        amp                = Integer.parseInt(props.getProperty("dtmfdecoder.amp",                "-20"));
        // Integer.parseInt throws NumberFormatException for a value that is not a whole number, so
        // a malformed property makes the constructor fail.
        snr                = Integer.parseInt(props.getProperty("dtmfdecoder.snr",                "250"));
        cnr                = Integer.parseInt(props.getProperty("dtmfdecoder.cnr",                "650000"));
        str                = Integer.parseInt(props.getProperty("dtmfdecoder.str",                "3000"));
        fsr                = Integer.parseInt(props.getProperty("dtmfdecoder.fsr",                "5"));
        echo               = Integer.parseInt(props.getProperty("dtmfdecoder.echo",               "40"));
        signaloccupyratio  = Integer.parseInt(props.getProperty("dtmfdecoder.signaloccupyratio",  "15"));
        // The ratio is given in percent, so the default 15 becomes 0.15.
        signalOccupyFactor = signaloccupyratio * 0.01;
        tst                = Integer.parseInt(props.getProperty("dtmfdecoder.tst",                "40"));
        sigint             = Integer.parseInt(props.getProperty("dtmfdecoder.sigint",             "1000000"));
        total              = Integer.parseInt(props.getProperty("dtmfdecoder.total",              "1000000"));
        cnoise             = Integer.parseInt(props.getProperty("dtmfdecoder.cnoise",             "1000000"));
        signal             = Integer.parseInt(props.getProperty("dtmfdecoder.signal",             "5000000"));
        cnr1               = Integer.parseInt(props.getProperty("dtmfdecoder.cnr1",               "1000"));
        snr1               = Integer.parseInt(props.getProperty("dtmfdecoder.snr1",               "25000"));

        decoder = new DtmfDecode(
            amp, snr, cnr, str, fsr,
            echo, signalOccupyFactor, tst, sigint, total,
            cnoise, signal, snr1, cnr1);
    }

    public void write(int b) throws IOException {
        byte[] buff = new byte[1];
        buff[0] = (byte)b;
        write(buff, 0, 1);
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] buf, int offset, int len) throws IOException {

        int ch; // char
        // Reading the field once into a local means this call keeps using the same decoder even if
        // close clears the field meanwhile.
        DtmfDecode dec = decoder;

        if(dec==null) return;

        dec.Analyze(buf,offset,len);
        int ch_last=-1;
        // The loop stops at the first -1 code and delivers each code before it in the order
        // GetNextSignal returns them.
        while((ch = dec.GetNextSignal())!=-1) {
            dtmfListener.event(m_szSymbols[ch]);
        }        
    }

    public void close() throws IOException {
        decoder = null;
    }
}
