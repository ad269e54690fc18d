/*
 * Keeps a running element count so objectCount returns it directly instead of scanning; each
 * override adjusts countObject only when the base call actually added or removed an element.
 */
package com.galvetix.lite;

public class IdentifyRSetC extends IdentifyRSet {
    public static final long serialVersionUID = 239842949L;

    protected int countObject = 0;

    public IdentifyRSetC(int n) {
        super(n);
    }

    public IdentifyRSetC() {
    }

    public int objectCount() {
        return countObject;
    }

    public Object removeFirst() {
        Object o = super.removeFirst();
        if (o != null)
            countObject--;
        return o;
    }

    public boolean remove(Object element) {
        boolean ret = super.remove(element);
        if (ret)
            countObject--;
        return ret;
    }

    public void setIfNotContains(Object element) {
        // Checked before the insert, since afterwards the element is always contained.
        boolean contained = contains(element);
        super.setIfNotContains(element);
        // not contains時のみcountObject++
        if (!contained)
            countObject++;
    }

    public void setNew(Object element) {
        super.setNew(element);
        countObject++;
    }

}
