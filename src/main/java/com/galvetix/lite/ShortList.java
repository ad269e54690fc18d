/*
 * Keeps a growable list of primitive shorts in an array and exposes it through the raw
 * java.util.List interface, boxing values on the way out and converting them on the way in.
 * Object-taking methods pass their arguments through toShort and then call the short-typed methods
 * at the end, such as addShort, indexOfShort, removeShortAt and getShort, which do the array work.
 * values and size are the only state: slots from size upward are stale, and all growth goes
 * through ensureSize or expand. Iterators, subList and toArray work on copies, so changing them
 * leaves the list as it was.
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
 * ShortList is a list class handling short as element
 */
public class ShortList implements List, Cloneable, Serializable {
    /**
     * Backing array; its length is the capacity and only the first size entries are live.
     */
    private short[] values;
    /**
     * Number of live entries; clear only resets this and leaves old values in the array.
     */
    private int size;

    public ShortList(int capacity) {
        values = new short[capacity];
        size = 0;
    }

    /**
     * Uses the given array itself as storage with every slot live, so writes through the list show
     * in the caller's array until a growth replaces it.
     */
    public ShortList(short[] shortArray) {
        values = shortArray;
        size = shortArray.length;
    }

    public ShortList() {
        this(10);
    }

    public void add(int index, Object obj) {
        addShort(index, toShort(obj));
    }

    public boolean add(Object obj) {
        return addShort(toShort(obj));
    }

    /**
     * ShortList arguments are bulk-copied onto the end; other collections are converted element by
     * element through toShort, so null becomes 0. Returns true only if something was appended.
     */
    public boolean addAll(Collection col) {
        expand(size + col.size());

        boolean added = false;
        if (col instanceof ShortList) {
            ShortList shortList = (ShortList) col;
            if (shortList.size > 0) {
                expand(size + shortList.size);

                System.arraycopy(shortList.values, 0, values, size, shortList.size);
                added = true;
                size += shortList.size;
            }
        } else {
            Iterator itr = col.iterator();
            while (itr.hasNext()) {
                Object obj = itr.next();
                addShort(toShort(obj));
                added = true;
            }
        }
        return added;
    }

    public boolean addAll(int index, Collection col) {

        int ret = 0;
        if (col instanceof ShortList) {
            ShortList shortList = (ShortList) col;
            expand(size + shortList.size);

            // The tail from index is shifted right by the inserted count before the new values
            // fill the gap: inserting [9,8] at 1 into [1,2,3] moves 2 and 3 to slots 3 and 4,
            // giving [1,9,8,2,3].
            System.arraycopy(values, index, values, index + shortList.size, size - index);
            System.arraycopy(shortList.values, 0, values, index, shortList.size);
            size += shortList.size;
        } else {
            Iterator itr = col.iterator();
            int colSize = col.size();
            expand(size + colSize);

            System.arraycopy(values, index, values, index + col.size(), size - index);

            itr = col.iterator();
            while (itr.hasNext()) {
                Object obj = itr.next();
                values[index++] = toShort(obj);
            }
            size += colSize;
        }
        return (col.size() > 0);
    }

    public void clear() {
        size = 0;
    }

    /**
     * Goes through toShort, so contains(null) looks for 0.
     */
    public boolean contains(Object obj) {
        return containsShort(toShort(obj));
    }

