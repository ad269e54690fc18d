/*
 * Implements a Map as a sorted array: entry i keeps its key at emt[2i], its value at emt[2i+1] and
 * the key's hashCode at hash[i], with hash kept ascending. Lookups binary-search hash and then
 * scan the run of equal hashes with equals; put finds the insertion point through getHashIndex,
 * add shifts later entries right, and remove(int) shifts them left. The view methods entrySet,
 * keySet and values are not supported.
 */
package com.galvetix.lite;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HMap implements Map, Cloneable, Serializable {
    /**
     * Interleaved key/value pairs; only the first size*2 slots are in use.
     */
    Object[] emt;
    int[] hash;
    /**
     * Count of entries; the capacity is hash.length.
     */
    int size;

    /**
     * Objects equal by n and s but hashed by n alone, so instances with the same n and different s
     * share a hash code and land in one run.
     */
    static class Tes {
        public int n;

        public String s;

        public boolean equals(Object o) {
            if (false == o instanceof Tes)
                return false;
            Tes t = (Tes) o;
            return n == t.n && s.equals(t.s);
        }

        public int hashCode() {
            return n;
        }

        public String toString() {
            return "[" + n + ":" + s + "]";
        }
    }

    public HMap() {
        this(32);
    }

    /**
     * Copies into a map of the same capacity; keys and values are shared with this map, not
     * cloned.
     */
    public Object clone() {
        HMap c = new HMap(hash.length);
        System.arraycopy(emt, 0, c.emt, 0, size * 2);
        System.arraycopy(hash, 0, c.hash, 0, size);
        c.size = size;
        return c;
    }

    public HMap(int initialCapacity) {
        // Capacity is raised to at least 4 entries.
        if (initialCapacity < 4)
            initialCapacity = 4;
        this.emt = new Object[initialCapacity * 2];
        this.hash = new int[initialCapacity];
    }

    public void clear() {
        // Nulls the used pairs so they can be collected; hash entries are left, since size bounds
        // every read.
        for (int i = 0; i < size * 2; i++) {
            emt[i] = null;
        }
        size = 0;
    }

    /**
     * Shrinks both arrays to exactly size entries; with size 0 they become empty and the next add
     * grows them through ensureCapacity.
     */
    public void trimToSize() {
        if (size < hash.length) {
            Object[] of = emt;
            int[] oh = hash;
            emt = new Object[size * 2];
            hash = new int[size];
            System.arraycopy(of, 0, emt, 0, size * 2);
            System.arraycopy(oh, 0, hash, 0, size);
        }
    }

    public boolean containsKey(Object key) {
        return getIndex(key) >= 0;
    }

    public boolean containsValue(Object value) {
        for (int i = 0; i < size; i++) {
            if (getValue(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    public int indexOfValue(Object value) {
        for (int i = 0; i < size; i++) {
            if (getValue(i).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * i is an entry position in 0..size-1, in hash order.
     */
    public Object getKey(int i) {
        return emt[i * 2];
    }

    public Object getValue(int i) {
        return emt[i * 2 + 1];
    }

    public void setValue(int i, Object value) {
        emt[i * 2 + 1] = value;
    }

    /**
     * Returns the entry index for key, or -1. On a hash match the middle entry is tried first,
     * then its neighbours to the left and right while their hash stays equal, within min..max.
     */
    public int getIndex(Object key) {
        int min = 0;
        int max = size - 1;
        int hc = key.hashCode();
        while (max >= min) {
            if (max == min) {
                return (hc == hash[min] && key.equals(getKey(min))) ? min : -1;
            }
            int mn = (max + min) / 2;
            int hcg = hash[mn];
            if (hcg == hc) {
                if (getKey(mn).equals(key))
                    return mn;
                else {
                    for (int i = mn - 1; i >= min; i--) {
                        if (hc != hash[i])
                            break;
                        if (getKey(i).equals(key))
                            return i;
                    }
                    for (int i = mn + 1; i <= max; i++) {
                        if (hc != hash[i])
                            break;
                        if (getKey(i).equals(key))
                            return i;
                    }
                    return -1;
                }
            } else if (hc < hcg) {
                max = mn - 1;
            } else {
                min = mn + 1;
            }
        }
        return -1;
    }

    /**
     * Given i inside the run of hash matches, looks for an equal key leftward from i, then
     * rightward from i+1, stopping at the first different hash.
     */
    private int getIndexBySameHashObjectIndex(int i, Object key) {
        int hc = key.hashCode();
        for (int ii = i; ii >= 0; ii--) {
            if (hash[ii] != hc)
                break;
            if (key.equals(getKey(ii)))
                return ii;
        }
        for (int ii = i + 1; ii < size; ii++) {
            if (hash[ii] != hc)
                break;
            if (key.equals(getKey(ii)))
                return ii;
        }
        return -1;
    }

    /**
     * Returns an index holding hashCode if any, otherwise the insertion point that keeps hash
     * ascending. Example: hashes [3,7,9] and 5: mn 1 (7) sets max 0, mn 0 (3) sets min 1, so 1 is
     * returned; for 10 the result equals size.
     */
    public int getHashIndex(int hashCode) {
        int min = 0;
        int max = size - 1;
        while (max >= min) {
            int mn = (max + min) / 2;
            int hcg = hash[mn];
            if (hcg == hashCode) {
                return mn;
            } else if (hashCode < hcg) {
                max = mn - 1;
            } else {
                min = mn + 1;
            }
        }
        return min;
    }

    public Set entrySet() {
        throw new UnsupportedOperationException();
    }

    public Object get(Object key) {
        int i = getIndex(key);
        if (i < 0)
            return null;
        return getValue(i);
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public Set keySet() {
        throw new UnsupportedOperationException();
    }

    /**
     * Replaces the value of an equal key and returns the old one; otherwise inserts at the
     * position from getHashIndex, before or among entries of the same hash, and returns null. The
     * key must not be null.
     */
    public Object put(Object key, Object value) {
        int hc = key.hashCode();
        int i = getHashIndex(hc);
        // Insertion point at the end, which includes the empty map.
        if (size <= i) {
            add(size, key, value);
            return null;
        } else {
            if (size > 0 && hash[i] == hc) {
                int ii = getIndexBySameHashObjectIndex(i, key);
                if (ii >= 0) {
                    Object oldValue = getValue(ii);
                    setValue(ii, value);
                    return oldValue;
                }
            }
            add(i, key, value);
            return null;
        }
    }

    public void putAll(Map map) {
        // Other maps are read through entrySet, which HMap itself does not support, so HMap
        // sources go through putHMap.
        if (map instanceof HMap)
            putHMap((HMap) map);
        else {
            Set s = map.entrySet();
            for (Iterator it = s.iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                put(e.getKey(), e.getValue());
            }
        }
    }

    public void putHMap(HMap hm) {
        // Grows once for the case where no key is already present.
        ensureCapacity(size() + hm.size());
        for (int i = 0; i < hm.size; i++) {
            put(hm.getKey(i), hm.getValue(i));
        }
    }

    public Object remove(Object key) {
        int i = getIndex(key);
        if (i < 0)
            return null;
        Object value = getValue(i);
        remove(i);
        return value;
    }

    public int size() {
        return size;
    }

    public Collection values() {
        throw new UnsupportedOperationException();
    }

    /**
     * Inserts at entry position i, shifting later entries right; the caller must pick i so hash
     * stays ascending. Capacity is ensured first, since the copy writes one entry past size.
     */
    public void add(int i, Object key, Object value) {
        int len = size * 2;
        i *= 2;
        ensureCapacity(size + 1);
        System.arraycopy(emt, i, emt, i + 2, len - i);
        System.arraycopy(hash, i / 2, hash, i / 2 + 1, size - i / 2);
        emt[i] = key;
        emt[i + 1] = value;
        hash[i / 2] = key.hashCode();
        size++;
    }

    /**
     * Shifts the entries after i left by one and nulls the freed last pair.
     */
    public void remove(int i) {
        int ii = i * 2;
        int len = size * 2;
        int mod = size - i - 1;
        if (mod > 0) {
            System.arraycopy(emt, ii + 2, emt, ii, mod * 2);
            System.arraycopy(hash, i + 1, hash, i, mod);
        }
        emt[len - 1] = null;
        emt[len - 2] = null;
        size--;
    }

    /**
     * Grows to minCapacity*3/2+1 entries, e.g. 33 to 50, keeping the used part.
     */
    public void ensureCapacity(int minCapacity) {
        if (minCapacity > hash.length) {
            Object[] of = emt;
            int[] oh = hash;
            int newCapacity = (minCapacity * 3) / 2 + 1;
            hash = new int[newCapacity];
            emt = new Object[newCapacity * 2];
            System.arraycopy(of, 0, emt, 0, size * 2);
            System.arraycopy(oh, 0, hash, 0, size);
        }
    }

    /**
     * Lists each entry as key(hash)=value;.
     */
    public String toString() {
        StrBuf d = new StrBuf();
        d.append("{");
        for (int i = 0; i < size; i++) {
            d.append(getKey(i));
            d.append("(");
            d.append(hash[i]);
            d.append(")");
            d.append("=");
            d.append(getValue(i));
            d.append(";");
        }
        d.append("}");
        return d.toString();
    }
}
