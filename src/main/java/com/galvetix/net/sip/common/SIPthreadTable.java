/*
 * Keeps a synchronized map from string keys to SIPthread objects, where one thread can sit under
 * several keys and its cntReferenced counts those keys. Storing a key raises the count and
 * removing one lowers it; sid and tid lookups scan all values.
 */
package com.galvetix.net.sip.common;

import java.util.HashMap;
import java.util.Iterator;

/**
 * <code>SIPthreadTable</code> manages a table of <code>SIPthread</code> objects with reference counting. <br>
 */
/* ********************************************************************* */
public class SIPthreadTable extends HashMap {

	//****************************************************************
	//*** method

	synchronized public void put(String key, SIPsessionImple obj){
		super.put(key, obj);
		((SIPthread)obj).cntReferenced++;
	}

	synchronized public SIPthread get(String key){
		return (SIPthread)super.get(key);
	}

	synchronized public SIPthread getBySid(long sid){
		SIPthread thread;
		// Linear scan that returns the first match and skips null values.
		for(Iterator it = super.values().iterator(); it.hasNext(); ){
			thread = (SIPthread)it.next();
			if(thread != null && thread.sid == sid) return thread;
		}
		return null;
	}
	
	synchronized public SIPthread getByTid(long tid){
		SIPthread thread;
		for(Iterator it = super.values().iterator(); it.hasNext(); ){
			thread = (SIPthread)it.next();
			if(thread != null && thread.tid == tid) return thread;
		}
		return null;
	}

	// removes the key and every other key still referring to the same thread
	synchronized public void remove(String key){
		SIPthread thread = (SIPthread)super.remove(key);
		if(thread != null){
			// A count still above zero means other keys hold this thread, so the scan removes them
			// until it reaches zero: under "a", "b" and "c" the count is 3, and remove("a") leaves
			// 2, then drops "b" and "c".
			if(--thread.cntReferenced > 0){
				for(Iterator it = super.values().iterator(); it.hasNext() && thread.cntReferenced > 0; ){
					if(thread == it.next()){
					    it.remove();
					    thread.cntReferenced--;
					}
				}
			}
		}
	}
	
	public void putKey(String key, SIPsessionImple obj){
		put(key, obj);
	}

	// removes only this key
	synchronized public void removeKey(String key){
		SIPthread thread = (SIPthread)super.remove(key);
		if(thread != null) thread.cntReferenced--;
	}

	public Iterator elements(){
		// Iterates the live values outside any lock.
		return super.values().iterator();
	}
	
}
