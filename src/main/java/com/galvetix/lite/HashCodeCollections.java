/*
 * Splits objects into 2^hashBit buckets by the low hashBit bits of their hashCode, each bucket a
 * Collection made by the subclass through createCollection. add, contains and remove go to one
 * bucket; clear, isEmpty, size and toString visit every bucket.
 */
package com.galvetix.lite;

import java.util.Collection;

public abstract class HashCodeCollections {

	public Collection[] content;

	public final int hashBit;

	public final int hashMask;

	/**
	 * initializeCollections runs inside this constructor, so a subclass's createCollection
	 * executes before the subclass's own fields are set.
	 */
	public HashCodeCollections(int hb) {
		hashBit = hb;
		hashMask = mask(hashBit);
		initializeCollections();
	}

	/**
	 * Sets the low int0 bits, e.g. 3 gives 7; 0 gives 0, which means a single bucket.
	 */
	protected int mask(int int0) {
		int ret = 0;
		for (int i = 0; i < int0; i++) {
			ret = ret | (1 << i);
		}
		return ret;
	}

	public int getIndexCount() {
		return hashMask + 1;
	}

	/**
	 * Masking keeps the index in 0..hashMask even for a negative hashCode.
	 */
	public int getCategoryIndex(Object object) {
		int hc = object.hashCode();
		return hc & hashMask;
	}

	public Collection getCollectionFor(Object object) {
		return content[getCategoryIndex(object)];
	}

	public void initializeCollections() {
		int count = getIndexCount();
		content = new Collection[count];
		for (int i = 0; i < count; i++) {
			content[i] = createCollection();
		}
	}

	public abstract Collection createCollection();

	public static void main(String[] argv) {

		// With 2 bits this prints 3 and then 4.
		HashCodeLsts hlst = new HashCodeLsts(2);

		System.out.println(hlst.hashMask);
		System.out.println(hlst.getIndexCount());
	}

	public boolean add(Object key) {
		return getCollectionFor(key).add(key);
	}

	public void clear() {
		int count = getIndexCount();
		for (int i = 0; i < count; i++) {
			content[i].clear();
		}
	}

	public boolean contains(Object object) {
		return getCollectionFor(object).contains(object);
	}

	public boolean isEmpty() {
		int count = getIndexCount();
		for (int i = 0; i < count; i++) {
			if (!content[i].isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public boolean remove(Object object) {
		return getCollectionFor(object).remove(object);
	}

	public int size() {
		int size = 0;
		int count = getIndexCount();
		for (int i = 0; i < count; i++) {
			size += content[i].size();
		}
		return size;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		int i0 = getIndexCount();
		for (int i = 0; i < i0; i++) {
			if (!content[i].isEmpty()) {
				buf.append(i);
				buf.append(content[i].toString());
			}
		}
		return buf.toString();
	}

}
