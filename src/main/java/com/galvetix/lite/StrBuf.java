package com.galvetix.lite;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Lightweight mutable character buffer.
 */
public final class StrBuf implements Serializable,CharSequence {
    /** The value is used for character storage. */
    private char v[];

    /** The count is the number of characters used. */
    private int l;



	public StrBuf() {
		this(32);
	}

	public StrBuf(int capacity ) {
        v = new char[capacity];
	}

	public StrBuf(String s) {
		this(s.length()+32);
		append(s);
	}


	public int length() {
		return l;
	}

	public int capacity() {
		return v.length;
	}

	public void ensureCapacity(int minimumCapacity) {
		if (minimumCapacity > v.length) {
			exCap(minimumCapacity);
        }
	}

	/**
	 * This implements the expansion policy.
	 * The current implementation is 2 * current size + 2
	 *
	 * @param minimumCapacity the suggested size, which is not applied
	 *        if it is smaller than the expansion
	 */
	private void exCap(int minimumCapacity) {
		int target = 2 * (v.length+1);
		if (minimumCapacity > target) {
			target = minimumCapacity;
        }
        char[] nv = new char[target];
        System.arraycopy(v,0,nv,0,l);
        v = nv;
    }

	public void setLength(final int newLength) {
        if(newLength>v.length){
            exCap(newLength);
        }
		if (l < newLength) {
			while (l < newLength) {
                v[l++] = '\u0000';
			}
        } else {
            l = newLength;
		}
	}

	public char charAt(final int index) {
        return v[index];
	}

	public void getChars(final int srcBegin,final int srcEnd,final char[] dst,final int dstBegin) {
        System.arraycopy(v,srcBegin,dst,dstBegin,srcEnd-srcBegin);
	}

	public void setCharAt(final int index,final char c) {
        v[index] = c;
	}


	public StrBuf append(final Object o) {
		return append(String.valueOf(o));
	}


	public StrBuf append(String s) {
		if(s==null) s = "null";
		final int len = s.length();
		final int newLen = l + len;
        if (newLen > v.length) {
            exCap(newLen);
        }
        s.getChars(0,len,v,l);
        l = newLen;
		return this;
	}
	private static final StrBuf N = new StrBuf("null");

	public StrBuf append(StrBuf s) {
		if(s==null) s = N;
		final int len = s.length();
		final int newLen = l + len;
        if (newLen > v.length) {
            exCap(newLen);
        }
        s.getChars(0,len,v,l);
        l = newLen;
		return this;
	}

	public StrBuf append(final char[] a) {
		final int len = a.length;
		final int newLen = l + len;
        if (newLen > v.length) {
            exCap(newLen);
        }
        System.arraycopy(a,0,v,l,len);
        l = newLen;
		return this;
	}

	public StrBuf append(final char[] a,final int offset,final int len) {
		final int newLen = l + len;
        if (newLen > v.length) {
            exCap(newLen);
        }
        System.arraycopy(a,offset,v,l,len);
        l = newLen;
		return this;
	}

	public StrBuf append(final boolean b) {
		return append(String.valueOf(b));
	}

	public StrBuf append(final char c) {
		final int newLen = l + 1;
        if (newLen > v.length) {
            exCap(newLen);
        }
		v[l++] = c;
		return this;
	}

	public StrBuf append(final int i) {
		return append(String.valueOf(i));
	}

	public StrBuf append(final long l) {
		return append(String.valueOf(l));
	}

	public StrBuf append(final float f) {
		return append(String.valueOf(f));
	}

	public StrBuf append(final double d) {
		return append(String.valueOf(d));
	}

	public StrBuf delete(final int start,int end) {
        if (end > l) {
            end = l;
		}
        final int len = end-start;
		if ( len > 0 ){
            System.arraycopy(v,start+len,v,start,l-end);
            l -= len;
		}
		return this;
	}

	/**
	 * Removes the character at the index and returns it;
	 * returns 0 when the index is out of range.
	 */
	public char removeCharAt(final int index) {
        if( index >= l || index < 0 ) return (char)0;
        final char c = v[index];
        System.arraycopy(v,index+1,v,index,l-index-1);
        l--;
        return c;
	}

	public StrBuf deleteCharAt(final int index) {
        System.arraycopy(v,index+1,v,index,l-index-1);
        l--;
		return this;
	}

	public StrBuf replace(final int start,int end,final String s) {
		if (end > l) {
			end = l;
		}
        final int len   = s.length();
        final int newLen = (l+len) - (end-start);
        if (newLen > v.length) {
            exCap(newLen);
        }
        System.arraycopy(v,end,v,start+len,l-end);
        s.getChars(0,len,v,start);
		l = newLen;
		return this;
	}

	public String substring(final int begin) {
		return substring(begin,l);
	}

	public CharSequence subSequence(final int begin,final int end) {
		return substring(begin,end);
	}


	public String substring(final int begin,final int end) {
		return new String(v,begin,end-begin);
	}

	public StrBuf insert(final int offset,final char[] s,final int strOffset,final int len) {
        final int newLen = l + len;
        if (newLen > v.length) {
            exCap(newLen);
        }
		System.arraycopy(v,offset,v,offset+len,l-offset);
        System.arraycopy(s,strOffset,v,offset,len);
		l = newLen;
		return this;
	}

	public StrBuf insert(final int offset,final Object o) {
		return insert(offset,String.valueOf(o));
	}