    /**
     * Checks each argument element on its own, so duplicates in it need only one match here, and
     * an empty argument gives true.
     */
    public boolean containsAll(Collection col) {
        if (col instanceof ShortList) {
            ShortList list = (ShortList) col;
            for (int i = 0; i < list.size(); i++) {
                if (!containsShort(list.values[i])) {
                    return false;
                }
            }
        } else {
            Iterator itr;
            for (itr = col.iterator(); itr.hasNext();) {
                Object obj = itr.next();
                if (!containsShort(toShort(obj))) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Any List can be equal, compared element by element after toShort conversion: a list
        // holding Integer 5 equals a ShortList holding 5, while a null element makes them unequal.
        if (!(obj instanceof List) || obj == null) {
            return false;
        }
        List checkList = (List) obj;
        if (checkList.size() != size) {
            return false;
        }

        if (checkList instanceof ShortList) {
            ShortList chkShortList = (ShortList) checkList;
            for (int i = 0; i < size; i++) {
                if (chkShortList.values[i] != values[i]) {
                    return false;
                }
            }
        } else {
            short val;
            for (int i = 0; i < size; i++) {
                Object currObj = checkList.get(i);

                if (currObj == null) {
                    return false;
                } else {
                    // don't cast currObj to String when comparing values;
                    val = toShort(currObj);
                    if (values[i] != val) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    public Object get(int index) {
        short ret = getShort(index);
        // Each call boxes a new Short; the list itself holds no Short objects.
        return new Short(ret);
    }

    public int hashCode() {
        // For [1,2] the hash is 31*(31*1+1)+2 = 994.
        int hash = 1;
        for (int i = 0; i < size; i++) {
            // Follows the List contract, so it matches an equal list of Shorts.
            hash = 31 * hash + values[i];
        }
        return hash;
    }

    public int indexOf(Object obj) {
        return indexOfShort(toShort(obj));
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public Iterator iterator() {
        // Iterates a boxed snapshot from toArray, so later changes to the list are not seen, and
        // remove through this iterator throws UnsupportedOperationException from the Arrays.asList
        // view.
        return Arrays.asList(toArray()).iterator();
    }

    public int lastIndexOf(Object obj) {
        return lastIndexOfShort(toShort(obj));
    }

    public ListIterator listIterator() {
        return listIterator(0);
    }

    public ListIterator listIterator(int index) {
        // set on this iterator changes only the snapshot array, never values.
        return Arrays.asList(toArray()).listIterator(index);
    }

    public Object remove(int index) {
        short obj = removeShortAt(index);
        return new Short(obj);
    }

    /**
     * Removes only the first match.
     */
    public boolean remove(Object obj) {
        int index = indexOfShort(toShort(obj));
        if (index > -1) {
            removeShortAt(index);
            return true;
        }
        return false;
    }

    public boolean removeAll(Collection col) {
        boolean modified = false;
        if (col instanceof ShortList) {
            ShortList shortList = (ShortList) col;
            // Every occurrence of each argument value is removed; j is stepped back after a
            // removal because the next element has shifted into slot j, so removing [2] from
            // [2,2,3] leaves [3].
            for (int i = 0; i < shortList.size; i++) {
                for (int j = 0; j < size; j++) {
                    if (shortList.values[i] == values[j]) {
                        modified = true;
                        removeShortAt(j);
                        j--;
                    }
                }
            }
        } else {
            Iterator itr;
            for (itr = col.iterator(); itr.hasNext();) {
                Object obj = itr.next();
                short value = toShort(obj);

                int index = -1;
                // Repeats the search from the front until the value is gone, removing all its
                // occurrences.
                while ((index = indexOfShort(value)) > -1) {
                    removeShortAt(index);
                    modified = true;
                }
            }
        }
        return modified;
    }

    /**
     * Removes slots fromIndex up to but not including toIndex; when toIndex reaches the end the
     * list is simply cut at fromIndex.
     */
    protected void removeRange(int fromIndex, int toIndex) {
        if (toIndex >= size) {
            size = fromIndex;
            return;
        }

        System.arraycopy(values, toIndex, values, fromIndex, size - toIndex);
        size -= (toIndex - fromIndex);
    }

    public boolean retainAll(Collection col) {
        boolean modified = false;
        int found = 0;
        if (col instanceof ShortList) {
            ShortList chkList = (ShortList) col;
            // i is stepped back after each removal so the element shifted into slot i is tested
            // too.
            for (int i = 0; i < size; i++) {
                if (!chkList.containsShort(values[i])) {
                    removeShortAt(i);
                    i--;
                    modified = true;
                }
            }
        } else {
            col.iterator();

            for (int i = 0; i < size; i++) {
                // The test hands the other collection a boxed Short, so a collection holding
                // Integer 5 does not count as containing the Short 5, and that value is removed.
                if (!col.contains(new Short(values[i]))) {
                    removeShortAt(i);
                    i--;
                    modified = true;
                }
            }
        }
        return modified;
    }

    public Object set(int index, Object obj) {
        // A null value leaves the slot unchanged.
        if (obj == null) {
            return null;
        }
        int ret = getShort(index);
        values[index] = toShort(obj);
        return new Integer(ret);
    }

    public int size() {
        return size;
    }

    public List subList(int fromIndex, int toIndex) {
        // Copies the range into a new list, so changes on either side stay independent, unlike a
        // List view.
        short[] newArray = new short[toIndex - fromIndex];
        System.arraycopy(values, fromIndex, newArray, 0, toIndex - fromIndex);

        return new ShortList(newArray);
    }

    public final Object[] toArray() {
        Object[] obj = new Object[size];
        for (int i = 0; i < size; i++) {
            obj[i] = new Short(values[i]);
        }
        return obj;
    }

    public final short[] toShortArray() {
        short[] obj = new short[size];
        for (int i = 0; i < size; i++) {
            obj[i] = values[i];
        }
        return obj;
    }

    public final Object[] toArray(Object[] objArray) {
        // A large enough array is filled in place with slots past size left as they were;
        // otherwise a new Short array of exactly size is returned.
        if (objArray.length >= size) {
            for (int i = 0; i < size; i++) {
                objArray[i] = new Short(values[i]);
            }
        } else {
            objArray = new Short[size];
            for (int i = 0; i < size; i++) {
                objArray[i] = new Short(values[i]);
            }
            return objArray;
        }
        return objArray;
    }

    private void ensureSize() {
        if (values.length == size) {
            // Doubles the capacity when full; the max with 1 lets a list built with capacity 0
            // grow to 1, then 2, 4 and so on.
            expand(Math.max(values.length * 2, 1));
        }
    }

    private void expand(int newMax) {
        // Never shrinks, and only the live entries are copied into the new array.
        if (newMax <= values.length) {
            return; // no need to expand
        }
        short[] tmpInt = new short[newMax];
        System.arraycopy(values, 0, tmpInt, 0, size);
        values = tmpInt;
    }

    public void trimToSize() {
        // Cuts capacity to size; the next add then grows it again through ensureSize.
        if (values.length > size) {
            short[] tmpInt = new short[size];
            System.arraycopy(values, 0, tmpInt, 0, size);
            values = tmpInt;
        }
    }

    /**
     * null gives 0 and Numbers are narrowed by shortValue, so Integer 70000 becomes 4464; anything
     * else is passed as text to StringUtil.toShort along with 0.
     */
    private static short toShort(Object obj) {
        if (obj == null) {
            return 0;
        }
        if (obj instanceof Number) {
            return ((Number) obj).shortValue();
        }
        return StringUtil.toShort(obj.toString(), (short) 0);
    }

    /**
     *@see java.lang.Object#clone()
     */
    public Object clone() throws CloneNotSupportedException {
        // Copies the array so the clone and this list share no storage.
        short[] newArray = values.clone();
        ShortList newList = new ShortList(newArray);
        newList.size = this.size;
        return newList;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Produces comma-separated values without spaces, such as "[1,2,3]".
        StrBuf strBuf = new StrBuf(size * 20);
        strBuf.append("[");
        short val;
        for (int i = 0; i < size; i++) {
            if (i != 0) {
                strBuf.append(",");
            }
            val = values[i];
            strBuf.append(val + "");
        }
        strBuf.append("]");
        return strBuf.toString();
    }

    // the short implementation of List interface

    public boolean addShort(short i) {
        // ensureSize first guarantees a free slot at values[size].
        ensureSize();
        values[size] = i;
        size++;
        return true;
    }

    public boolean addShort(int index, short i) {
        // Shifts the tail right by one to open slot index: adding 9 at 1 to [1,2] gives [1,9,2],
        // and index equal to size appends.
        ensureSize();
        System.arraycopy(values, index, values, index + 1, size - index);

        values[index] = i;
        size++;
        return true;
    }

    public boolean containsShort(short i) {
        for (int index = 0; index < size; index++) {
            if (values[index] == i) {
                return true;
            }
        }
        return false;
    }

    public short removeShortAt(int index) {
        // Shifts the elements after index left by one over the removed slot and shortens the list:
        // removing index 0 from [4,5,6] leaves [5,6].
        if (index >= size || index < 0) {
            throw new IndexOutOfBoundsException("IntList index:" + index + ", size: " + size);
        }

        short retInt = values[index];
        if (index != size) {
            System.arraycopy(values, index + 1, values, index, size - index - 1);
        }
        size--;
        return retInt;
    }

    public boolean removeShort(short i) {
        int ret = indexOfShort(i);
        if (ret == -1) {
            return false;
        }
        removeShortAt(ret);
        return true;
    }

    public int indexOfShort(short i) {
        for (int index = 0; index < size; index++) {
            if (i == values[index]) {
                return index;
            }
        }
        return -1;
    }

    public int lastIndexOfShort(short i) {
        // Scans from the end so the last match is found first.
        for (int index = size - 1; index >= 0; index--) {
            if (i == values[index]) {
                return index;
            }
        }
        return -1;
    }

    public short getShort(int index) {
        // Bounds are checked against size, not capacity, so stale slots beyond size cannot be
        // read.
        if (index >= size || index < 0) {
            throw new IndexOutOfBoundsException("ShortList index:" + index + ", size: " + size);
        }
        return values[index];
    }
}
