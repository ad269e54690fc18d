/*
 * Stores primitive long values in a growable array and exposes them through the raw java.util.List
 * interface, so callers can work with boxed objects or with the long-typed methods. Object-based
 * methods convert their argument with toLong and then delegate to the long-typed methods at the
 * end of the class. The backing array and the count _size are shared by every method. Only the
 * first _size slots are live, and ensureSize or expand must grow the array before any write past
 * its length. Iterators and toArray work on boxed snapshots, so changes made through them never
 * reach the list.
 */
package com.galvetix.lite;

import com.galvetix.util.StringUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * LongList is based on List and you can use it as a high performance list of longs.
 */
public class LongList implements List, Cloneable, Serializable {

    // variables
    private long[] _array;
    /**
     * Number of live elements; slots from _size up to _array.length may hold stale values, and
     * every read stops at _size.
     */
    private int _size;

    // constructor
    /**
     * Construct an empty list with the specified initial capacity.
     *
     * @param initialCapacity the initial capacity of the list
     */
    public LongList(int initialCapacity) {
        // A zero capacity works because ensureSize grows with Math.max(length * 2, 1).
        _array = new long[initialCapacity];
        _size = 0;
    }

    /**
     * Construct a list representing the specified array of numbers.
     *
     * @param array the backing array, used without copying
     */
    public LongList(long[] array) {
        // The list and the caller share the array, so writes through either are visible to the
        // other until growth replaces _array.
        _array = array;
        _size = array.length;
    }

    /**
     * Construct an empty list with a default initial capacity (10).
     */
    public LongList() {
        this(10);
    }

    // methods
    public void add(int index, Object obj) {
        // Goes through toLong, so a null argument is inserted as 0.
        addLong(index, toLong(obj));
    }

    public boolean add(Object obj) {
        return addLong(toLong(obj));
    }

    /**
     * The first expand reserves room for the whole collection, so neither branch reallocates while
     * copying; the later expand is then a no-op. The result is true only if something was added,
     * so an empty collection returns false.
     */
    public boolean addAll(Collection coll) {
        expand(_size + coll.size());
        boolean result = false;
        if (coll instanceof LongList) {
            LongList list = (LongList) coll;
            if (list._size > 0) {
                expand(_size + list._size);
                System.arraycopy(list._array, 0, _array, _size, list._size);
                result = true;
                _size += list._size;
            }
        } else {
            Iterator it = coll.iterator();
            while (it.hasNext()) {
                Object element = it.next();
                addLong(toLong(element));
                result = true;
            }
        }
        return result;
    }

    /**
     * Shifts the tail [index, _size) up by the collection size, then fills the gap. Example:
     * [1,2,3] with addAll(1, [7,8]) grows to 5 slots, moves 2,3 into slots 3-4 and writes 7,8 into
     * slots 1-2, giving [1,7,8,2,3].
     */
    public boolean addAll(int index, Collection coll) {
        boolean result = false;
        if (coll instanceof LongList) {
            LongList list = (LongList) coll;
            // possible expand
            expand(_size + list._size);

            // shift the later elements
            System.arraycopy(_array, index, _array, index + list._size, _size
                    - index);
            // copy list
            System.arraycopy(list._array, 0, _array, index, list._size);
            _size += list._size;
        } else {
            coll.iterator();
            // The size is read once so that the shift width and the size increase agree.
            int collsize = coll.size();
            // possible expand
            expand(_size + collsize);
            // shift the later elements
            System.arraycopy(_array, index, _array, index + coll.size(), _size
                    - index);
            Iterator it = coll.iterator();
            // copy objects
            for (; it.hasNext(); index++) {
                Object element = it.next();
                _array[index] = toLong(element);
            }
            _size += collsize;
        }
        result = coll.size() > 0;
        return result;
    }

    public void clear() {
        // Only the count is reset; capacity and old values remain until trimToSize.
        _size = 0;
    }

    public boolean contains(Object obj) {
        return containsLong(toLong(obj));
    }

