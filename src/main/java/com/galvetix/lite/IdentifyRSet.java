/*
 * Keeps elements in AryLst storage where a removed element leaves a hole instead of shifting the
 * rest, and new elements fill the first hole before the list grows. size therefore counts holes as
 * well as elements, which is why referSize and objectCount differ.
 */
package com.galvetix.lite;

/**
 * nullの要素は以前の要素が取り除かれた事を示す。
 * 
 * setIfNotContains()は検索にIdentify比較を用いる。setNew()は最初のnullの位置に入れ、nullが無ければ末尾に追加する。
 * remove()は要素をnullとする。
 */
public class IdentifyRSet extends AryLst implements RSet {
    public static final long serialVersionUID = 239842939L;

    public IdentifyRSet(int initializeSize) {
        super(initializeSize);
    }

    public IdentifyRSet() {
        super();
    }

    public void setNew(Object element) {
        // 最初のnullの位置に入れる
        for (int i = 0; i < size; i++) {
            if (null == ed[i]) {
                ed[i] = element;
                return;
            }
        }
        // nullは１個も無い
        super.add(element);
    }

    public void setIfNotContains(Object element) {
        if (contains(element))
            return;
        // 最初のnullの位置に入れる
        for (int i = 0; i < size; i++) {
            if (null == ed[i]) {
                ed[i] = element;
                return;
            }
        }
        // nullは１個も無い
        super.add(element);
    }

    /**
     * Identity test over all slots, holes included, so contains(null) is true whenever a hole
     * exists.
     */
    public boolean contains(Object element) {
        for (int i = 0; i < size; i++) {
            if (element == ed[i])
                return true;
        }
        return false;
    }

    /**
     * Takes the element in the lowest non-null slot, leaving a hole there; null when no element is
     * left.
     */
    public Object removeFirst() {
        for (int i = 0; i < size; i++) {
            if (null != ed[i]) {
                Object o = ed[i];
                ed[i] = null;
                return o;
            }
        }
        return null;
    }

    public boolean remove(Object element) {
        // Null is rejected, since it would match a hole.
        if (element == null)
            return false;
        for (int i = 0; i < size; i++) {
            if (element == ed[i]) {
                ed[i] = null;
                return true;
            }
        }
        return false;
    }

    /**
     * Exposes the backing array itself, holes included.
     */
    public Object[] getRefer() {
        return ed;
    }

    /**
     * Packs the non-null elements to the front of array, which must hold objectCount() entries;
     * slots after them are left unchanged.
     */
    public Object[] toArray(Object[] array) {
        // toArrayはnullのスキップが必要
        int j = 0;
        for (int i = 0; i < size; i++) {
            if (ed[i] != null) {
                array[j] = ed[i];
                j++;
            }
        }
        return array;
    }

    public int objectCount() {
        int count = 0;
        // objectCountはnullのスキップが必要
        for (int i = 0; i < size; i++) {
            if (ed[i] != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Slots in use, holes included.
     */
    public int referSize() {
        return size;
    }

}
