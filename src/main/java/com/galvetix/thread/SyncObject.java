package com.galvetix.thread;

/** Object used for synchronization
 * <br>targetObj.notify() can be used only after synchronized block started
 */
public class SyncObject {
	/**************************************************************************
                       C L A S S      M e m b e r s
	***************************************************************************/
	public Object obj = null;
	
	/**************************************************************************
                       C L A S S  I n i t i a l i z a t i o n
	***************************************************************************/
	/** Constructor with null synchronized target */
	public SyncObject() {
		this(null);
	}
	
	/** Constructor with synchronized target object */
	public SyncObject(Object syncobj) {
		// Only holds the target; obj may be null. Whoever calls wait or notify on obj must hold
		// obj's monitor, as Object requires.
		this.obj = syncobj;
	}
}
