/*
 * Stores string values for a fixed key set given at construction, keeping them in a val array
 * parallel to a key array sorted by hashCode. getIndex binary-searches that array and then scans
 * runs of equal hashes, and setProperty and getProperty build on it. load parses properties-style
 * text into the known keys through loadConvert, and store writes them back through saveConvert,
 * both using a shared StrBuf.
 */
package com.galvetix.lite;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * あらかじめkeyが決まっている場合のプロパティ。有効なキーのhashCodeをあらかじめ算出しておいて、
 * 配列をソートします。その後ソートした有効キー配列を元に２分探索をして、有効キーであればキーに対応したvalue配列のインデックスにアクセスをして、
 * 値の取り出して、変更して、すでに設定されていた値を返します。有効でないキーならnullを返します。
 */
public class FixedProp {
    /**
     * Characters that end a key during load: '=', ':' or any whitespace, so 'a b' splits into key
     * a and value b.
     */
    private static final String kvs = "=: \t\r\n\f"; // key, valueの分離文字
    /**
     * Explicit separators; at most one of them is consumed after the key, so in 'k==v' the value
     * is '=v'.
     */
    private static final String skvs = "=:";
    /**
     * Characters that saveConvert prefixes with a backslash so that load will not treat them as
     * separators or comment markers.
     */
    private static final String ssc = "=: \t\r\n\f#!"; // special char
    private static final String wsc = " \t\r\n\f"; // white space
    /**
     * Must be sorted ascending by hashCode (see initializeKeys) for getIndex to find anything;
     * clone shares this array rather than copying it.
     */
    public final String[] key; // hashcodeでソートされたキーのコレクション
    /**
     * Values at the same index as their key in key; null means unset.
     */
    public final String[] val;
    private static final char[] hexDigit = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Uses the given array as is; the caller must already have sorted it with initializeKeys.
     */
    public FixedProp(String[] ke) {
        key = ke;
        val = new String[key.length];
    }

    /**
     * Sorts the array in place by hashCode and returns the same array, ready for the constructor.
     * Keys with equal hashes compare as equal, so they end up next to each other in one run.
     */
    public static String[] initializeKeys(String[] fk) {
        Arrays.sort(fk, new HashCodeComparator()); // hashCode順にソートする
        return fk;
    }

    /**
     * Returns the index of k in key, or -1 when k is not one of the fixed keys; an empty key array
     * also gives -1. k must not be null, since its hashCode is taken.
     */
    public int getIndex(String k) {
        int min = 0;
        int max = key.length - 1;
        String g = null;
        int hc = k.hashCode();
        int mn = 0;
        int hcg = 0;
        // Binary search on hash codes, in the same signed order as HashCodeComparator. Example
        // with hashes [2,5,5,9] and k of hash 5: min 0 and max 3 give mn 1, which matches;
        // stepping back stops at 1 because key[0] hashes to 2, so indices 1 and 2 are compared and
        // index 3 ends the run.
        while (max >= min)
            if (max == min) {
                g = key[min];
                hcg = g.hashCode();
                if (hc == hcg)
                    return k.equals(g) ? min : -1;
                else
                    return -1;
            } else {
                mn = (max + min) / 2;
                g = key[mn];
                hcg = g.hashCode();
                // Steps back to the start of the run of keys sharing hc, then compares each key
                // of the run in turn. It stops on leaving the run or the min..max bounds.
                if (hc == hcg) {
                    // 同じhashCodeのキーを順に比較する
                    while (mn > min && key[mn - 1].hashCode() == hc)
                        mn -= 1;
                    do {
                        g = key[mn];
                        if (k.equals(g))
                            return mn;
                        mn += 1;
                    } while (mn <= max && key[mn].hashCode() == hc);
                    return -1;
                } else if (hc < hcg)
                    max = mn - 1;
                else
                    min = mn + 1;
            }

        return -1;
    }

    /**
     * Copies the current values into a new object that shares this key array, so later changes to
     * either value array do not affect the other.
     */
    public Object clone() {
        FixedProp x = new FixedProp(key);
        System.arraycopy(val, 0, x.val, 0, val.length);
        return x;
    }

    /**
     * Unsets every value; the keys stay.
     */
    public void clear() {
        for (int i = 0; i < val.length; i++) {
            val[i] = null;
        }
    }

    /**
     * Returns the previous value, or null both when it was unset and when key is not a fixed key,
     * in which case nothing is stored.
     */
    public String setProperty(String key, String value) {
        String ret = null;
        int x = getIndex(key);
        if (x >= 0) {
            ret = val[x];
            val[x] = value;
        }
        return ret;
    }

    public String getProperty(String k) {
        int x = getIndex(k);
        if (x >= 0) {
            return val[x];
        }
        return null;
    }

