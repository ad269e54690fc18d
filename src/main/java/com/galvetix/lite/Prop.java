/*
 * Reads and writes key/value text in the java.util.Properties line format, keeping the entries in
 * the inherited HMap. load decodes ISO-8859-1 lines, joins continued lines, splits key from value
 * and unescapes both through loadConvert before put. store runs each key and value through
 * saveConvert and writes key=value lines after a date comment, so load can read its output back.
 * Both conversions borrow the buffer from LibCache.getSharedStrBuf and hold its lock while in use,
 * so conversions in different Prop objects run one at a time.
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
 * java.util.Propertiesと同様の機能を提供する。<br>
 * 値の設定はput()またはsetProperty()で行う。
 */
public class Prop extends HMap {
	/**
	 * Any of these ends a key when not escaped; whitespace counts too, so the line "a b" loads key
	 * "a" with value "b".
	 */
	private static final String keyValueSeparators = "=: \t\r\n\f";
	/**
	 * Only one of these is consumed between key and value, so a second one stays in the value: in
	 * "a==b" the separator is at index 1, valueIndex moves to 2 and the value is "=b".
	 */
	private static final String strictKeyValueSeparators = "=:";
	/**
	 * saveConvert puts a backslash before each of these so that load reads them as text, not as
	 * separators or comment starts.
	 */
	private static final String specialSaveChars = "=: \t\r\n\f#!";
	private static final String whiteSpaceChars = " \t\r\n\f";
    
	private static final char[] hexDigit = {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };
    
    /**
     * getProperty returns only String values, so a non-String value added with plain put reads
     * back as null.
     */
    public Object setProperty(String key, String value) {
        return put(key, value);
    }
    
    public synchronized void load(InputStream inStream) throws IOException {
		BufferedReader in =
		new BufferedReader(new InputStreamReader(inStream, "8859_1"));
		// Returns when readLine gives null; the stream is left open for the caller.
		while (true) {
		    // Get next line
		    String line = in.readLine();
		    if (line == null)
			return;
		    if (line.length() > 0) {

			// Lines whose first character is '#' or '!' are comments
			char firstChar = line.charAt(0);
			// Only column 0 is checked: "  # x" is not a comment and loads key "#" with value "x".
			if ((firstChar == '#') || (firstChar == '!'))
			    continue;

			// Continue lines that end in slashes
			while (continueLine(line)) {
			    String nextLine = in.readLine();
			    // A backslash on the last line joins an empty string, so the backslash is simply
			    // dropped.
			    if (nextLine == null)
				nextLine = "";
			    String loppedLine = line.substring(0, line.length() - 1);
			    // Advance beyond whitespace on new line
			    int startIndex;
			    // Leading whitespace of the continued line is removed, so "a=1,\" followed by "
			    // 2" gives the value "1,2".
			    for (startIndex=0; startIndex<nextLine.length(); startIndex++)
				if (whiteSpaceChars.indexOf(nextLine.charAt(startIndex)) == -1)
				    break;
			    nextLine = nextLine.substring(startIndex,nextLine.length());
			    line = new String(loppedLine+nextLine);
			}

			// Find start of key
			int len = line.length();
			int keyStart;
			for (keyStart = 0; keyStart < len; keyStart++)
			    if (whiteSpaceChars.indexOf(line.charAt(keyStart)) == -1)
				break;

			// Blank lines are ignored
			if (keyStart == len)
			    continue;

			// Find separation between key and value
			int separatorIndex;
			for (separatorIndex = keyStart; separatorIndex < len; separatorIndex++) {
			    char currentChar = line.charAt(separatorIndex);
			    // A backslash takes the next character into the key: in "a\=b=c" the separator is
			    // found at index 4, the key is "a\=b" and becomes "a=b" after loadConvert, and the
			    // value is "c".
			    if (currentChar == '\\')
				separatorIndex++;
			    else if (keyValueSeparators.indexOf(currentChar) != -1)
				break;
			}

			// Skip over whitespace after key if any
			int valueIndex;
			// Worked example "key  =  value": keyStart 0, separatorIndex 3 (the space), this loop
			// stops at the '=' (5), the strict separator moves it to 6, and the next loop stops at
			// 8, so the value is "value".
			for (valueIndex = separatorIndex; valueIndex < len; valueIndex++)
			    if (whiteSpaceChars.indexOf(line.charAt(valueIndex)) == -1)
				break;

			// Skip over one non whitespace key value separators if any
			if (valueIndex < len)
			    if (strictKeyValueSeparators.indexOf(line.charAt(valueIndex)) != -1)
				valueIndex++;

			// Skip over white space after other separators if any
			while (valueIndex < len) {
			    if (whiteSpaceChars.indexOf(line.charAt(valueIndex)) == -1)
				break;
			    valueIndex++;
			}

			String key = line.substring(keyStart, separatorIndex);
			// With no separator found, the whole line is the key and the value is empty.
			String value = (separatorIndex < len) ? line.substring(valueIndex, len) : "";

			// Convert then store key and value
			key = loadConvert(key);
			value = loadConvert(value);
			put(key, value);
		    }
		}
    }

    /**
     * Counts backslashes at the end of the line; an odd count means the last one escapes the line
     * break, while a pair is an escaped backslash, so "x\" continues and "x\\" does not.
     */
    private boolean continueLine (String line) {
        int slashCount = 0;
        int index = line.length() - 1;
        while((index >= 0) && (line.charAt(index--) == '\\'))
	    slashCount++;
        return (slashCount % 2 == 1);
    }

