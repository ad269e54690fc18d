/*
 * Gives typed access to refer records, each method passing straight through to SubscribeTable and
 * casting the result to ReferRecord. Both classes share one map, so records of other event
 * packages are visible through some of these methods.
 */
package com.galvetix.net.sip.subscribe.refer;

import com.galvetix.net.sip.subscribe.SubscribeTable;

import java.util.Enumeration;

public class ReferRecordTable {

    public static Enumeration elements() {
        // Enumerates every stored record of any event package, not only refer records.
        return SubscribeTable.elements();
    }

    public static ReferRecord get(int srid) {
        // The cast throws ClassCastException if the srid belongs to a record that is not a
        // ReferRecord.
        return (ReferRecord)SubscribeTable.get(srid);
    }

    public static ReferRecord put(ReferRecord value) {
        return (ReferRecord)SubscribeTable.put(value);
    }

    public static ReferRecord remove(int srid) {
        return (ReferRecord)SubscribeTable.remove(srid);
    }

    public static ReferRecord remove(ReferRecord value) {
        return (ReferRecord)SubscribeTable.remove(value);
    }

    public static int size() {
        // Counts only records whose event is "refer", so it can be smaller than the map's size.
        return SubscribeTable.counts(ReferRecord.EVENT_PACKAGE_NAME);
    }

    public static void removeRelated(Object hRequester)
    {
        // Removes every record of the handle, whatever its event package.
        SubscribeTable.removeRelated(hRequester);
    }
    
    public static ReferRecord get(Object hRequester, String id)
    {
        return (ReferRecord)SubscribeTable.get(
            hRequester, ReferRecord.EVENT_PACKAGE_NAME, id);
    }

    public static ReferRecord get(ReferRecord srecord)
    {
        return (ReferRecord)SubscribeTable.get(srecord);
    }

    public static ReferRecord getSeqNotify(Object hRequester, long seq)
    {
        return (ReferRecord)SubscribeTable.getSeqNotify(hRequester, seq);
    }

    public static ReferRecord getSeqRequest(Object hRequester, long seq)
    {
        return (ReferRecord)SubscribeTable.getSeqRequest(hRequester, seq);
    }

}
