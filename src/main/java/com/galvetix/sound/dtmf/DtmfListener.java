package com.galvetix.sound.dtmf;

/**
 * DTMF receiver interface
 */
public interface DtmfListener {
    /**
     * DTMF event occurs
     * @param symbol DTMF symbol（'0'-'9', '*', '#' and 'A' to 'D'）
     */
    void event(char symbol);
}