    private String loadConvert (String theString) {
        char aChar;
        int len = theString.length();
        
        StrBuf _buf_ = LibCache.getSharedStrBuf();
        // The buffer is shared, so it is cleared and read with toString while the lock is still
        // held; otherwise another caller could overwrite it between the two steps.
        synchronized(_buf_) {
        
            _buf_.setLength(0);
            for (int x=0; x<len; ) {
                aChar = theString.charAt(x++);
                if (aChar == '\\') {
                    aChar = theString.charAt(x++);
                    if (aChar == 'u') {
                        // Read the xxxx
                        int value=0;
                        for (int i=0; i<4; i++) {
                            aChar = theString.charAt(x++);
                            switch (aChar) {
                              case '0': case '1': case '2': case '3': case '4':
                              case '5': case '6': case '7': case '8': case '9':
                                 value = (value << 4) + aChar - '0';
                              break;
                              case 'a': case 'b': case 'c':
                              case 'd': case 'e': case 'f':
                                 value = (value << 4) + 10 + aChar - 'a';
                              break;
                              case 'A': case 'B': case 'C':
                              case 'D': case 'E': case 'F':
                                 value = (value << 4) + 10 + aChar - 'A';
                              break;
                              default:
                                  // A character that is not a hex digit within the four stops load
                                  // with this exception, after the entries read so far have
                                  // already been put.
                                  throw new IllegalArgumentException(
                                               "Malformed \\uxxxx encoding.");
                            }
                         }
                        _buf_.append((char)value);
                    } else {
                          if (aChar == 't') aChar = '\t';
                          else if (aChar == 'r') aChar = '\r';
                          else if (aChar == 'n') aChar = '\n';
                          else if (aChar == 'f') aChar = '\f';
                          _buf_.append(aChar);
                    }
                } else _buf_.append(aChar);
            }
            return _buf_.toString();
        
        }
    }
    
    /**
     * With escapeSpace true every space is escaped, as keys need; with false only a leading space
     * is, since load skips whitespace before a value but keeps the rest of it.
     */
    private String saveConvert(String theString, 
							   boolean escapeSpace) {
		int len = theString.length();
                
                StrBuf _buf_ = LibCache.getSharedStrBuf();
                synchronized(_buf_) {
                
        	_buf_.setLength(0);

		for(int x=0; x<len; x++) {
		    char aChar = theString.charAt(x);
		    switch(aChar) {
		      case ' ':
			    if (x == 0 || escapeSpace) 
			        _buf_.append('\\');
			    _buf_.append(' ');
			    break;
		      case '\\':_buf_.append('\\');
			        _buf_.append('\\');
			        break;
		      case '\t':_buf_.append('\\');
			        _buf_.append('t');
			        break;
		      case '\n':_buf_.append('\\');
			        _buf_.append('n');
			        break;
		      case '\r':_buf_.append('\\');
			        _buf_.append('r');
			        break;
		      case '\f':_buf_.append('\\');
			        _buf_.append('f');
			        break;
		      default:
			    if ((aChar < 0x0020) || (aChar > 0x007e)) {
				_buf_.append('\\');
                        	_buf_.append('u');
                        	_buf_.append(toHex((aChar >> 12) & 0xF));
                        	_buf_.append(toHex((aChar >>  8) & 0xF));
                        	_buf_.append(toHex((aChar >>  4) & 0xF));
                        	_buf_.append(toHex( aChar        & 0xF));
		    	    } else {
			        if (specialSaveChars.indexOf(aChar) != -1)
			            _buf_.append('\\');
			        _buf_.append(aChar);
		          }
		    }
	        }

        	return _buf_.toString();
        	
        }
	}
    
    /**
     * Writes the header, when given, as a comment line, then the current date as a comment line,
     * then one key=value line per entry in the map's index order. Keys and values are cast to
     * String, so a non-String entry throws ClassCastException. The writer is flushed but the
     * stream is left open.
     */
    public synchronized void store(OutputStream out, String header) throws IOException {
		BufferedWriter awriter;
		awriter = new BufferedWriter(new OutputStreamWriter(out, "8859_1"));
		if (header != null)
			writeln(awriter, "#"+header);
		writeln(awriter, "#"+new Date().toString());
		for (int i=0; i<this.size; i++) {
			String key=(String) this.getKey(i);
			String val=(String) this.getValue(i);
			key = saveConvert(key, true);

			/* No need to escape embedded and trailing spaces for value, hence
			 * pass false to flag.
			 */
			val = saveConvert(val, false);

			writeln(awriter, key+"="+val);
		}
		awriter.flush();
    }

    private static void writeln (BufferedWriter bw, String s) throws IOException {
        bw.write(s);
	bw.newLine();
    }

    public String getProperty(String key) {
        Object oval = super.get(key);
        // A missing key and a non-String value both give null.
        return (oval instanceof String) ? (String)oval : null;
    }

    public String getProperty(String key, String defaultValue) {
        String val = getProperty(key);
        // The default is used whenever getProperty gives null, including for a non-String value.
        return (val == null) ? defaultValue : val;
    }

    public void list(PrintStream out) {
        out.println("-- listing Prop --");
	for (int i=0; i<this.size; i++) {
	    String key=(String) this.getKey(i);
	    String val=(String) this.getValue(i);
	    // Values longer than 40 chars are cut to 37 plus "...", so each printed value is at most
	    // 40 chars.
	    if (val.length() > 40) { val = val.substring(0, 37) + "..."; }
	    out.println(key+"="+val);
	}
    }
    
    /**
     * The mask keeps the index within 0 to 15 for any int passed.
     */
    private static char toHex(int nibble) {
        return hexDigit[(nibble & 0xF)];
    }
}
