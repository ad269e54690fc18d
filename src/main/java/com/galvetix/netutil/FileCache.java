package com.galvetix.netutil;

/**
 * A cache of files fetched from the network (grammar files of the telephony library).
 * The library takes it only as a handle; no member of it is used.
 */
public class FileCache
{
}
