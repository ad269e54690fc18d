package com.galvetix.lite;

/**
 * A set of slots in which a removed element leaves a null hole (see IdentifyRSet).
 */
public interface RSet {
	void setNew(Object element);

	void setIfNotContains(Object element);

	boolean contains(Object element);

	Object removeFirst();

	boolean remove(Object element);

	Object[] getRefer();

	Object[] toArray(Object[] array);

	int objectCount();

	int referSize();
}
