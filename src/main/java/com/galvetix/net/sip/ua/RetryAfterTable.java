/*
 * List of RetryAfterRecord entries whose lookup, add and toString lock the table; expired entries
 * are dropped only when lookup or toString walk past them.
 */
package com.galvetix.net.sip.ua;

import java.util.ArrayList;

public class RetryAfterTable extends ArrayList {
    /**
     * Walks from newest to oldest so remove(i) never shifts an unvisited index, and returns the
     * remaining milliseconds of the first live match, so the newest record for a URI wins; -1
     * means none. Expired entries older than the match stay until a later scan.
     */
    public synchronized long lookup(String uriTarget) {
        int size = size() - 1;
        if (size == -1) {
            return -1;
        }

        long timenow = System.currentTimeMillis();
        RetryAfterRecord retryAfterRecord;
        long result;
        for (int i=size; i>=0; i--) {
            retryAfterRecord = (RetryAfterRecord) get(i);
            if (retryAfterRecord != null) {
                result = retryAfterRecord.timeExpired - timenow;
                if (result <= 0) {
                    remove(i);
                } else {
                    if (retryAfterRecord.uriTarget.equals(uriTarget)) {
                        return result;
                    }
                }
            }
        }

        return -1;
    }

    public synchronized void add(RetryAfterRecord retryAfterRecord) {
        super.add(retryAfterRecord);
    }

    public synchronized String toString() {
        int size = size() - 1;

        long timenow = System.currentTimeMillis();
        RetryAfterRecord retryAfterRecord;
        long result;

        StringBuilder sb = new StringBuilder();
        for (int i=size; i>=0; i--) {
            retryAfterRecord = (RetryAfterRecord) get(i);
            if (retryAfterRecord != null) {
                result = retryAfterRecord.timeExpired - timenow;
                if (result <= 0) {
                    remove(i);
                } else {
                    // One line per live entry, newest first: URI, comma, remaining milliseconds.
                    sb.append(retryAfterRecord.uriTarget); sb.append(','); sb.append(result); sb.append('\n');
                }
            }
        }

        return sb.toString();
    }
}
