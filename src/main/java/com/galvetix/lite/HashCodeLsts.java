/*
 * Supplies a new Lst as each hash bucket of HashCodeCollections.
 */
package com.galvetix.lite;

import java.util.Collection;

public class HashCodeLsts extends HashCodeCollections {

	public HashCodeLsts(int hb) {
		super(hb);
	}

	public Collection createCollection() {
		return new Lst();
	}

}