	public StrBuf insert(final int offset,String s) {
		if (offset < 0 || offset > l) {
			throw new StringIndexOutOfBoundsException();
		} else if (s==null) {
			s = String.valueOf(s);
		}
		final int len = s.length();
		final int newLen = l + len;
        if (newLen > v.length) {
			exCap(newLen);
        }
        System.arraycopy(v,offset,v,offset+len,l-offset);
		s.getChars(0,len,v,offset);
		l = newLen;
		return this;
	}

	public StrBuf insert(final int offset,final char[] s) {
        final int len = s.length;
		final int newLen = l + len;
        if (newLen > v.length) {
            exCap(newLen);
        }
        System.arraycopy(v,offset,v,offset+len,l-offset);
        System.arraycopy(s,0,v,offset,len);
        l = newLen;
		return this;
	}

	public StrBuf insert(final int offset,final boolean b) {
		return insert(offset,String.valueOf(b));
	}

	public StrBuf insert(final int offset,final char c) {
		final int newLen = l + 1;
        if (newLen > v.length) {
            exCap(newLen);
        }
        System.arraycopy(v,offset,v,offset+1,l-offset);
		v[offset] = c;
		l = newLen;
		return this;
	}

	public StrBuf insert(final int offset,final int i) {
		return insert(offset,String.valueOf(i));
	}

	public StrBuf insert(final int offset,final long l) {
		return insert(offset,String.valueOf(l));
	}

	public StrBuf insert(final int offset,final float f) {
		return insert(offset,String.valueOf(f));
	}

	public StrBuf insert(final int offset,final double d) {
		return insert(offset,String.valueOf(d));
	}


	public int indexOf(final String str) {
		return indexOf(str,0);
	}

	public int indexOf(final String str,final int fromIndex) {
        return indexOf(v,0,l,str.toCharArray(),0,str.length(),fromIndex);
	}


    /**
     * This searches for one char array inside another char array
     *
     * @param source the characters being searched.
     * @param sourceOffset offset of the source string.
     * @param sourceCount count of the source string.
     * @param target the characters being searched for.
     * @param targetOffset offset of the target string.
     * @param targetCount count of the target string.
     * @param fromIndex the index to begin searching from.
     * @return index of the first occurrence of the character array
     */
    private static int indexOf(char[] source, int sourceOffset, int sourceCount,
            char[] target, int targetOffset, int targetCount,
            int fromIndex) {
        if (fromIndex >= sourceCount) {
            return (targetCount == 0 ? sourceCount : -1);
        }
        if (fromIndex < 0) {
            fromIndex = 0;
        }
        if (targetCount == 0) {
            return fromIndex;
        }

        char first = target[targetOffset];
        int i = sourceOffset + fromIndex;
        int max = sourceOffset + (sourceCount - targetCount);

        startSearchForFirstChar:
        while (true) {
			/* Look for first character. */
            while (i <= max && source[i] != first) {
                i++;
            }
            if (i > max) {
                return -1;
            }

			/* Found first character, now look at the rest of target */
            int j = i + 1;
            int end = j + targetCount - 1;
            for (int k = targetOffset + 1; j < end; j++, k++) {
                if (source[j] != target[k]) {
                    i++;
                    /* Look for str's first char again. */
					continue startSearchForFirstChar;
                }
            }
            return i - sourceOffset; /* Found whole string. */
        }
    }

    /**
     * This searches backwards for one char array inside another char array
     *
     * @param source the characters being searched.
     * @param sourceOffset offset of the source string.
     * @param sourceCount count of the source string.
     * @param target the characters being searched for.
     * @param targetOffset offset of the target string.
     * @param targetCount count of the target string.
     * @param fromIndex the index to begin searching from.
     * @return index of the last occurrence of the character array
     */
    private static int lastIndexOf(char[] source, int sourceOffset, int sourceCount,
								   char[] target, int targetOffset, int targetCount,
								   int fromIndex) {
        int rightIndex = sourceCount - targetCount;
        if (fromIndex < 0) {
            return -1;
        }
        if (fromIndex > rightIndex) {
            fromIndex = rightIndex;
        }
        // Empty target always matches.
        if (targetCount == 0) {
            return fromIndex;
        }

        int strLastIndex = targetOffset + targetCount - 1;
        char strLastChar = target[strLastIndex];
        int min = sourceOffset + targetCount - 1;
        int i = min + fromIndex;

        startSearchForLastChar:
        while (true) {
            while (i >= min && source[i] != strLastChar) {
                i--;
            }
            if (i < min) {
                return -1;
            }
            int j = i - 1;
            int start = j - (targetCount - 1);
            int k = strLastIndex - 1;

            while (j > start) {
                if (source[j--] != target[k--]) {
                    i--;
                    continue startSearchForLastChar;
                }
            }
            return start - sourceOffset + 1;
        }
    }

	public int lastIndexOf(final String str) {
		return lastIndexOf(str,l);
	}

	public int lastIndexOf(final String str,final int fromIndex) {
        return lastIndexOf(v,0,l,str.toCharArray(),0,str.length(),fromIndex);
	}


	public StrBuf reverse() {
		final int last  = l-1;
		final int last1 = last-1;
		final int n     = last1>>1;
		for ( int i = n; i >=0; --i ) {
            char c = v[i];
            v[i] = v[last-i];
            v[last-i] = c;
		}
		return this;
	}

	public String toString() {
        return new String(v,0,l);
	}
	public final char[] getValue(){
		return v;
	}


    private synchronized void readObject(ObjectInputStream s)
        throws IOException,ClassNotFoundException{
        try {
            // Read in all fields and default values
            s.defaultReadObject();

            // Deep clone cached fields
        v = v.clone();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable x) throws T {
		throw (T)x;
    }

}
