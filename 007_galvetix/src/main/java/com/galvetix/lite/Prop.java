/*
 * Reads and writes a string-to-string map in the key=value text format, on top of the HMap storage
 * it extends. load decodes ISO-8859-1 lines, skips comment lines, joins continued lines with
 * continueLine, splits each line into key and value, unescapes both through loadConvert and puts
 * them. store escapes each entry through saveConvert and writes it after an optional header line
 * and a date line. Both converters build their output in the buffer from LibCache.getSharedStrBuf
 * and lock that buffer for the whole conversion, while load and store are synchronized on the Prop
 * itself.
 */
package com.galvetix.lite;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.Date;

/**
 * Prop is a map whose keys and values are String. It can be loaded/saved as "key=value" lines.
 * <p>
 * Use setProperty() rather than put(), so that values stay String.
 */

public class Prop extends HMap {

    /**
     * Characters that end a key: the two separators plus whitespace; a backslash just before one
     * of them keeps it inside the key.
     */
    private static final String kvs = "=: \t\r\n\f";
    /**
     * The separators, of which at most one is skipped between key and value, so in "a==b" the
     * value is "=b".
     */
    private static final String skvs = "=:";
    /**
     * Characters saveConvert prefixes with a backslash so that load reads them back literally
     * rather than as separators or comment markers.
     */
    private static final String ssc = "=: \t\r\n\f#!";
    /**
     * Whitespace recognised when trimming lines, continuation lines and the gap around a
     * separator.
     */
    private static final String wsc = " \t\r\n\f";
    /**
     * Digits used by toHex for the four-digit backslash-u escapes written by saveConvert.
     */
    private static final char[] hexDigit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Keeps values typed as String: getProperty returns null for any value that is not a String,
     * and store and list cast every value to String.
     */
    public Object setProperty(String key, String value) {
        return put(key, value);
    }

    public synchronized void load(InputStream is) throws IOException {

        BufferedReader br;
        // ISO-8859-1 maps each byte to one char, so characters beyond it must arrive as
        // backslash-u escapes, decoded later by loadConvert.
        br = new BufferedReader(new InputStreamReader(is, "8859_1"));

        while (true) {
            String line = br.readLine();
            if (line == null)
                break;

            if (line.length() > 0) {
                // Lines starting with # or ! are comments; this test runs before joining, so a
                // comment ending in a backslash does not pull in the next line.
                char firstChar = line.charAt(0);
                if (firstChar == '#' || firstChar == '!')
                    continue;

                // join lines ending with an odd number of backslashes
                while (continueLine(line)) {
                    // At end of input the continuation joins an empty string, so the trailing
                    // backslash is simply dropped.
                    String nextLine = br.readLine();
                    if (nextLine == null)
                        nextLine = "";
                    String loppedLine = line.substring(0, line.length() - 1);
                    int startIndex = 0;
                    // Leading whitespace of the continuation line is stripped: "a=one \" followed
                    // by "   two" becomes "a=one two".
                    for (startIndex = 0; startIndex < nextLine.length(); startIndex++)
                        if (wsc.indexOf(nextLine.charAt(startIndex)) == -1)
                            break;
                    nextLine = nextLine.substring(startIndex, nextLine.length());
                    line = new String(loppedLine + nextLine);
                }

                int len = line.length();

                int keyStart;
                // Skips leading whitespace; an all-blank line reaches keyStart == len and is
                // ignored by the continue below.
                for (keyStart = 0; keyStart < len; keyStart++) {
                    if (wsc.indexOf(line.charAt(keyStart)) == -1)
                        break;
                }

                int keyEnd;
                if (keyStart == len)
                    continue;

                // the key part
                for (keyEnd = keyStart; keyEnd < len; keyEnd++) {
                    char c = line.charAt(keyEnd);
                    // A backslash skips the following character, so "a\=b=c" gives the key "a\=b",
                    // later unescaped to "a=b", and the value "c".
                    if (c == '\\')
                        keyEnd++;
                    else if (kvs.indexOf(c) != -1)
                        break;
                }

                // the value part
                int valueStart;
                // The value start is found in three steps: skip whitespace after the key, skip one
                // separator if present, skip whitespace again; both "k : v" and "k v" give the
                // value "v".
                for (valueStart = keyEnd; valueStart < len; valueStart++) {
                    if (wsc.indexOf(line.charAt(valueStart)) == -1)
                        break;
                }
                if (valueStart < len) {
                    if (skvs.indexOf(line.charAt(valueStart)) != -1)
                        valueStart++;
                }
                while (valueStart < len) {
                    if (wsc.indexOf(line.charAt(valueStart)) == -1)
                        break;
                    valueStart++;
                }
                String key = line.substring(keyStart, keyEnd);
                // When the key runs to the end of the line the value is empty, so a line "key"
                // stores key with "".
                String value = (keyEnd < len) ? line.substring(valueStart, len) : "";

                // Unescaping happens only after splitting, so escaped separators no longer affect
                // where the key ended.
                key = loadConvert(key);
                value = loadConvert(value);
                put(key, value);
            }
        }

        return;
    }

    /**
     * Counts the run of trailing backslashes; an odd count means the last one escapes the line
     * break, so "x\" continues while "x\\" ends with a literal backslash.
     */
    private boolean continueLine(String line) {
        int slashCount = 0;
        int index = line.length() - 1;
        while ((index >= 0) && (line.charAt(index--) == '\\')) {
            slashCount++;
        }
        return (slashCount % 2 == 1);
    }

