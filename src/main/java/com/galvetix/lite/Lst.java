package com.galvetix.lite;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

/**
 * A ring buffer list: element i lives at ed[(start + i) % ed.length], so either end can grow or
 * shrink without moving the rest. Iterators and subList are not supported, so an enhanced-for loop
 * over an Lst throws UnsupportedOperationException.
 */
public class Lst implements 
	List, RandomAccess, Cloneable, Serializable {

	Object[] ed;
	int size;
	/**
	 * Array slot of logical element 0. Everywhere, oldsize = ed.length - start counts the slots
	 * from start to the array end. When oldsize >= size the elements do not wrap. Otherwise the
	 * first oldsize elements sit at the array tail and the remaining size - oldsize at ed[0]
	 * onward.
	 */
	int start;

	/**
	 * Capacity 0 works because growth always adds one slot; a negative capacity throws
	 * NegativeArraySizeException.
	 */
	public Lst(int initialCapacity) {
		this.ed = new Object[initialCapacity];
	}

	public Lst() {
		this(32);
	}

	/**
	 * Capacity is size * 110 / 100, computed in long. For example, 10 elements give 11 slots and 5
	 * give 5. Since the array is never shorter than size, toArray fills it from slot 0 and start
	 * stays 0.
	 */
	public Lst(Collection c) {
		this.size = c.size();
		// Allow 10% space for growth
		ed = new Object[(int) Math.min((size * 110L) / 100, Integer.MAX_VALUE)];
		c.toArray(ed);
	}

	/**
	 * Trims the capacity of this <tt>Lst</tt> instance to be the 
	 * list's current size.  An application can use this operation to minimize 
	 * the storage of a <tt>Lst</tt> instance.
	 */
	public void trimToSize() {
		// Unwraps into an array of exactly size slots with element 0 at slot 0. The ring is then
		// full, so the next add grows it.
		if (size < ed.length) {
			Object[] old = ed;
			this.ed = new Object[size];
			// oldsize = ed.length - start
			int oldsize = old.length - start;
			if(oldsize >= size){
				System.arraycopy(old, start, ed, 0, size);
			}else{
				System.arraycopy(old, start, ed, 0, oldsize);
				System.arraycopy(old, 0, ed, oldsize, size - oldsize);
			}
			start = 0;
			size = ed.length;
		}
	}

	/**
	 * Returns the number of elements in this list.
	 *
	 * @return the number of elements in this list.
	 */
	public int size() {
		return size;
	}

	/**
	 * Returns <tt>true</tt> if this list contains no elements.
	 *
	 * @return <tt>true</tt> if this list contains no elements.
	 */
	public boolean isEmpty() {
		return size == 0;
	}

	/**
	 * Returns <tt>true</tt> if this list contains the specified element.
	 *
	 * @param o element whose presence in this list is to be tested.
	 * @return <tt>true</tt> if the specified element is present; 
	 * 		<tt>false</tt> otherwise.
	 */
	public boolean contains(Object o) {
		return indexOf(o) >= 0;
	}

	/**
	 * Returns the index in this list of the first occurrence of the 
	 * specified element, or -1 if this list does not contain this 
	 * element.
	 * More formally, returns the lowest index <tt>i</tt> such that
	 * <tt>(o==null ? get(i)==null : o.equals(get(i)))</tt>,
	 * or -1 if there is no such index.
	 *
	 * @param o element to search for.
	 * @return the index in this list of the first occurrence of the 
	 * 		specified element, or -1 if this list does not contain this 
	 * 		element.
	 */
	public int indexOf(Object o) {
		// Scans in logical order: the tail segment from start first, then the wrapped head, whose
		// hits are returned as i + oldsize. A null argument is matched by ==, anything else by
		// equals.
		int oldsize = ed.length - start;
		if (o == null) {
			if(oldsize >= size){
				int e = size + start;
				for (int i = start; i < e; i++)
					if (ed[i] == null)
						return i - start;
			}else{
				for (int i = start; i < ed.length; i++)
					if (ed[i] == null)
						return i - start;
				int e = size - oldsize;
				for (int i = 0; i < e; i++)
					if (ed[i] == null)
						return i + oldsize;
			}
		} else {
			if(oldsize >= size){
				int e = size + start;
				for (int i = start; i < e; i++)
					if (o.equals(ed[i]))
						return i - start;
			}else{
				for (int i = start; i < ed.length; i++)
					if (o.equals(ed[i]))
						return i - start;
				int e = size - oldsize;
				for (int i = 0; i < e; i++)
					if (o.equals(ed[i]))
						return i + oldsize;
			}
		}
		return -1;
	}

	/**
	 * Returns the index in this list of the last occurrence of the 
	 * specified element, or -1 if this list does not contain this 
	 * element.
	 * More formally, returns the highest index <tt>i</tt> such that
	 * <tt>(o==null ? get(i)==null : o.equals(get(i)))</tt>,
	 * or -1 if there is no such index.
	 *
	 * @param o element to search for.
	 * @return the index in this list of the last occurrence of the 
	 * 		specified element, or -1 if this list does not contain this 
	 * 		element.
	 */
	public int lastIndexOf(Object o) {
		// In the wrapped layout the head at ed[0] onward holds the highest indices, so it is
		// scanned first, downward, before the tail.
		int oldsize = ed.length - start;
		if (o == null) {
			if(oldsize >= size){
				for (int i = size + start - 1; i >= start; i--)
					if (ed[i] == null)
						return i - start;
			}else{
				// e is always ed.length here.
				int e = oldsize + start;
				for (int i = size - oldsize - 1; i >= 0; i--)
					if (ed[i] == null)
						return i + oldsize;
				for (int i = e -1; i >= start; i--)
					if (ed[i] == null)
						return i - start;
			}
		} else {
			if(oldsize >= size){
				for (int i = size + start - 1; i >= start; i--)
					if (o.equals(ed[i]))
						return i - start;
			}else{
				int e = oldsize + start;
				for (int i = size - oldsize - 1; i >= 0; i--)
					if (o.equals(ed[i]))
						return i + oldsize;
				for (int i = e -1; i >= start; i--)
					if (o.equals(ed[i]))
						return i - start;
			}
		}
		return -1;
	}

	/**
	 * Returns a shallow copy of this <tt>Lst</tt> instance.  (The
	 * elements themselves are not copied.)
	 *
	 * @return a clone of this <tt>Lst</tt> instance.
	 */
	public Object clone() {
		// The copy has capacity exactly size and is unwrapped with start 0. An empty source gives
		// a zero-length array, which the first add grows to one slot.
		Lst v = new Lst(size);
		int oldsize = ed.length - start;
		if(oldsize >= size){
			System.arraycopy(ed, start, v.ed, 0, size);
		}else{
			System.arraycopy(ed, start, v.ed, 0, oldsize);
			System.arraycopy(ed, 0, v.ed, oldsize, size - oldsize);
		}
		v.size = size;
		return v;
	}

	/**
	 * Returns an array containing all of the elements in this list 
	 * in proper sequence.
	 *
	 * <p>Obeys the general contract of the 
	 * <tt>Collection.toArray</tt> method.
	 *
	 * @return an array containing all of the elements in this list 
	 * 		in proper sequence.
	 */
	public Object[] toArray() {
		Object[] result = new Object[size];
		int oldsize = ed.length - start;
		if(oldsize >= size){
			System.arraycopy(ed, start, result, 0, size);
		}else{
			System.arraycopy(ed, start, result, 0, oldsize);
			System.arraycopy(ed, 0, result, oldsize, size - oldsize);
		}
		return result;
	}

	/**
	 * Copies all of the elements in this list in proper sequence into
	 * the specified array.  If the array is longer than the list, the
	 * element following the last one is set to <tt>null</tt>.
	 *
	 * @param a the array into which the elements of this list are 
	 * 		to be stored; it must be big enough to hold them.
	 * @return the specified array.
	 * @throws ArrayStoreException if the runtime type of a is not a supertype 
	 * 		of the runtime type of every element in this list.
	 */
	public Object[] toArray(Object[] a) {
		// This never allocates. a must hold at least size elements, or System.arraycopy throws
		// IndexOutOfBoundsException.
		int oldsize = ed.length - start;

		if(oldsize >= size){
			System.arraycopy(ed, start, a, 0, size);
		}else{
			System.arraycopy(ed, start, a, 0, oldsize);
			System.arraycopy(ed, 0, a, oldsize, size - oldsize);
		}
		if (a.length > size)
			a[size] = null;
		return a;
	}

	/**
	 * Maps a logical index to its array slot, subtracting ed.length at most once. It is correct
	 * only while index + start < 2 * ed.length, which holds for any index below ed.length. For
	 * example, length 8 and start 6 map index 3 to 9, then to slot 1. There is no range check;
	 * callers do it.
	 */
	public int realIndex(int index){
		int i = index + start;
		return ( ed.length <= i ) ? i - ed.length : i;
	}

	// Positional Access Operations

	/**
	 * Returns the element at the specified position in this list.
	 *
	 * @param  index index of element to return.
	 * @return the element at the specified position in this list.
	 * @throws    IndexOutOfBoundsException if index is out of range
	 * 		  <tt>(index &lt; 0 || index &gt;= size())</tt>.
	 */
	public Object get(int index) {
		if (index >= 0 && index < size)
			return ed[realIndex(index)];
		else
			throw new IndexOutOfBoundsException("Index: " + index +
					", Size: " + size);
	}

	/**
	 * Replaces the element at the specified position in this list with 
	 * the specified element.
	 *
	 * @param index index of element to replace.
	 * @param element element to be stored at the specified position.
	 * @return the element previously at the specified position.
	 * @throws    IndexOutOfBoundsException if index out of range
	 * 		  <tt>(index &lt; 0 || index &gt;= size())</tt>.
	 */
	public Object set(int index, Object element) {
		if (index >= 0 && index < size){
			int i = realIndex(index);
			Object o = ed[i];
			ed[i] = element;
			return o;
		}else
			throw new IndexOutOfBoundsException("Index: " + index +
					", Size: " + size);
	}

	/**
	 * Appends the specified element to the end of this list.
	 *
	 * @param o element to be appended to this list.
	 * @return <tt>true</tt> (as per the general contract of Collection.add).
	 */
	public boolean add(Object o) {
		// When full, the array grows to length*3/2 + 1 (32 becomes 49, 0 becomes 1). Contents are
		// unwrapped, so start becomes 0 and the new element goes to slot size.
		if (ed.length <= size) {
			Object[] newdata = new Object[ed.length * 3/2 + 1];
			int oldsize = ed.length - start;
			if(oldsize >= size){
				System.arraycopy(ed, start, newdata, 0, size);
			}else{
				System.arraycopy(ed, start, newdata, 0, oldsize);
				System.arraycopy(ed, 0, newdata, oldsize, size - oldsize);
			}
			newdata[size] = o;
			start = 0;
			size += 1;
			ed = newdata;
		} else {
			// The ring is not full, so slot realIndex(size) is free even when it wraps to the
			// array front.
			ed[realIndex(size++)] = o;
		}
		return true;
	}

	/**
	 * Inserts the specified element at the specified position in this 
	 * list. Shifts the element currently at that position (if any) and
	 * any subsequent elements to the right (adds one to their indices).
	 *
	 * @param index index at which the specified element is to be inserted.
	 * @param element element to be inserted.
	 *
	 * @throws    IndexOutOfBoundsException if index is out of range 
	 * 		  <tt>(index &lt; 0 || index &gt; size())</tt>.
	 */
	public void add(int index, Object element) {
		// index == size is tested before the range check, so inserting at 0 into an empty list
		// becomes a plain append.
		if (index == size) {
			add(element);
			return;
		} else if (index == 0) {
			addFirst(element);
			return;
		} else if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		}

		if (ed.length <= size) {
			Object[] newdata = new Object[ed.length * 3/2 + 1];
			// 
			// start                  start+index      ed.length
			// |                      |                |
			// +---------------------------------------+
			// |      before          |     after      |
			// +--------------+---------+--------------+
			// oldsize                  
			int oldsize = ed.length - start;
			// Strictly greater means no wrap and a free slot after the last element. oldsize ==
			// size falls to the next branch, where the head copy has length 0.
			if(oldsize > size){
				// all in "pre"
				// |--------- newdata -----------------|
				//       |----- old data -----|
				System.arraycopy(ed, start, newdata, 0, index);
				System.arraycopy(ed, start + index, newdata, index + 1, 
						size - index);  // pre -> newdata post
			}else if(index <= oldsize){
				//     |------- pre -----|--- post ---|
				//  |----------- newdata---------------|
				System.arraycopy(ed, start, newdata, 0, index); // before-> newdata pre
				System.arraycopy(ed, start+index, newdata, index+1, 
						oldsize -index);  // post -> newdata post
				System.arraycopy(ed, 0, newdata, oldsize+1, 
						size - oldsize); // pre -> newdata post
			}else{
				//  |----pre ---|----post----|
				//   |---------- newdata -----------|
				//             |---- data ----|
				System.arraycopy(ed, start, newdata, 0, oldsize);
				System.arraycopy(ed, 0, newdata, oldsize, 
						index - oldsize);        // pre + pre -> newdata pre
				System.arraycopy(ed, index - oldsize, newdata, index + 1, 
						size - index);  // post + pre ->newdata post
			}
			start = 0;
			newdata[index] = element;
			size += 1;
			ed = newdata;
		} else {
			// The ring is not full, so at least one free slot exists. Only the shorter side of
			// index moves: either the back part shifts right by one, or the front part shifts left
			// by one and start steps back.
			if(size / 2 < index){
				//            |-------  should move post ---------|
				//            |--should move pre --|
				//        |----------  data ------------| 
				// --|--------- post------------|------pre--------|--
				//   start               index start+index         end
				int oldsize = ed.length - start;
				// No wrap and a free slot after the end, so a single in-place shift is enough.
				if(oldsize > size){
					// all in "pre"
					System.arraycopy(ed, start+index, 
							ed, start+index+1, size - index);
				}else if(index < oldsize){
					// //   |------ post -----| 
					//           |-----------------data-------------|
					// --------|-----pre-----------------|-post----|--
					//         0    index - oldsize    index          start only != 0
					//              shift
					System.arraycopy(ed, 0, ed, 1, size - oldsize);
					ed[0] = ed[ed.length - 1];
					System.arraycopy(ed, start+index, 
							ed, start+index+1, oldsize - index - 1);
				}else{
					//           |-------------post----------| 
					//           |-----------------data-------------|
					// --|pre---|-------------------|------pre|--
					//   0   index-old             index         start only != 0
					//              shift
					System.arraycopy(ed, index-oldsize, 
							ed, index-oldsize+1, size - index);
				}
				ed[realIndex(index)] = element;
				size += 1;
			}else{
				//         |-----should move pre -------|
				//   |------should move post------------|
				//    |------------------------|
				// --|--------- post---------|-----pre |----
				//   start               index start+index
				int oldsize = ed.length - start;
				// No wrap. With start == 0 the new front slot is the last array slot, which is
				// free because size < ed.length.
				if(oldsize > size){ 
					// |----- post ----- | 
					//         |----------data---------|
					// --------|-----pre--------|-post--|----
					//         0           start-1      start only not 0
					if(start == 0){
						ed[ed.length-1] = ed[0]; // first element -> last slot
						System.arraycopy(ed, 1, 
								ed, 0, index - 1);
					}else{
						System.arraycopy(ed, start, 
								ed, start - 1, index);
					}
				}else if(oldsize >= index){
					//              |----------  post ----------| 
					//          |---------data -------------|
					// --|pre---|-----------------|-------pre |----
					//   0    start-1           end-1        start
					System.arraycopy(ed, start, 
							ed, start - 1, index);
				}else{
					//              |----  should move pre -------| 
					//       |---------data -------------|
					//  |-pre--|------------------------pre|---------|
					//  0    end-old               start-1  start
					System.arraycopy(ed, start, 
							ed, start - 1, oldsize);
					// The tail shift has just freed the last array slot, so the old ed[0] wraps
					// into it before the head moves left.
					ed[ed.length-1] = ed[0];
					System.arraycopy(ed, 1, 
							ed, 0,  index - oldsize); 
				}
				// start wraps from 0 to the last slot.
				start--;
				if(start < 0)
					start = ed.length - 1;
				// This slot sits just before the old element at index, and the new element
				// overwrites whatever the shift left there.
				ed[realIndex(index)] = element;
				size += 1;
			}
		}
	}

	/**
	 * Append to the left end 
	 */
	public void addFirst(Object elem){
		// When full, the new element takes slot 0 and the old contents are unwrapped after it.
		if (ed.length <= size) {
			Object[] newdata = new Object[ed.length * 3/2 + 1];
			int oldsize = ed.length - start;
			if(oldsize >= size){
				System.arraycopy(ed, start, newdata, 1, size);
			}else{
				System.arraycopy(ed, start, newdata, 1, oldsize);
				System.arraycopy(ed, 0, newdata, oldsize + 1, size - oldsize);
			}
			newdata[0] = elem;
			ed = newdata;
			size += 1;
			start = 0;
		} else {
			// The ring is not full, so the slot before start, wrapping to the array end, is free.
			start -= 1;
			if(start < 0)
				start = ed.length - 1;
			ed[start] = elem;
			size += 1;
		}
	}

	/**
	 * remove an element from the beginning
	 */
	public Object removeFirst(){
		// An empty list returns null instead of throwing, so a null result can also mean a stored
		// null.
		if(this.size == 0)
			return null;

		Object o = ed[start];
		// Cleared so the ring keeps no reference to the removed element.
		ed[start] = null;
		start++;
		if(ed.length <= start)
			start = 0;
		size--;
		return o;
	}

	/**
	 * remove an element from the last
	 */
	public Object removeLast(){
		if(this.size == 0)
			return null;

		Object o = ed[realIndex(size-1)];
		ed[realIndex(size-1)] = null;
		size--;
		return o;
	}

	/**
	 * Removes the element at the specified position in this list.
	 * Shifts any subsequent elements to the left (subtracts one from their
	 * indices).  Returns the element that was removed from the list.
	 *
	 * @throws    IndexOutOfBoundsException if index out of range <tt>(index
	 * 		  &lt; 0 || index &gt;= size())</tt>.
	 * @param index the index of the element to removed.
	 * @return the element previously at the specified position.
	 */
	public Object remove(int index) {
		// Only the shorter side moves toward the gap. When index > size/2 the back part shifts
		// left; otherwise the front part shifts right and start advances.
		if (index >= 0 && index < size) {
			// quick accessing
			if(index == 0)
				return removeFirst();
			if(index == size-1)
				return removeLast();

			Object res = null;
			if(size / 2 < index){
				//            |-------  should move post ---------|
				//            |--should move pre --|
				//        |----------  data ------------| 
				// --|-pre--------|----post--|---pre-------|--
				//   start   start+index     end         end+old
				//           index
				int oldsize = ed.length - start;
				if(oldsize >= size){ // "pre" > "post"
					// |----pre ---|--- post -------|
					//        |------ data --------|
					// |--- pre -------|- should ---|
					//            ^ this must be "copy"
					res = ed[start+index];
					try{
						System.arraycopy(ed, start+index+1, 
								ed, start+index,
								size - index-1);
					}catch(ArrayIndexOutOfBoundsException e){
						// Each message starts with a digit naming the copy branch, followed by the
						// layout values. The exception is rethrown unchanged.
						Dump.out.error("1 " + ed.length + ":"+ start+";"+size+";"+index +":"+oldsize );
						System.err.println(" " + ed.length + ":"
								+ size+";"+oldsize );
						throw e; 
					}
					ed[start+size-1]=null;
				}else if(oldsize > index){
					// |----- post ----- | 
					//          |----------data-------------|
					// --------|-----pre-----------------|-post----|--
					//         0           start-1      start only != 0
					res = ed[start+index];
					System.arraycopy(ed, start+index+1, 
							ed, start+index,
							oldsize - index-1);
					// Removal falls in the tail segment of a wrapped ring. After the tail moves
					// left, ed[0] wraps into the last array slot, the rest of the head moves left,
					// and the head's vacated last slot is cleared.
					ed[ed.length-1] = ed[0]; // move to end
					try{
						System.arraycopy(ed, 1, 
								ed, 0, size - oldsize -1);
					}catch(ArrayIndexOutOfBoundsException e){
						Dump.out.error("2 " + ed.length + ":"+ size+";"+oldsize);
						System.err.println(" " + ed.length + ":"
								+ size+";"+oldsize );
						throw e; 
					}
					ed[size - oldsize -1] = null;
				}else{
					//           |-------------post----------| 
					//           |-----------------data-------------|
					// --|pre---|-------------------|------pre|--
					//   0   index-old             index         start only != 0
					//              shift
					res = ed[index-oldsize];
					try{
						System.arraycopy(ed, index-oldsize+1, 
								ed, index-oldsize,
								size - index-1);
					}catch(ArrayIndexOutOfBoundsException e){
						Dump.out.error("3 " + ed.length + ":"+ start+";"+size+";"+index +":"+oldsize );
						System.err.println(" " + ed.length + ":"
								+ size+";"+oldsize );
						throw e; 
					}
					ed[size - oldsize -1] = null;
				}
			}else{
				//              |---------- post -------------| 
				//          |--------should move pre---|
				//     |--should move post---|
				// ----|----------------data-----------------|---
				//     0        end        start     start + index      
				int oldsize = ed.length - start;
				if(oldsize >= size){ // "pre" > "post"
					// |---pre --|----- post --------|
					//        |------ data ---------|
					// |- nothing to shift -|
					res = ed[start+index];
					try{
						System.arraycopy(ed, start ,
								ed, start+1, index);
					}catch(ArrayIndexOutOfBoundsException e){
						Dump.out.error("4 " + ed.length + ":"+ start+";"+size+";"+index +":"+oldsize );
						System.err.println(" " + ed.length + ":"
								+ size+";"+oldsize );
						throw e; 
					}
					ed[start] = null;// clear removed
				}else if(oldsize > index){
					// |---- pre ---|--- post | 
					// |-------------------data------|
					// |---nothing to shift--|--post--|
					res = ed[start+index];
					try{
						System.arraycopy(ed, start , 
								ed, start+1,
								index);
					}catch(ArrayIndexOutOfBoundsException e){
						Dump.out.error("5 " + ed.length + ":"+ start+";"+size+";"+index +":"+oldsize );
						System.err.println(" " + ed.length + ":"
								+ size+";"+oldsize );
						throw e; 
					}
					ed[start] = null;// clear removed
				}else{
					//           |-------------post----------| 
					//           |-----------------data-------------|
					// --|pre---|-------------------|------pre|--
					//   0     end            index-1  start         start only != 0
					//              shift
					res = ed[index-oldsize];
					// Removal falls in the wrapped head, with the front part shifted right. Head
					// elements before index move right, the last tail element wraps into ed[0],
					// then the tail moves right and its first slot is cleared.
					try{
						System.arraycopy(ed, 0,
								ed, 1, index - oldsize);
					}catch(ArrayIndexOutOfBoundsException e){
						Dump.out.error("6 " + ed.length + ":"+ start+";"+size+";"+index +":"+oldsize );
						System.err.println(" " + ed.length + ":"
								+ size+";"+oldsize );
						throw e; 
					}
					ed[0] = ed[ed.length-1];
					try{
						System.arraycopy(ed, start , 
								ed, start+1, oldsize -1);
					}catch(ArrayIndexOutOfBoundsException e){
						Dump.out.error("7 " + ed.length + ":"+ start+";"+size+";"+index +":"+oldsize );
						System.err.println(" " + ed.length + ":"
								+ size+";"+oldsize );
						throw e; 
					}
					ed[start] = null;// clear removed
				}
				// the front part was shifted right, so the list now begins one slot later
				start++;
				if(start >= ed.length)
					start = 0;
			}
			size--;
			return res;
		} else
			throw new IndexOutOfBoundsException("Index: " + index + 
					", Size: " + size);
	}

	/**
	 * Removes all of the elements from this list.  The list will
	 * be empty after this call returns.
	 */
	public void clear() {
		// Only occupied slots are nulled. start is left as it is, which is valid for an empty
		// ring.
		int oldsize = ed.length - start;
		if(oldsize >= size){
			for (int i = start; i < start + size; i++)
				ed[i] = null;
		}else{
			for (int i = start; i < ed.length; i++)
				ed[i] = null;
			for (int i = 0; i < size - oldsize; i++)
				ed[i] = null;
		}
		size = 0;
	}

	/**
	 * Save the state of the <tt>Lst</tt> instance to a stream (that
	 * is, serialize it).
	 *
	 * @serialData The length of the array backing the <tt>Lst</tt>
	 * 		   instance is emitted (int), followed by all of its elements
	 * 		   (each an <tt>Object</tt>) in the proper order.
	 */
	private synchronized void writeObject(ObjectOutputStream s)throws IOException {
		// Write out element count, and any hidden stuff
		s.defaultWriteObject();

		// Write out array length
		s.writeInt(ed.length);

		// Write out all elements in the proper order.
		for (int i=0; i<size; i++)
			s.writeObject(ed[realIndex(i)]);
	}

	/**
	 * Reconstitute the <tt>Lst</tt> instance from a stream (that is,
	 * deserialize it).
	 */
	private synchronized void readObject(ObjectInputStream s)
		throws IOException, ClassNotFoundException {
		// Read in size, and any hidden stuff
		s.defaultReadObject();

		// Read in array length and allocate array
		ed = new Object[s.readInt()];

		// Read in all elements in the proper order.
		for (int i=0; i<size; i++)
			ed[i] = s.readObject();
		// elements were stored from index 0
		start = 0;
	}

	/**
	 * Appends all of the elements in the specified Collection to the end of
	 * this list, in the order that they are returned by the
	 * specified Collection's Iterator.  The behavior of this operation is
	 * undefined if the specified Collection is modified while the operation
	 * is in progress.  (This implies that the behavior of this call is
	 * undefined if the specified Collection is this Lst, and this
	 * Lst is nonempty.)
	 *
	 * @param c the elements to be inserted into this list.
	 * @return <tt>true</tt> if this list changed as a result of the call.
	 * @throws NullPointerException if the specified collection is null.
	 */
	public boolean addAll(Collection c) {
		return addAll(size, c);
	}

	/**
	 * Inserts all of the elements in the specified Collection into this
	 * list, starting at the specified position.  Shifts the element
	 * currently at that position (if any) and any subsequent elements to
	 * the right (increases their indices).  The new elements will appear
	 * in the list in the order that they are returned by the
	 * specified Collection's iterator.
	 *
	 * @param index index at which to insert first element
	 *              from the specified collection.
	 * @param c elements to be inserted into this list.
	 * @return <tt>true</tt> if this list changed as a result of the call.
	 * @throws IndexOutOfBoundsException if index out of range <tt>(index
	 * 		  &lt; 0 || index &gt; size())</tt>.
	 * @throws NullPointerException if the specified Collection is null.
	 */
	public boolean addAll(int index, Collection c) {
		// An empty collection returns false before the index is checked, so a bad index then goes
		// unreported. The count taken here must match what the iterator yields, or size will
		// disagree with the stored elements.
		int cSize = c.size();
		if (cSize == 0)
			return false;

		if (index < 0 || index > size)
			throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size);

		int newSize = size+cSize;
		if (ed.length < newSize) {
			// Growth sizes the array to one and a half times the new size plus one; for example,
			// 40 + 20 elements give 91 slots. Every branch below unwraps into newdata, leaves a
			// cSize gap at index and resets start to 0.
			Object[] newdata = new Object[(newSize*3)/2+1];
			int oldsize = ed.length - start;
			if(oldsize >= size){
				System.arraycopy(ed, start, newdata, 0, index);
				System.arraycopy(ed, start+index, newdata, index + cSize, 
						size - index);
				for (Iterator i=c.iterator(); i.hasNext(); )
					newdata[index++] = i.next();
				this.size = newSize;
				ed = newdata;
				start = 0;
			}else if(oldsize < index){
				System.arraycopy(ed, start, newdata, 0, oldsize);
				System.arraycopy(ed, 0, newdata, oldsize, index -  oldsize);
				System.arraycopy(ed, index - oldsize, newdata, 
						index + cSize, size - index);
				for (Iterator i=c.iterator(); i.hasNext(); )
					newdata[index++] = i.next();
				this.size = newSize;
				ed = newdata;
				start = 0;
			}else{
				System.arraycopy(ed, start, newdata, 0, index);
				System.arraycopy(ed, start+index, newdata, 
						index + cSize, oldsize-index);
				System.arraycopy(ed, 0, newdata, 
						oldsize+cSize, size-oldsize); 
				for (Iterator i=c.iterator(); i.hasNext(); )
					newdata[index++] = i.next();
				this.size = newSize;
				ed = newdata;
				start = 0;
			}
			return true;
		} else {
			// move elements index..size-1 up by cSize
			for(int i = size-1;i >= index;i--){
				// Elements move from the highest index down, so none is overwritten before it is
				// copied. Because i + cSize < newSize <= ed.length, realIndex stays within its
				// single wrap.
				ed[realIndex(i+cSize)] = ed[realIndex(i)];
			}
			
			// fill the gap with the new elements
			for (Iterator i=c.iterator(); i.hasNext(); )
				ed[realIndex(index++)] = i.next();
		}
		this.size = newSize;
		return true;
	}

	/**
	 * Retains only the elements in this list that are contained in the 
	 * specified Collection.  In other words, removes from this list all 
	 * the elements that are not contained in the specified Collection.
	 *
	 * @param c elements to be retained in this list.
	 * @return <tt>true</tt> if this list changed as a result of the call.
	 * @throws NullPointerException if the specified Collection is null.
	 */
	public boolean retainAll(Collection c) {
		boolean modified = false;
		for (int i=0; i<size; i++) {
			if (!c.contains(ed[realIndex(i)])) {
				// The i-- makes the loop re-examine the same index, which now holds the following
				// element.
				remove(i--);
				modified = true;
			}
		}
		return modified;
	}

	/**
	 * Remove from this list all the elements that are contained in the 
	 * specified Collection.
	 *
	 * @param c elements to be removed from this list.
	 * @return <tt>true</tt> if this list changed as a result of the call.
	 * @throws NullPointerException if the specified Collection is null.
	 */
	public boolean removeAll(Collection c) {
		boolean modified = false;
		for (int i=0; i<size; i++) {
			if (c.contains(ed[realIndex(i)])) {
				// The i-- makes the loop re-examine the same index, which now holds the following
				// element.
				remove(i--);
				modified = true;
			}
		}
		return modified;
	}

	/**
	 * Remove the specified Object from this list if exists.
	 *
	 * @param o Object to be removed from this list.
	 * @return <tt>true</tt> if this list changed as a result of the call.
	 */
	public boolean remove(Object o) {
		// Only the first match is removed.
		for (int i=0; i < size; i++){
			if(o == null ? ed[realIndex(i)] == null : o.equals(ed[realIndex(i)])){
				remove(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if this Collection contains all of the elements 
	 * in the specified Collection.
	 *
	 * @param   c collection to be checked for containment in this Collection.
	 * @return  true if this Collection contains all of the elements in the 
	 * 	    specified Collection.
	 * @throws NullPointerException if the specified collection is null.
	 * @see #contains(Object)
	 */
	public boolean containsAll(Collection c) {
		// This calls c.iterator(), so passing an Lst throws UnsupportedOperationException.
		for (Iterator e=c.iterator(); e.hasNext(); )
			if (!contains(e.next()))
				return false;
		return true;
	}

	/* List Operations */

	/**
	 * Not supported.
	 *
	 * @throws UnsupportedOperationException always.
	 */
	public Iterator iterator(){
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported.
	 *
	 * @throws UnsupportedOperationException always.
	 */
	public ListIterator listIterator(){
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported.
	 *
	 * @throws UnsupportedOperationException always.
	 * @see #listIterator()
	 */
	public ListIterator listIterator(int index){
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported.
	 *
	 * @throws UnsupportedOperationException always.
	 */
	public List subList(int fromIndex, int toIndex){
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns a string representation of this list.  The string
	 * representation consists of the list's elements in order, enclosed
	 * in braces ("{}") and separated by commas (",").
	 *
	 * @return  a string representation of this list.
	 */
	public String toString(){
		try{
			StrBuf sbuf = new StrBuf(200);
			sbuf.append('{');
			for(int i = 0; i < size();i++){
				if(i != 0)
					sbuf.append(',');
				Object o = get(i);
				sbuf.append(o);
			}
			sbuf.append('}');
			return sbuf.toString();
		}catch(Exception e){
			// Any exception while building the text yields this fixed string instead of
			// propagating.
			return "Error.failed to make string.";
		}
	}
}
