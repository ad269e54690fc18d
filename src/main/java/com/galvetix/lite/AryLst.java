package com.galvetix.lite;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * A growable array list. Elements live in ed[0] .. ed[size - 1]; subclasses (IdentifyRSet) and
 * ThreadPool read ed and size directly.
 */
public class AryLst extends AbstractList implements RandomAccess, Cloneable, Serializable {
	public static final long serialVersionUID = 239842929L;

	Object[] ed;
	int size;

	public AryLst(int initialCapacity) {
		this.ed = new Object[initialCapacity];
	}

	public AryLst() {
		this(10);
	}

	private void expand(int minCapacity) {
		if (minCapacity > ed.length) {
			Object[] old = ed;
			ed = new Object[Math.max(minCapacity, old.length * 2 + 1)];
			System.arraycopy(old, 0, ed, 0, size);
		}
	}

	private void check(int index) {
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public Object get(int index) {
		check(index);
		return ed[index];
	}

	public Object set(int index, Object element) {
		check(index);
		Object old = ed[index];
		ed[index] = element;
		return old;
	}

	public boolean add(Object element) {
		modCount++;
		expand(size + 1);
		ed[size++] = element;
		return true;
	}

	public void add(int index, Object element) {
		if (index < 0 || index > size)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		modCount++;
		expand(size + 1);
		System.arraycopy(ed, index, ed, index + 1, size - index);
		ed[index] = element;
		size++;
	}

	public Object remove(int index) {
		check(index);
		modCount++;
		Object old = ed[index];
		int n = size - index - 1;
		if (n > 0)
			System.arraycopy(ed, index + 1, ed, index, n);
		ed[--size] = null;
		return old;
	}

	public boolean remove(Object element) {
		int i = indexOf(element);
		if (i < 0)
			return false;
		remove(i);
		return true;
	}

	/**
	 * Removes and returns element 0, or null when the list is empty.
	 */
	public Object removeFirst() {
		return size == 0 ? null : remove(0);
	}

	public int indexOf(Object element) {
		for (int i = 0; i < size; i++) {
			if (element == null ? ed[i] == null : element.equals(ed[i]))
				return i;
		}
		return -1;
	}

	public boolean contains(Object element) {
		return indexOf(element) >= 0;
	}

	public void clear() {
		modCount++;
		for (int i = 0; i < size; i++)
			ed[i] = null;
		size = 0;
	}

	public Object[] toArray() {
		Object[] a = new Object[size];
		System.arraycopy(ed, 0, a, 0, size);
		return a;
	}

	public Object[] toArray(Object[] a) {
		if (a.length < size)
			a = (Object[]) java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), size);
		System.arraycopy(ed, 0, a, 0, size);
		if (a.length > size)
			a[size] = null;
		return a;
	}

	public Object clone() {
		try {
			AryLst l = (AryLst) super.clone();
			l.ed = toArray();
			l.modCount = 0;
			return l;
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}
}
