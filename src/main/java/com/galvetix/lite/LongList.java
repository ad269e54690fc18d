/*
 * Holds longs in a growable primitive array behind the raw List interface, boxing to Long when
 * values leave and converting incoming objects with toLong. Elements occupy slots 0 to size-1; the
 * rest of values is spare capacity grown by ensureSize and expand and dropped by trimToSize. List
 * methods route to the primitive methods at the end (addLong, removeLongAt, indexOfLong, getLong),
 * which do the shifting. Bulk operations block-copy when the other side is a LongList and
 * otherwise iterate and convert each element.
 */
package com.galvetix.lite;

import com.galvetix.util.StringUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class LongList implements List, Cloneable, Serializable {
	/**
	 * Backing store; slots from size on are spare and may keep stale values after removals or
	 * clear.
	 */
	private long[] values;
	private int size;

	public LongList(int initialCapacity) {
		values = new long[initialCapacity];
		this.size = 0;
	}
	
	/**
	 * Uses the passed array directly as storage, full from the start, so writes to it stay visible
	 * until growth moves the list to a new array.
	 */
	public LongList(long[] longs) {
		this.values = longs;
		this.size = longs.length;
	}

	public LongList() {
		this(10);
	}

	public void add(int index, Object element) {
		addLong(index,toLong(element));
	}

	public boolean add(Object element) {
		return addLong(toLong(element));
	}

	/**
	 * Reserves room for all incoming elements first; a LongList is copied in one block, other
	 * collections are converted one by one with null becoming 0.
	 */
	public boolean addAll(final Collection c) {
		expand(size + c.size());

		boolean ret = false;
		if (c instanceof LongList) {
			LongList list = (LongList) c;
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
				addLong(toLong(iterator.next()));
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Moves the tail from index right by the incoming count, then fills the gap: [7,8,9] with two
	 * values at index 2 moves 9 to slot 4, writes slots 2 and 3, and ends with size 5.
	 */
	public boolean addAll(int index, final Collection c) {
		boolean ret = false;

		int counter = 0;

		if (c instanceof LongList) {
			final LongList list = (LongList) c;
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
				values[index++] = toLong(iterator.next());
			}
			size += additionalSize;
			if (additionalSize > 0) {
				ret = true;
			}
		}

		return ret;
	}

	public void clear() {
		size = 0;
	}

	/**
	 * toLong turns null into 0, so contains(null) asks whether 0 is present.
	 */
	public boolean contains(final Object o) {
		return containsLong(toLong(o));
	}

	public boolean containsAll(final Collection c) {
		if (c instanceof LongList) {
			final LongList list = (LongList) c;

			for (int i = 0; i < list.size(); i++) {
				if (!containsLong(list.values[i])) {
					return false;
				}
			}
		}
		else {
			Iterator iterator = c.iterator();

			while (iterator.hasNext()) {
				if (!containsLong(toLong(iterator.next()))) {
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

		if (list instanceof LongList) {
			LongList longList = (LongList) list;

			for (int i = 0; i < size; i++) {
				if (longList.values[i] != values[i]) {
					return false;
				}
			}
		}
		else {
			// Each element of another List is converted with toLong before comparing, so Integers
			// or numeric text can match; a null element never does.
			for (int i = 0; i < size; i++) {
				Object listElement = list.get(i);
				if (listElement == null) {
					return false;
				}
				long longVal = toLong(listElement);

				if (values[i] != longVal) {
					return false;
				}
			}
		}
		return true;
	}

	public Object get(final int index) {
		long primVal = getLong(index);
		return new Long(primVal);
	}

	/**
	 * Follows the List contract: 31 times the running hash plus the element's Long hash code, so it
	 * matches an equal list of Longs.
	 */
	public int hashCode() {
		int ret = 1;
		for (int i = 0; i < size; i++) {
			ret = 31 * ret + (int) (values[i] ^ (values[i] >>> 32));
		}

		return ret;
	}

	public int indexOf(Object o) {
		long primitive = toLong(o);
		return indexOfLong(primitive);
	}

	public boolean isEmpty() {
		return (size == 0);
	}

	/**
	 * Walks a boxed snapshot from toArray, so later changes are not seen and Arrays.asList rejects
	 * removal through the iterator.
	 */
	public Iterator iterator() { // really slow
		return Arrays.asList(toArray()).iterator();
	}

	public int lastIndexOf(Object o) {
		long primitive = toLong(o);
		return lastIndexOfLong(primitive);
	}

	public ListIterator listIterator() { // really slow
		return listIterator(0);
	}

	public ListIterator listIterator(final int index) { // really slow
		return Arrays.asList(toArray()).listIterator(index);
	}

	public Object remove(int index) {
		Object ret = new Long(removeLongAt(index));
		return ret;
	}

	public boolean remove(Object o) {
		long primitive = toLong(o);

		int index = indexOfLong(primitive);
		if (index > -1) {
			removeLongAt(index);
			return true;
		}
		return false;
	}

	public boolean removeAll(final Collection c) {
		boolean ret = false;
		if (c instanceof LongList) {
			final LongList list = (LongList) c;
			for (int i = 0; i < list.size; i++) {
				// After a removal j is stepped back so the value that slid into slot j is checked
				// too; removing 4 from [4,4,5] matches at j=0 twice and leaves [5].
				for(int j = 0; j < size; j++) {
					if(list.values[i] == values[j]) {
						ret = true;
						removeLongAt(j--);
					}
				}
			}
		}
		else {
			final Iterator iterator = c.iterator();
			while (iterator.hasNext()) {
				long primitive = toLong(iterator.next());
				int index = -1;
				while((index = indexOfLong(primitive)) > -1) {
					removeLongAt(index);
					ret = true;
				}
			}
		}

		return ret;
	}

	/**
	 * A toIndex at or beyond size truncates to fromIndex; otherwise slots from toIndex are copied
	 * down, so size 6 with range 2 to 4 moves slots 4 and 5 to 2 and 3 and leaves size 4.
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

		if (c instanceof LongList) {
			LongList list = (LongList) c;

			for (i = 0; i < size; i++) {
				if (!list.containsLong(values[i])) {
					removeLongAt(i--);
					ret = true;
				}
			}
		}
		else {
			iterator = c.iterator();
			// Each value is boxed as a Long for c.contains, and i steps back after a removal to
			// test the shifted element.
			for (i = 0; i < size; i++) {
				if (!c.contains(new Long(values[i]))) {
					removeLongAt(i--);
					ret = true;
				}
			}
		}
		return ret;
	}

	public Object set(int index, Object element) {
		// A null element changes nothing and returns null in place of the old value.
		if(element == null) {
			return null;
		}
		long old = getLong(index);
		values[index] = toLong(element);
		return new Long(old);
	}

	public int size() {
		return size;
	}

	/**
	 * Builds a separate LongList over a copy of fromIndex to toIndex-1; edits to it never reach
	 * this list.
	 */
	public List subList(int fromIndex, int toIndex) {
		long[] i = new long[toIndex - fromIndex];
		System.arraycopy(values,fromIndex,i,0,toIndex -fromIndex);
		return new LongList(i);
	}

	public final Object[] toArray() {
		Object[] o = new Object[size];
		for (int i = 0; i < size; i++) {
			o[i] = new Long(values[i]);
		}

		return o;
	}
	
	public final long[] toLongArray() {
		long[] o = new long[size];
		for (int i = 0; i < size; i++) {
			o[i] = values[i];
		}

		return o;
	}

	/**
	 * If a has room only its first size slots are overwritten; otherwise a fresh Long array of
	 * exactly size is returned.
	 */
	public final Object[] toArray(Object[] a) {
		if (a.length >= size) {
			for (int i = 0; i < size; i++) {
				a[i] = new Long(values[i]);
			}
			return a;
		}

		Long[] ret = new Long[size];
		for (int i = 0; i < size; i++) {
			ret[i] = new Long(values[i]);
		}
		return ret;
	}
	
	/**
	 * Doubles capacity only when full, for example 10 to 20; zero-length storage grows to size
	 * plus one, which is 1.
	 */
	private void ensureSize() {
		if (values.length == size) {
			expand(Math.max(values.length * 2, size + 1));
		}
	}


	private void expand(int newLength) {
		if(newLength <= values.length) {
			return;
		}
		
		long[] newArray = new long[newLength];
		System.arraycopy(values,0,newArray,0,size);
		values = newArray;
	}

	public void trimToSize() {
		if (!(values.length > size)) {
			return ;
		}
		long[] newArray = new long[size];
		System.arraycopy(values,0,newArray,0,size);
		values = newArray;
	}

	/**
	 * Null gives 0 and a Number goes through longValue, so a Double of 2.9 becomes 2. Other
	 * objects have their toString text handed to StringUtil.toLong with 0 as the second argument.
	 */
	private static long toLong(Object input) {
		if (input == null) {
			return 0L;
		}

		if (input instanceof Number) {
			return ((Number) input).longValue();
		}
		else {
			return StringUtil.toLong(input.toString(),0L);
		}
	}
	
	/**
	 * The clone gets its own copy of the whole backing array, spare capacity included.
	 */
	public Object clone() throws CloneNotSupportedException {
		long[] newValues = values.clone();
		LongList list = new LongList(newValues);
		list.size = this.size;
		return list;
	}
	
	public String toString() {
		final StrBuf sb = new StrBuf(size*8);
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

	public boolean addLong(long o) {
		ensureSize();
		values[size] = o;
		size++;
		return true;
	}

	/**
	 * index must be 0 to size, where size appends; ensureSize runs first so the one-slot shift
	 * right has room.
	 */
	public boolean addLong(int index, long element) {
		ensureSize();
		System.arraycopy(values,index,values,index + 1,size - index);
		values[index] = element;
		size++;
		return true;
	}

	public boolean containsLong(long value) {
		for (int i = 0; i < size; i++) {
			if (values[i] == value) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Copies everything after pos one slot left; for [10,20,30] removing position 1 returns 20 and
	 * leaves [10,30].
	 */
	public long removeLongAt(int pos) {
		if (pos < size && pos >= 0) {
			long result = values[pos];
			if (pos != size) {
				System.arraycopy(values,pos + 1,values,pos,size - pos - 1);
			}
			size--;
			return result;
		}
		throw new IndexOutOfBoundsException("LongList index:" + pos + ", size: " + size);
	}

	public boolean removeLong(long value) {
		int pos = indexOfLong(value);
		if (pos == -1) {
			return false;
		}
		removeLongAt(pos);
		return true;
	}


	public int indexOfLong(long val) {
		for (int i = 0; i < size; i++) {
			if (val == values[i]) {
				return i;
			}
		}
		return -1;
	}

	public int lastIndexOfLong(long val) {
		for (int i = size - 1; i >= 0; i--) {
			if (val == values[i]) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Bounds are checked against size, not capacity, so spare slots are unreadable.
	 */
	public long getLong(int index) {
		if (index >= size || index < 0) {
			throw new IndexOutOfBoundsException("LongList index:" + index + ", size: " + size);
		}
		return values[index];
	}

}
