package com.galvetix.util.regex;

import java.util.HashMap;
import java.util.Set;

/**
 * Holds RegexBatch instances by name, so that one batch can call another as "&amp;&amp;name(...)".
 * A batch built with a manager registers itself. Callers lock the manager while walking it.
 */
public class RegexBatchManager {
	private final HashMap batches = new HashMap();

	public synchronized void put(String name, RegexBatch batch) {
		batches.put(name, batch);
	}

	public synchronized RegexBatch get(String name) {
		return (RegexBatch) batches.get(name);
	}

	public synchronized Set keySet() {
		return batches.keySet();
	}
}
