package com.galvetix.net.openflow.packet;

/**
 * The virtual Nicira vendor packets.
 *
 */
public interface OpenFlowVendor {
    /**
     * Returns required memory size to compose binaries of Nicira vendor message.
     *
     * @return required memory size to compose binaries of Nicira vendor message.
     */
    public int getSize() throws Exception;

    /**
     * Dumps this Nicira vendor packet object instance to string.
     *
     * @param sb  the string-buffer to append logs.
     */
    public void dump(StringBuilder sb) throws Exception;
}
