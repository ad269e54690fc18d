/*
 * Counts objects per class for debugging. constCalled increments, and finCalled decrements, both a
 * global total and a per-class tally, under the class lock. dump asks for garbage collection, then
 * logs the total, ThreadPool.count and every per-class tally through Dump.out.error, holding the
 * same class lock so the counts can't change during the listing.
 */
package com.galvetix.util;

import com.galvetix.lite.ThreadPool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *
 * <pre>
 * デバッグ用ユーティリティ。
 * </pre>
 *
 */
public class DebugUtil {

    /**
     * Keys are Class objects and values are Integer counts. Each change stores a new Integer
     * rather than changing the old one.
     */
    private static HashMap instanceCounts = new HashMap(20);
    /**
     * Running total across all classes; it goes below zero if finCalled runs more often than
     * constCalled.
     */
    private static int count = 0;

    /**
     * コンストラクタが呼ばれた
     * 
     * <BR>
     * <B>戻り値：</B> なし
     * 
     * @param o インスタンス
     */
    synchronized public static void constCalled(Object o) {

        count++;
        // Keyed by the runtime class, so each subclass gets its own tally.
        Class c = o.getClass();
        Integer ic = (Integer)instanceCounts.get(c);
        if (ic == null) {
            ic = new Integer(1);
            instanceCounts.put(c, ic);
        } else {
            int i = ic.intValue() + 1;
            instanceCounts.put(c, new Integer(i));
        }

    }

    /**
     * finalize が呼ばれた
     * 
     * <BR>
     * <B>戻り値：</B> なし
     * 
     * @param o インスタンス
     */
    synchronized public static void finCalled(Object o) {

        count--;
        Class c = o.getClass();
        Integer ic = (Integer)instanceCounts.get(c);
        // A class never passed to constCalled is logged by name and its map entry is left
        // unchanged, while count has already been decremented.
        if (ic == null) {
            Dump.out.error("%%%%%%%%%%%%%%%%%%%%" + c.getName());
        } else {
            int i = ic.intValue() - 1;
            instanceCounts.put(c, new Integer(i));
        }

    }

    /**
     * Holds the lock object for dump; dump fills it on first use.
     */
    static Class debugUtilClass;

    /**
     * 生存者カウント
     * 
     * <BR>
     * <B>戻り値：</B> なし
     * 
     */
    public static void dump() {

        // Only a request to collect garbage; the JVM may ignore it.
        System.gc();

        Class lock = debugUtilClass;
        if (lock == null) {
            // Class.forName resolves through DebugUtil's own loader, so this is the same object as
            // DebugUtil.class, which the static synchronized methods lock.
            lock = classForName("com.galvetix.util.DebugUtil");
            debugUtilClass = lock;
        }

        synchronized (lock) {
            Dump.out.error("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
            Dump.out.error("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
            Dump.out.error(" ***********count =" + count + "********************");

            Dump.out.error(" ***********lite thread run  =" + ThreadPool.count + "********************");

            Iterator i = instanceCounts.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry e = (Map.Entry)i.next();
                Dump.out.error(" " + ((Class)e.getKey()).getName() + " = " + e.getValue());
            }
            Dump.out.error("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
            Dump.out.error("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
        }

    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that keeps
     * the same message.
     */
    static Class classForName(String cn) {

        try {
            return Class.forName(cn);
        } catch (java.lang.ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }

    }

}
