package com.galvetix.net.openflow.packet.stat;

import java.math.BigInteger;

/**
 * The virtual flow-stats.
 *
 */
public interface OpenFlowFlowStats {
    /**
     * Returns seconds this flow has been installed from the stats-reply packet.
     *
     * @return seconds this flow has been installed.
     */
    public long getDurationSec();

    /**
     * Returns packet counts of this flow from the stats-reply packet.
     *
     * @return packet counts of this flow.
     */
    public BigInteger getPacketCount();

    /**
     * Returns packets per second of this flow from the stats-reply packet.
     *
     * @return packet counts per second of this flow.
     */
    public BigInteger getPacketPerSec();

    /**
     * Returns byte counts of this flow from the stats-reply packet.
     *
     * @return byte counts of this flow.
     */
    public BigInteger getByteCount();

    /**
     * @return dumped logs of this stats-reply packet
     */
    public String toString();

    /**
     * Lists this flow to the string builder.
     *
     * @param sb  string-builder with log items.
     *
     */
    public void listFlows(StringBuilder sb) throws Exception;
}