    public String getProperty(String k, String defaultValue) {
        int x = getIndex(k);
        if (x >= 0) {
            return val[x];
        }
        return defaultValue;
    }

    public String toString() {
        // The buffer comes from a shared cache, so it is locked, reset and turned into a String
        // before the lock is released; another thread reusing it would otherwise mix its text in.
        StrBuf sb = LibCache.getSharedStrBuf();
        synchronized (sb) {
            sb.setLength(0);
            sb.append("{");
            for (int i = 0; i < key.length; i++) {
                sb.append(key[i]);
                // Each key is shown with its hash code in parentheses, e.g. {a(97)=x;}.
                sb.append("(" + key[i].hashCode() + ")");
                sb.append("=");
                sb.append(val[i]);
                sb.append(";");
            }
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * Reads ISO-8859-1 lines; empty lines and lines starting with '#' or '!' are skipped. Only
     * lines whose key is one of the fixed keys change anything, since setProperty ignores the
     * rest.
     */
    public synchronized void load(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in,
                "8859_1"));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.length() > 0) {
                char firstChar = line.charAt(0);
                if ((firstChar != '#') && (firstChar != '!')) {
                    // Joins continuation lines: the trailing backslash is dropped and the leading
                    // whitespace of the next line removed, e.g. 'a=1,\' then '   2' gives 'a=1,2'.
                    // At end of input an empty line is joined instead.
                    while (continueLine(line)) {
                        String nextLine = reader.readLine();
                        if (nextLine == null) {
                            nextLine = "";
                        }
                        String loppedLine = line.substring(0,
                                line.length() - 1);
                        int startIndex = 0;
                        for (startIndex = 0; startIndex < nextLine.length(); startIndex++) {
                            if (wsc.indexOf(nextLine.charAt(startIndex)) == -1) {
                                break;
                            }
                        }
                        nextLine = nextLine.substring(startIndex,
                                nextLine.length());
                        line = new String(loppedLine + nextLine);
                    }
                    // Leading whitespace before the key is skipped; a line of only whitespace
                    // yields no entry.
                    int len = line.length();
                    int keyStart;
                    for (keyStart = 0; keyStart < len; keyStart++) {
                        if (wsc.indexOf(line.charAt(keyStart)) == -1) {
                            break;
                        }
                    }
                    if (keyStart != len) {
                        int separatorIndex;
                        for (separatorIndex = keyStart; separatorIndex < len; separatorIndex++) {
                            char currentChar = line.charAt(separatorIndex);
                            // A backslash skips the next character, so an escaped separator such
                            // as the colon in 'a\:b=c' stays part of the key.
                            if (currentChar == '\\') {
                                separatorIndex++;
                            } else if (kvs.indexOf(currentChar) != -1) {
                                break;
                            }
                        }
                        // From the separator, skip whitespace, then one '=' or ':', then more
                        // whitespace; e.g. 'k = v' gives value 'v', and 'k v' also gives 'v'.
                        int valueIndex;
                        for (valueIndex = separatorIndex; valueIndex < len; valueIndex++) {
                            if (wsc.indexOf(line.charAt(valueIndex)) == -1) {
                                break;
                            }
                        }
                        if (valueIndex < len) {
                            if (skvs.indexOf(line.charAt(valueIndex)) != -1)
                                valueIndex++;
                        }

                        while (valueIndex < len) {
                            if (wsc.indexOf(line.charAt(valueIndex)) == -1) {
                                break;
                            }
                            valueIndex++;
                        }
                        String key = line.substring(keyStart, separatorIndex);
                        // A line with only a key, such as 'k', has separatorIndex equal to len and
                        // gets the empty value.
                        String value = (separatorIndex < len) ? line.substring(
                                valueIndex, len) : "";
                        // Escapes are decoded only after splitting, so an escaped separator in the
                        // key is kept as a literal character.
                        key = loadConvert(key);
                        value = loadConvert(value);
                        setProperty(key, value);
                    }
                }
            }
        }
    }

    /*
     * Returns true if the given line is a line that must be appended to the
     * next line
     */
    private boolean continueLine(String line) {
        // Counts backslashes at the end; an odd count means the last one is not itself escaped,
        // e.g. 'x\\' (two) does not continue but 'x\\\' (three) does.
        int slashCount = 0;
        int index = line.length() - 1;
        while ((index >= 0) && (line.charAt(index--) == '\\')) {
            slashCount++;
        }
        return (slashCount % 2 == 1);
    }

    /*
     * Converts encoded &#92;uxxxx to unicode chars and changes special saved
     * chars to their original forms
     */
    private String loadConvert(String theString) {
        int len = theString.length();
        StrBuf outBuffer = LibCache.getSharedStrBuf();
        synchronized (outBuffer) {
            outBuffer.setLength(0);
            for (int x = 0; x < len;) {
                char aChar = theString.charAt(x++);
                if (aChar == '\\') {
                    aChar = theString.charAt(x++);
                    if (aChar == 'u') {
                        // Read the xxxx
                        int value = 0;
                        for (int i = 0; i < 4; i++) {
                            aChar = theString.charAt(x++);
                            switch (aChar) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                value = (value << 4) + aChar - '0';
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = (value << 4) + 10 + aChar - 'a';
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + 10 + aChar - 'A';
                                break;
                            default:
                                // Any non-hex character among the four positions rejects the whole
                                // string.
                                throw new IllegalArgumentException(
                                        "Malformed \\uxxxx encoding.");
                            }
                        }
                        outBuffer.append((char) value);
                    } else {
                        if (aChar == 't') {
                            aChar = '\t';
                        } else if (aChar == 'r') {
                            aChar = '\r';
                        } else if (aChar == 'n') {
                            aChar = '\n';
                        } else if (aChar == 'f') {
                            aChar = '\f';
                        }
                        outBuffer.append(aChar);
                    }
                } else {
                    outBuffer.append(aChar);
                }
            }
            return outBuffer.toString();
        }
    }

    /*
     * Converts unicodes to encoded &#92;uxxxx and escapes special characters
     * with a preceding slash
     */
    private String saveConvert(String theString, boolean escapeSpace) {
        int len = theString.length();
        StrBuf outBuffer = LibCache.getSharedStrBuf();
        synchronized (outBuffer) {
            outBuffer.setLength(0);
            char aChar;
            for (int x = 0; x < len; x++) {
                aChar = theString.charAt(x);
                switch (aChar) {
                case ' ':
                    // Keys escape every space; values escape only a leading space, since load
                    // strips whitespace before a value but keeps inner spaces.
                    if (x == 0 || escapeSpace)
                        outBuffer.append('\\');
                    outBuffer.append(' ');
                    break;
                case '\\':
                    outBuffer.append('\\');
                    outBuffer.append('\\');
                    break;
                case '\t':
                    outBuffer.append('\\');
                    outBuffer.append('t');
                    break;
                case '\n':
                    outBuffer.append('\\');
                    outBuffer.append('n');
                    break;
                case '\r':
                    outBuffer.append('\\');
                    outBuffer.append('r');
                    break;
                case '\f':
                    outBuffer.append('\\');
                    outBuffer.append('f');
                    break;
                default:
                    if ((aChar < 0x0020) || (aChar > 0x007e)) {
                        outBuffer.append('\\');
                        outBuffer.append('u');
                        outBuffer.append(toHex((aChar >> 12) & 0xF));
                        outBuffer.append(toHex((aChar >> 8) & 0xF));
                        outBuffer.append(toHex((aChar >> 4) & 0xF));
                        outBuffer.append(toHex(aChar & 0xF));
                    } else {
                        if (ssc.indexOf(aChar) != -1) {
                            outBuffer.append('\\');
                        }
                        outBuffer.append(aChar);
                    }
                }
            }
            return outBuffer.toString();
        }
    }

    /**
     * Writes the header, if given, and the current date as comment lines, then one key=value line
     * per fixed key in hash order, all in ISO-8859-1. The stream is flushed but not closed.
     */
    public synchronized void store(OutputStream out, String header)
            throws IOException {
        BufferedWriter awriter;
        awriter = new BufferedWriter(new OutputStreamWriter(out, "8859_1"));
        if (header != null)
            writeln(awriter, "#" + header);
        writeln(awriter, "#" + new Date().toString());
        for (int i = 0; i < key.length; i++) {
            String k = saveConvert(key[i], true);
            String val = saveConvert(this.val[i], false);
            writeln(awriter, k + "=" + val);
        }
        awriter.flush();
    }

    /**
     * Ends each line with the line separator chosen by BufferedWriter.newLine.
     */
    private static void writeln(BufferedWriter bw, String s)
            throws IOException {
        bw.write(s);
        bw.newLine();
    }

    /**
     * Convert a nibble to a hex character
     * 
     * @param nibble
     *            the nibble to convert.
     */
    private static char toHex(int nibble) {
        // Masks to the low four bits first, so any int maps into hexDigit.
        return hexDigit[(nibble & 0xF)];
    }

    /**
     * Orders by hashCode alone, using comparisons rather than subtraction, which could overflow
     * for hashes of opposite sign; equal hashes compare as equal, and getIndex copes by scanning
     * the whole run.
     */
    static class HashCodeComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            int h1 = o1.hashCode();
            int h2 = o2.hashCode();
            if (h1 < h2)
                return -1;
            if (h1 == h2)
                return 0;
            return 1;
        }
    }
}
