package com.galvetix.net.sip.sv.rtp;

import com.galvetix.net.content.application.sdp.MediaIndex;
import com.galvetix.net.rtp.MediaStat;
import com.galvetix.net.rtp.RTPpacketEx;

import java.util.ArrayList;

/**
 * <p>
 * This class is derived from ArrayList, but has the function to execute
 * summary operations of several RTPexs.
 * </p>
 */
public class RTPexTable extends ArrayList {
    /**
     * Last assigned mapped port.
     */
    public static int portMappedLast = 0;

    /**
     * Clears RTPex intensively. After toDie is executed and it waits for join,
     * the entry is removed.
     */
    public void doClose() {
        // Walks backwards so remove(i) does not shift entries not yet visited. Null entries are
        // skipped and stay in the list.
        for (int i = size() - 1; i >= 0; i--) {
            RTPex ex = (RTPex) get(i);
            if (ex == null) {
                continue;
            }

            ex.toDie();
            try {
                // Waits at most 1000 ms per entry. The entry is removed even if join throws.
                ex.join(RTPpacketEx.TIMEOUT_DESTROY_RTP_SESSION);
            } catch (Throwable t) {
            }
            remove(i);
        }

    }

    /**
     * Stops every RTPex without waiting for it or removing it.
     */
    public void doPreClose() {
        // Entries stay in the list, so a later doClose calls toDie on them again.
        for (int i = size() - 1; i >= 0; i--) {
            RTPex ex = (RTPex) get(i);
            if (ex == null) {
                continue;
            }

            ex.toDie();
        }

    }

    /**
     * Obtains the first RTPex whose media name matches.
     * 
     * @param mediaName
     *            : String representing the name of Media.
     * @return :RTPex found first. Or, null is returned when it is
     *         not found.
     * @see #get(String,RTPex)
     */
    public RTPex get(String mediaName) {
        return get(mediaName, null);
    }

    /**
     * Obtains the next RTPex whose media name matches, starting after the
     * given one.
     * 
     * @param mediaName
     *            : String representing the name of Media.
     * @param oFrom
     *            :Start RTPex. Or, it starts from index 0 when null is
     *            specified.
     * @return :Search RTPex. null is returned when it is not found.
     * @see #get(String)
     */
    public RTPex get(String mediaName, RTPex oFrom) {
        // If oFrom is not in the table, the search starts over at index 0. indexOf finds the first
        // occurrence when an entry appears twice.
        int cntSize = size();
        int indexS = 0;
        if (oFrom != null) {
            indexS = indexOf(oFrom);
            if (indexS < 0) {
                indexS = 0;
            } else {
                indexS++;
            }
        }

        for (int i = indexS; i < cntSize; i++) {
            RTPex ex = (RTPex) get(i);
            if (ex == null) {
                continue;
            }

            MediaStat mStat = ex.getMediaStat();
            if (mStat == null) {
                continue;
            }

            // Entries without a MediaStat or a media name never match.
            if (mStat.medianame != null && mStat.medianame.equals(mediaName)) {
                return ex;
            }
        }

        return null;
    }

    /**
     * Obtains the RTPex whose MediaIndex matches the target, using the
     * target's transport.
     * 
     * @param miTarget
     *            : MediaIndex of the target.
     * @param mode
     *            : matching mode passed to MediaIndex.matches.
     * @param level
     *            : match level passed to MediaIndex.matches.
     * @return :RTPex searched for. Or, it returns null when it is not
     *         found.
     */
    public RTPex get(MediaIndex miTarget, int mode, int level) {
        // Uses the target's own transport for the match.
        return get(miTarget, miTarget.transport, mode, level);
    }

    public RTPex get(MediaIndex miTarget, String transport, int mode,
            int level) {
        int cntSize = size();
        // Returns the first match in list order.
        for (int i = 0; i < cntSize; i++) {
            RTPex ex = (RTPex) get(i);
            if (ex == null) {
                continue;
            }

            MediaIndex mi = ex.getMediaIndex();
            if (mi == null) {
                continue;
            }

            if (miTarget.matches(mi, transport, mode, level)
                    == false) {
                continue;
            }

            return ex;

        }

        return null;
    }

    public void clearFlagInUse() {
        int cntSize = size();
        for (int i = 0; i < cntSize; i++) {
            RTPex ex = (RTPex) get(i);
            if (ex == null) {
                continue;
            }
            ex.clearFlagInUse();
        }
    }

    public void removeNotInUse() {

        // Walks backwards because entries are removed. An unused entry is kept while its sender is
        // in use. Entries are stopped without the join that doClose does.
        for (int i = size() - 1; i >= 0; i--) {
            RTPex ex = (RTPex) get(i);
            if (ex == null) {
                continue;
            }

            if (ex.getFlagInUse()) {
                continue;
            }

            RTPex rsend = ex.getSender();
            if (rsend != null) {
                if (rsend.getFlagInUse()) {
                    continue;
                }
            }
            ex.toDie();
            remove(i);
        }
    }
}
