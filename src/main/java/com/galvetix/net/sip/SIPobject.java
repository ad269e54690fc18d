package com.galvetix.net.sip;

/**
 * <code>SIPobject</code> provides a function to connect a reference to 
 * an object.</p> 
 */
public class SIPobject
{
    /**
     * Next link, so instances form a singly linked chain. Only obj is accessed under the lock.
     */
    public SIPobject objectNext = null;
    public Object obj = null;

    public SIPobject()
    {
    }

    public synchronized void putObject(Object o) { obj = o; }

    public synchronized Object getObject() { return(obj); }

}
