/*
 * Declares the contract of a registration store. A store is initialized from properties with
 * logging, and holds RegisteredRecord entries that are appended, removed, counted and found by
 * alias URL or contact URL. It can also return all unexpired matches of an alias, and hands
 * keep-alive-capable records to a KeepAliverDatabase handler.
 */
package com.galvetix.net.sip.sv.registrar;

import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.sip.sv.registrar.keepalive.KeepAliverDatabase;

import java.util.Properties;
import java.util.Vector;

public interface RegisteredDB
{
    public abstract void init(Properties properties, Logging logging,
            LogLevel logLevel) throws Exception;

    public abstract void close() throws Exception;

    public abstract void clear() throws Exception;

    public abstract void readAll(Vector result) throws Exception;

    /**
     * Fills result with the slice of stored records given by index and length.
     */
    public abstract void read(Vector result, int index, int length)
            throws Exception;

    public abstract boolean append(RegisteredRecord record) throws Exception;

    public abstract boolean remove(RegisteredRecord record) throws Exception;

    public abstract RegisteredRecord lookup(String urlAlias) throws Exception;

    public abstract RegisteredRecord lookupByContact(String urlOriginal)
            throws Exception;

    public abstract int getCount() throws Exception;

    /**
     * @return every unexpired record of the alias URL, or null on a failure
     */
    public abstract RegisteredRecord[] lookupArry(String urlAlias) throws Exception;

    /**
     * Calls handler.sendKeepAlive() for each record that takes keep-alive packets.
     */
    public abstract void refresh(KeepAliverDatabase handler) throws Exception;
}