    /**
     * Each element is found by a linear scan, so cost grows with the product of both sizes; an
     * empty collection gives true.
     */
    public boolean containsAll(Collection coll) {
        if (coll instanceof LongList) {
            LongList list = (LongList) coll;
            for (int i = 0; i < list.size(); i++) {
                if (!containsLong(list._array[i])) {
                    return false;
                }
            }
        } else {
            Iterator it = coll.iterator();
            while (it.hasNext()) {
                Object element = it.next();
                if (!containsLong(toLong(element))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Any List of equal size can match. LongList contents are compared slot by slot, other lists
     * element by element after toLong, and a null element makes the lists unequal.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof List) || obj == null) {
            return false;
        }
        List another = (List) obj;
        if (another.size() != _size) {
            return false;
        }
        // check content
        if (another instanceof LongList) {
            LongList nlist = (LongList) another;
            for (int i = 0; i < _size; i++) {
                if (nlist._array[i] != _array[i]) {
                    return false;
                }
            }
        } else {
            for (int i = 0; i < _size; i++) {
                Object el = another.get(i);
                if (el == null) {
                    return false;
                }
                long v = toLong(el);
                if (_array[i] != v) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Boxes the value; an out-of-range index throws from getLong.
     */
    public Object get(int index) {
        long v = getLong(index);
        return new Long(v);
    }

    /**
     * Example: a single element 5 gives 31 * 1 + 5 = 36.
     */
    public int hashCode() {
        int h = 1;
        for (int i = 0; i < _size; i++) {
            // The hash follows the List contract: 31 times the running hash plus the element's
            // Long hash code, so it matches an equal list of Longs.
            h = 31 * h + (int) (_array[i] ^ (_array[i] >>> 32));
        }
        return h;
    }

    public int indexOf(Object obj) {
        return indexOfLong(toLong(obj));
    }

    public boolean isEmpty() {
        return _size == 0;
    }

    public Iterator iterator() {
        // Iterates over a boxed copy, so later changes to the list are not seen, and remove on it
        // throws UnsupportedOperationException.
        return Arrays.asList(toArray()).iterator();
    }

    public int lastIndexOf(Object obj) {
        return lastIndexOfLong(toLong(obj));
    }

    public ListIterator listIterator() {
        return listIterator(0);
    }

    public ListIterator listIterator(int index) {
        return Arrays.asList(toArray()).listIterator(index);
    }

    public Object remove(int index) {
        // Removes by position, whereas remove(Object) removes only the first equal value.
        long removed = removeLongAt(index);
        return new Long(removed);
    }

    public boolean remove(Object obj) {
        // A null argument converts to 0, so it removes the first 0.
        int dx = indexOfLong(toLong(obj));
        if (dx > -1) {
            removeLongAt(dx);
            return true;
        } else {
            return false;
        }
    }

    public boolean removeAll(Collection coll) {
        boolean result = false;
        if (coll instanceof LongList) {
            LongList list = (LongList) coll;
            for (int i = 0; i < list._size; i++) {
                // count loop
                for (int mx = 0; mx < _size; mx++) {
                    if (list._array[i] == _array[mx]) {
                        result = true;
                        removeLongAt(mx);
                        // if same values
                        mx--;
                    }
                }
            }
        } else {
            Iterator it = coll.iterator();

            int dx = -1;
            while (it.hasNext()) {
                long v = toLong(it.next());
                // Searches from the start again after each removal until no copy of v is left.
                while ((dx = indexOfLong(v)) > -1) {
                    removeLongAt(dx);
                    result = true;
                }
            }
        }
        return result;
    }

    protected void removeRange(int fromIndex, int toIndex) {
        // A range reaching the end just truncates the count, with no copying needed.
        if (toIndex >= _size) {
            // everything from fromIndex to the end is removed
            _size = fromIndex;
            return;
        }

        // Example: size 6, range 1 to 3: the three elements in slots 3-5 move to slots 1-3, and
        // the size drops by 2 to 4.
        int len = _size - toIndex;
        System.arraycopy(_array, toIndex, _array, fromIndex, len);
        int size = toIndex - fromIndex;
        _size -= size;
    }

    public boolean retainAll(Collection coll) {
        boolean result = false;
        int i = 0;
        if (coll instanceof LongList) {
            LongList list = (LongList) coll;
            for (; i < _size; i++) {
                if (!list.containsLong(_array[i])) {
                    removeLongAt(i);
                    // Stepping back keeps i on the element that slid into the removed slot.
                    i--;
                    result = true;
                }
            }
        } else {
            coll.iterator();
            for (; i < _size; i++) {
                // Membership uses coll's own equality with a Long, so an Integer 5 in coll does
                // not keep a 5.
                if (!coll.contains(new Long(_array[i]))) {
                    removeLongAt(i);
                    i--;
                    result = true;
                }
            }
        }

        return result;
    }

    public Object set(int index, Object obj) {
        // A null argument leaves the slot unchanged.
        if (obj == null) {
            return null;
        }
        // The bounds check in getLong runs before the write and yields the old value to return.
        long value = getLong(index);
        _array[index] = toLong(obj);
        return new Long(value);
    }

    public int size() {
        return _size;
    }

    public List subList(int fromIndex, int toIndex) {
        // Builds an independent copy, so changes to the returned list do not affect this one.
        long[] subarray = new long[toIndex - fromIndex];
        System.arraycopy(_array, fromIndex, subarray, 0, toIndex - fromIndex);
        return new LongList(subarray);
    }

    public final Object[] toArray() {
        Object[] result = new Object[_size];
        for (int i = 0; i < _size; i++) {
            result[i] = new Long(_array[i]);
        }
        return result;
    }

    public final long[] toLongArray() {
        // A copy of the live prefix only, so the caller may change it freely.
        long[] result = new long[_size];
        for (int i = 0; i < _size; i++) {
            result[i] = _array[i];
        }
        return result;
    }

    public final Object[] toArray(Object[] array) {
        // array large enough
        if (array.length >= _size) {
            // set element
            for (int i = 0; i < _size; i++) {
                array[i] = new Long(_array[i]);
            }
            // return the given array
            return array;
        }
        // allocate buffer
        Long[] resp = new Long[_size];
        // copy element
        for (int i = 0; i < _size; i++) {
            resp[i] = new Long(_array[i]);
        }
        // return buffer
        return resp;
    }

    /**
     * Doubles the capacity when it is full. From zero the growth is 0, 1, 2, 4, and so on.
     */
    private void ensureSize() {
        if (_array.length == _size) {
            expand(Math.max(_array.length * 2, 1));
        }
    }

    /**
     * Never shrinks, and copies only the live prefix into the new array.
     */
    private void expand(int capacity) {
        if (capacity <= _array.length) {
            return;
        }
        long[] newarray = new long[capacity];
        System.arraycopy(_array, 0, newarray, 0, _size);
        _array = newarray;
    }

    /**
     * Trims the capacity of this List instance to be the current list size.
     * Applications can use this operation to minimize the storage of a List
     * instance.
     */
    public void trimToSize() {
        if (_array.length > _size) {
            long[] newarray = new long[_size];
            System.arraycopy(_array, 0, newarray, 0, _size);
            _array = newarray;
        }
    }

    /**
     * Null becomes 0 and a Number its longValue; other objects are parsed through
     * StringUtil.toLong from their string form, with 0 as the fallback.
     */
    private static long toLong(Object obj) {
        if (obj == null) {
            return 0;
        }
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        return StringUtil.toLong(obj.toString(), 0);
    }

    public Object clone() throws CloneNotSupportedException {
        // Copying the backing array keeps the clone independent. _size is set afterwards because
        // the constructor would take the full array length, capacity included.
        long[] array = (long[]) _array.clone();
        LongList n = new LongList(array);
        n._size = _size;
        return n;
    }

    public String toString() {
        // Reserves about eight characters per element and produces a form like [1,2,3], with no
        // spaces.
        StrBuf buf = new StrBuf(_size * 8);
        buf.append("[");
        for (int i = 0; i < _size; i++) {
            if (i != 0) {
                buf.append(",");
            }
            buf.append(new StringBuffer().append("").append(_array[i])
                    .toString());
        }
        buf.append("]");
        return buf.toString();
    }

    // long type methods
    // add the specified long element in this
    public boolean addLong(long value) {
        // ensureSize guarantees that slot _size exists before the write; the method always returns
        // true.
        ensureSize();
        _array[_size++] = value;
        return true;
    }

    public boolean addLong(int index, long value) {
        ensureSize();
        // Moves the tail up one slot. For index == _size the copy length is zero and the call
        // appends.
        System.arraycopy(_array, index, _array, index + 1, _size - index);
        _array[index] = value;
        _size++;
        return true;
    }

    public boolean containsLong(long value) {
        for (int i = 0; i < _size; i++) {
            if (_array[i] == value) {
                return true;
            }
        }
        return false;
    }

    public long removeLongAt(int index) {
        // Checked against _size rather than capacity, so stale slots cannot be removed.
        if (index >= _size || index < 0) {
            throw (new IndexOutOfBoundsException(new StringBuffer().append(
                    "IntList index:").append(index).append(", size: ").append(
                    _size).toString()));
        }

        long value = _array[index];

        if (index != _size) {
            // shift the later elements down
            System.arraycopy(_array, index + 1, _array, index, _size - index
                    - 1);
        }
        --_size;
        return value;
    }

    public boolean removeLong(long value) {
        int index = indexOfLong(value);
        if (index == -1) {
            return false;
        }
        removeLongAt(index);
        return true;
    }

    public int indexOfLong(long value) {
        // A linear scan from the front, returning -1 when nothing matches.
        for (int i = 0; i < _size; i++) {
            if (value == _array[i]) {
                return i;
            }
        }
        return -1;
    }

    public int lastIndexOfLong(long value) {
        // Scans from the back, so the highest matching index is found first.
        for (int i = _size - 1; i >= 0; i--) {
            if (value == _array[i]) {
                return i;
            }
        }
        return -1;
    }

    public long getLong(int index) {
        // Bounds are the live size, not the array length, so stale slots past _size are never
        // returned.
        if (index >= _size || index < 0) {
            throw (new IndexOutOfBoundsException(new StringBuffer().append(
                    "IntList index:").append(index).append(", size: ").append(
                    _size).toString()));
        }
        return _array[index];
    }

}
