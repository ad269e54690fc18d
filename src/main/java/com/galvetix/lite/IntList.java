/*
 * Stores ints in a growable primitive array and exposes them through the raw List interface,
 * boxing to Integer on the way out and converting arbitrary objects to int on the way in through
 * toInt. Only the first size slots of values hold elements; the rest is spare capacity that
 * ensureSize and expand grow and trimToSize releases. The Object-based List methods delegate to
 * the primitive methods at the bottom (addInt, removeIntAt, indexOfInt, getInt), which do the
 * array shifting. Bulk methods block-copy when the other collection is also an IntList and
 * otherwise iterate and convert.
 */
package com.galvetix.lite;

import com.galvetix.util.StringUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class IntList implements List, Cloneable, Serializable {
	/**
	 * Backing storage; slots at index size and beyond are spare and may hold stale values after
	 * removals or clear.
	 */
	private int[] values;
	private int size;

	public IntList(int initialCapacity) {
		values = new int[initialCapacity];
		this.size = 0;
	}
	
	/**
	 * Adopts the given array as storage without copying, so the list starts full and later writes
	 * to that array show through until the list grows into a new array.
	 */
	public IntList(int[] ints) {
		this.values = ints;
		this.size = ints.length;
	}

	public IntList() {
		this(10);
	}

	public void add(int index, Object element) {
		addInt(index,toInt(element));
	}

	public boolean add(Object element) {
		return addInt(toInt(element));
	}

	/**
	 * Grows once up front to fit every incoming element; an IntList is then block-copied onto the
	 * end, anything else is converted element by element, so null becomes 0.
	 */
	public boolean addAll(final Collection c) {
		expand(size + c.size());

		boolean ret = false;
		if (c instanceof IntList) {
			IntList list = (IntList) c;
			if (list.size > 0) {
				expand(size + list.size);
				System.arraycopy(list.values,0,values,size,list.size);
				ret = true;
				size = size + list.size;
			}
		}
		else {
			Iterator iterator = c.iterator();
			while (iterator.hasNext()) {
				addInt(toInt(iterator.next()));
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Shifts the tail from index right by the incoming count, then fills the gap. For example
	 * [a,b,c] with two values at index 1 moves b and c to slots 3 and 4, writes the new values
	 * into slots 1 and 2, and ends with size 5.
	 */
	public boolean addAll(int index, final Collection c) {
		boolean ret = false;

		int counter = 0;

		if (c instanceof IntList) {
			final IntList list = (IntList) c;
			expand(this.size + list.size);
			System.arraycopy(values,index,values,index + list.size,this.size - index);
			System.arraycopy(list.values,0,values,index,list.size);
			this.size += list.size;
			ret = list.size > 0;
		}
		else {
			final Iterator iterator = c.iterator();
			final int additionalSize = c.size();
			expand(size + additionalSize);
			System.arraycopy(values,index,values,index + c.size(),size - index);
			while (iterator.hasNext()) {
				values[index++] = toInt(iterator.next());
			}
			size += additionalSize;
			if (additionalSize > 0) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Only resets the count; capacity is kept and old values stay in the array until overwritten.
	 */
	public void clear() {
		size = 0;
	}

	/**
	 * toInt maps null to 0, so contains(null) reports whether 0 is present.
	 */
	public boolean contains(final Object o) {
		return containsInt(toInt(o));
	}

	public boolean containsAll(final Collection c) {
		if (c instanceof IntList) {
			final IntList list = (IntList) c;

			for (int i = 0; i < list.size(); i++) {
				if (!containsInt(list.values[i])) {
					return false;
				}
			}
		}
		else {
			Iterator iterator = c.iterator();

			while (iterator.hasNext()) {
				if (!containsInt(toInt(iterator.next()))) {
					return false;
				}
			}
		}

		return true;
	}

	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}

		if (!(o instanceof List)) {
			return false;
		}
		
		if (o == null) {
			return false;
		}

		List list = (List) o;

		if (list.size() != size) {
			return false;
		}

		if (list instanceof IntList) {
			IntList intList = (IntList) list;

			for (int i = 0; i < size; i++) {
				if (intList.values[i] != values[i]) {
					return false;
				}
			}
		}
		else {
			// Compares element by element after converting with toInt, so a list of Integer, Long
			// or numeric text can equal this one; a null element never matches.
			for (int i = 0; i < size; i++) {
				Object listElement = list.get(i);
				if (listElement == null) {
					return false;
				}
				int intVal = toInt(listElement);

				if (values[i] != intVal) {
					return false;
				}
			}
		}
		return true;
	}

	public Object get(final int index) {
		int primVal = getInt(index);
		return new Integer(primVal);
	}

	/**
	 * Follows the List contract: 31 times the running hash plus each value, so it matches an equal
	 * list of Integers.
	 */
	public int hashCode() {
		int ret = 1;
		for (int i = 0; i < size; i++) {
			ret = 31 * ret + values[i];
		}

		return ret;
	}

	public int indexOf(Object o) {
		int primitive = toInt(o);
		return indexOfInt(primitive);
	}

	public boolean isEmpty() {
		return (size == 0);
	}

	/**
	 * Iterates a boxed snapshot made by toArray, so later changes to this list are not seen and
	 * removing through the iterator is rejected by the Arrays.asList list.
	 */
	public Iterator iterator() { // really slow
		return Arrays.asList(toArray()).iterator();
	}

	public int lastIndexOf(Object o) {
		int primitive = toInt(o);
		return lastIndexOfInt(primitive);
	}

	public ListIterator listIterator() { // really slow
		return listIterator(0);
	}

	public ListIterator listIterator(final int index) { // really slow
		return Arrays.asList(toArray()).listIterator(index);
	}

	/**
	 * Boxes the value removed by removeIntAt, which throws IndexOutOfBoundsException when index is
	 * outside 0 to size-1.
	 */
	public Object remove(int index) {
		Object ret = new Integer(removeIntAt(index));
		return ret;
	}

	public boolean remove(Object o) {
		int primitive = toInt(o);

		int index = indexOfInt(primitive);
		if (index > -1) {
			removeIntAt(index);
			return true;
		}
		return false;
	}

	public boolean removeAll(final Collection c) {
		boolean ret = false;
		if (c instanceof IntList) {
			final IntList list = (IntList) c;
			for (int i = 0; i < list.size; i++) {
				// Stepping j back after a removal re-examines the element that shifted into slot
				// j; for [1,2,2] removing 2 matches at j=1 twice and leaves [1].
				for(int j = 0; j < size; j++) {
					if(list.values[i] == values[j]) {
						ret = true;
						removeIntAt(j--);
					}
				}
			}
		}
		else {
			final Iterator iterator = c.iterator();
			while (iterator.hasNext()) {
				int primitive = toInt(iterator.next());
				int index = -1;
				while((index = indexOfInt(primitive)) > -1) {
					removeIntAt(index);
					ret = true;
				}
			}
		}

		return ret;
	}

	/**
	 * A toIndex at or past size just truncates to fromIndex; otherwise the tail is copied down, so
	 * size 5 with range 1 to 3 moves slots 3 and 4 to 1 and 2 and leaves size 3.
	 */
	protected void removeRange(int fromIndex, int toIndex) {
		if (toIndex >= this.size) {
			this.size = fromIndex;
			return ;
		}
		System.arraycopy(values,toIndex,values,fromIndex,this.size -toIndex);
		this.size -=(toIndex -fromIndex);
	}

	public boolean retainAll(Collection c) {
		boolean ret = false;
		Iterator iterator = null;
		int i = 0;

		if (c instanceof IntList) {
			IntList list = (IntList) c;

			// i is stepped back after each removal so the element shifted into slot i is also
			// tested.
			for (i = 0; i < size; i++) {
				if (!list.containsInt(values[i])) {
					removeIntAt(i--);
					ret = true;
				}
			}
		}
		else {
			iterator = c.iterator();
			for (i = 0; i < size; i++) {
				if (!c.contains(new Integer(values[i]))) {
					removeIntAt(i--);
					ret = true;
				}
			}
		}
		return ret;
	}

	public Object set(int index, Object element) {
		// A null element leaves the slot unchanged and returns null instead of the old value.
		if(element == null) {
			return null;
		}
		int old = getInt(index);
		values[index] = toInt(element);
		return new Integer(old);
	}

	public int size() {
		return size;
	}

	/**
	 * Returns an independent IntList over a copy of fromIndex to toIndex-1, so changes to it do
	 * not reach this list.
	 */
	public List subList(int fromIndex, int toIndex) {
		int[] i = new int[toIndex - fromIndex];
		System.arraycopy(values,fromIndex,i,0,toIndex -fromIndex);
		return new IntList(i);
	}

	public final Object[] toArray() {
		Object[] o = new Object[size];
		for (int i = 0; i < size; i++) {
			o[i] = new Integer(values[i]);
		}

		return o;
	}
	
	public final int[] toIntArray() {
		int[] o = new int[size];
		for (int i = 0; i < size; i++) {
			o[i] = values[i];
		}

		return o;
	}

	/**
	 * When a is large enough only its first size slots are filled and the rest are left as they
	 * were; otherwise a new Integer array of exactly size is returned.
	 */
	public final Object[] toArray(Object[] a) {
		if (a.length >= size) {
			for (int i = 0; i < size; i++) {
				a[i] = new Integer(values[i]);
			}
			return a;
		}

		Integer[] ret = new Integer[size];
		for (int i = 0; i < size; i++) {
			ret[i] = new Integer(values[i]);
		}
		return ret;
	}
	
	/**
	 * Doubles capacity only when full, for example 10 to 20. Zero-length storage grows to 1.
	 */
	private void ensureSize() {
		if (values.length == size) {
			expand(Math.max(values.length * 2, 1));
		}
	}


	private void expand(int newLength) {
		if(newLength <= values.length) {
			return;
		}
		
		int[] newArray = new int[newLength];
		System.arraycopy(values,0,newArray,0,size);
		values = newArray;
	}

	public void trimToSize() {
		if (!(values.length > size)) {
			return ;
		}
		int[] newArray = new int[size];
		System.arraycopy(values,0,newArray,0,size);
		values = newArray;
	}

	/**
	 * Null gives 0 and a Number is narrowed with intValue, so a Long of 4294967301 becomes 5.
	 * Anything else has its toString text handed to StringUtil.toInt with 0 as the second
	 * argument.
	 */
	private static int toInt(Object input) {
		if (input == null) {
			return 0;
		}

		if (input instanceof Number) {
			return ((Number) input).intValue();
		}
		else {
			return StringUtil.toInt(input.toString(),0);
		}
	}
	
	/**
	 * Copies the whole backing array, spare capacity included, so the clone shares no storage with
	 * this list.
	 */
	public Object clone() throws CloneNotSupportedException {
		int[] newValues = values.clone();
		IntList list = new IntList(newValues);
		list.size = this.size;
		return list;
	}
	
	public String toString() {
		final StrBuf sb = new StrBuf(size*20);
		sb.append("[");
		for (int i = 0; i < size; i++) {
			if(i != 0) {
				sb.append(",");
			}
			sb.append(values[i]+"");
		}
		sb.append("]");
		return sb.toString();
	}

	//
	// Faster and leaner methods
	//

	public boolean addInt(int o) {
		ensureSize();
		values[size] = o;
		size++;
		return true;
	}

	/**
	 * index must lie in 0 to size, where size appends; ensureSize runs first so the one-slot shift
	 * right always has room.
	 */
	public boolean addInt(int index, int element) {
		ensureSize();
		System.arraycopy(values,index,values,index + 1,size - index);
		values[index] = element;
		size++;
		return true;
	}

	public boolean containsInt(int value) {
		for (int i = 0; i < size; i++) {
			if (values[i] == value) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Closes the gap by copying everything after pos one slot left; for [5,6,7] removing position
	 * 0 returns 5 and leaves [6,7].
	 */
	public int removeIntAt(int pos) {
		if (pos < size && pos >= 0) {
			int result = values[pos];
			if (pos != size) {
				System.arraycopy(values,pos + 1,values,pos,size - pos - 1);
			}
			size--;
			return result;
		}
		throw new IndexOutOfBoundsException("IntList index:" + pos + ", size: " + size);
	}

	public boolean removeInt(int value) {
		int pos = indexOfInt(value);
		if (pos == -1) {
			return false;
		}
		removeIntAt(pos);
		return true;
	}


	public int indexOfInt(int val) {
		for (int i = 0; i < size; i++) {
			if (val == values[i]) {
				return i;
			}
		}
		return -1;
	}

	public int lastIndexOfInt(int val) {
		for (int i = size - 1; i >= 0; i--) {
			if (val == values[i]) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Checks against size, not capacity, so spare slots cannot be read.
	 */
	public int getInt(int index) {
		if (index >= size || index < 0) {
			throw new IndexOutOfBoundsException("IntList index:" + index + ", size: " + size);
		}
		return values[index];
	}

}