    private String loadConvert(String theString) {
        int len = theString.length();
        // The shared buffer is cleared and filled while locked and copied out by toString before
        // the lock is released, so each caller gets its own String.
        StrBuf sb = LibCache.getSharedStrBuf();

        synchronized (sb) {
            sb.setLength(0);

            // init
            int i = 0;

            while (i < len) {

                char c = theString.charAt(i++);
                if (c == '\\') {

                    c = theString.charAt(i++);
                    // The four hex digits after u are accumulated a nibble at a time: "0041" gives
                    // 0, 0, 4, then 4*16+1 = 65, appended as 'A'.
                    if (c == 'u') {
                        int value = 0;
                        for (int j = 0; j < 4; j++) {
                            c = theString.charAt(i++);
                            switch (c) {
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
                                value = (value << 4) + c - '0';
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = (value << 4) + 10 + c - 'a';
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + 10 + c - 'A';
                                break;
                            default:
                                throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
                            }
                        }
                        sb.append((char) value);
                    } else {
                        // t, r, n and f become control characters; any other escaped character,
                        // such as a backslash, =, : or a space, is kept as itself.
                        if (c == 't') {
                            c = '\t';
                        } else if (c == 'r') {
                            c = '\r';
                        } else if (c == 'n') {
                            c = '\n';
                        } else if (c == 'f') {
                            c = '\f';
                        }
                        sb.append(c);
                    }
                } else
                    sb.append(c);
            }

            // make String
            theString = sb.toString();

        } // synchronized

        return theString;
    }

    /**
     * escapeSpace is true for keys, where every space must be escaped so it does not end the key;
     * in values only a leading space is escaped so load does not skip it. Key "a b" becomes "a\
     * b", value " a b" becomes "\ a b".
     */
    private String saveConvert(String theString, boolean escapeSpace) {
        int len = theString.length();
        StrBuf sb = LibCache.getSharedStrBuf();

        synchronized (sb) {
            sb.setLength(0);

            for (int i = 0; i < len; ++i) {
                char aChar = theString.charAt(i);
                switch (aChar) {
                case ' ':
                    if (i == 0 || escapeSpace) {
                        sb.append('\\');
                    }
                    sb.append(' ');
                    break;
                case '\\':
                    sb.append('\\');
                    sb.append('\\');
                    break;
                case '\t':
                    sb.append('\\');
                    sb.append('t');
                    break;
                case '\n':
                    sb.append('\\');
                    sb.append('n');
                    break;
                case '\r':
                    sb.append('\\');
                    sb.append('r');
                    break;
                case '\f':
                    sb.append('\\');
                    sb.append('f');
                    break;
                default:
                    // Anything outside printable ASCII is written as a backslash, u and its four
                    // nibbles, highest first: char 0xE9 gives u00E9, so every written char stays
                    // within ASCII.
                    if ((aChar < 0x0020) || (aChar > 0x007e)) {
                        sb.append('\\');
                        sb.append('u');
                        sb.append(toHex((aChar >> 12) & 0xF));
                        sb.append(toHex((aChar >> 8) & 0xF));
                        sb.append(toHex((aChar >> 4) & 0xF));
                        sb.append(toHex(aChar & 0xF));
                    } else {
                        // =, : and the comment markers # and ! get a backslash; the markers matter
                        // only at the start of a line but are escaped everywhere.
                        if (ssc.indexOf(aChar) != -1) {
                            sb.append('\\');
                        }
                        sb.append(aChar);
                    }
                }
            }

            // make String
            theString = sb.toString();

        } // synchronized

        return theString;
    }

    /**
     * Writes the optional header as a comment, then the current date as a comment, then one
     * escaped key=value line per entry; the stream is flushed but not closed.
     */
    public synchronized void store(OutputStream os, String header) throws IOException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "8859_1"));

        if (header != null)
            writeln(writer, "#" + header);

        writeln(writer, "#" + new Date().toString());

        // Entries are read by position through getKey and getValue up to HMap's size, with keys
        // and values cast to String.
        for (int i = 0; i < size; i++) {
            String key = (String) getKey(i);
            String val = (String) getValue(i);

            key = saveConvert(key, true);
            val = saveConvert(val, false);
            writeln(writer, key + "=" + val);
        }

        writer.flush();
    }

    private static void writeln(BufferedWriter bw, String s) throws IOException {
        bw.write(s);
        bw.newLine();
    }

    public String getProperty(String key) {
        Object val = super.get(key);
        return (val instanceof String) ? (String) val : null;
    }

    public String getProperty(String key, String defaultValue) {
        String val = getProperty(key);
        return (val == null) ? defaultValue : val;
    }

    /**
     * Prints each entry unescaped, cutting values over 40 characters to their first 37 plus "...",
     * 40 characters in all.
     */
    public void list(PrintStream out) {
        out.println("-- listing Prop --");
        for (int i = 0; i < size; i++) {
            String key = (String) getKey(i);
            String val = (String) getValue(i);

            if (val.length() > 40) {
                val = val.substring(0, 37) + "...";
            }
            out.println(key + "=" + val);
        }
    }

    private static char toHex(int nibble) {
        // Masking keeps the index within 0 to 15 whatever bits the caller passes.
        return hexDigit[(nibble & 0xF)];
    }
}
