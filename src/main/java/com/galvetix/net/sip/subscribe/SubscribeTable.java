/*
 * Stores every subscription record in one static map keyed by srid and provides lookups over it.
 * Lookups other than by srid scan all records under the map's own lock and match on the requester
 * handle by identity, together with the event and id or the last NOTIFY or request sequence
 * number. removeRelated drops every record of one handle, and counts tallies the records of one
 * event package. Refer records live in the same map, reached through ReferRecordTable.
 */
package com.galvetix.net.sip.subscribe;

import java.util.Enumeration;
import java.util.Hashtable;

public class SubscribeTable {
    
    /**
     * Keys are srid values autoboxed to Integer, and values are SubscribeRecord instances or
     * subclasses of it.
     */
    protected static Hashtable table = new Hashtable();

    public static Object getLock()
    {
        // Returns the Hashtable itself, the same monitor the scanning methods lock, so a caller
        // can hold it across a lookup followed by a put or remove.
        return table;
    }
    
    /**
     * The enumeration is not locked here; a caller that walks it while other threads modify the
     * map should hold getLock.
     */
    public static Enumeration elements() {
        return table.elements();
    }

    public static SubscribeRecord get(int srid) {
        return (SubscribeRecord)table.get(srid);
    }

    public static SubscribeRecord put(SubscribeRecord value) {
        // Returns the record previously stored under the same srid, or null if there was none.
        return (SubscribeRecord)table.put(value.srid, value);
    }

    public static SubscribeRecord remove(int srid) {
        return (SubscribeRecord)table.remove(srid);
    }

    public static SubscribeRecord remove(SubscribeRecord value) {
        return remove(value.srid);
    }

    public static int size() {
        return table.size();
    }

    public static void removeRelated(Object hRequester)
    {
        synchronized (table) {
            Enumeration e = table.elements();
            while (e.hasMoreElements()) {
                SubscribeRecord srecord = (SubscribeRecord)e.nextElement();
                if (srecord != null) {
                    // Handles are compared by reference, so an equal but distinct object does not
                    // match.
                    if (srecord.hRequester == hRequester) {
                        table.remove(srecord.srid);
                    }
                }
            }
        }
    }

    public static SubscribeRecord get(Object hRequester, String event, String id)
    {
        synchronized (table) {
            SubscribeRecord find = null;
            Enumeration e = table.elements();
            while (e.hasMoreElements()) {
                SubscribeRecord srecord =
                    (SubscribeRecord)e.nextElement();
                if (srecord != null) {
                    // An id matches when both ids are null or when the strings are equal, so a
                    // lookup with id null finds only records whose id is null.
                    if (srecord.hRequester == hRequester
                        && (id == srecord.id ||
                            (srecord.id != null && srecord.id.equals(id)))
                        && srecord.event.equals(event)) {
                        
                        // The first match is returned, so if several records share the same key,
                        // which one is found depends on the Hashtable's iteration order.
                        find = srecord;
                        break;
                    }
                }
            }
            return find;
        }
    }

    public static SubscribeRecord get(SubscribeRecord srecord)
    {
        // May return a different, already stored object than the argument, which makes it usable
        // to find an existing subscription for a newly parsed one.
        return get(srecord.hRequester, srecord.event, srecord.id);
    }

    public static SubscribeRecord getSeqNotify(Object hRequester, long seq)
    {
        synchronized (table) {
            SubscribeRecord find = null;
            Enumeration e = table.elements();
            while (e.hasMoreElements()) {
                SubscribeRecord srecord =
                    (SubscribeRecord)e.nextElement();
                if (srecord != null) {
                    if (srecord.hRequester == hRequester
                        && srecord.seqNotify == seq) {
                        find = srecord;
                        break;
                    }
                }
            }
            return find;
        }
    }

    public static SubscribeRecord getSeqRequest(Object hRequester, long seq)
    {
        synchronized (table) {
            SubscribeRecord find = null;
            Enumeration e = table.elements();
            while (e.hasMoreElements()) {
                SubscribeRecord srecord =
                    (SubscribeRecord)e.nextElement();
                if (srecord != null) {
                    if (srecord.hRequester == hRequester
                        && srecord.seqRequest == seq) {
                        find = srecord;
                        break;
                    }
                }
            }
            return find;
        }
    }

    /**
     * Counts by event name only, for example every "refer" record across all handles.
     */
    public static int counts(String event)
    {
        synchronized (table) {
            int count = 0;
            Enumeration e = table.elements();
            while (e.hasMoreElements()) {
                SubscribeRecord srecord =
                    (SubscribeRecord)e.nextElement();
                if (srecord != null) {
                    if (srecord.event.equals(event)) {
                        count ++;
                    }
                }
            }
            return count;
        }
    }
}
