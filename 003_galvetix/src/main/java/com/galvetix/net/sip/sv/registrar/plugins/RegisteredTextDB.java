/*
 * Stores SIP registrar bindings as one comma-separated text line per record, in a file that is
 * kept open for appending. init works out the file path from the properties and opens the append
 * stream; append then writes a line through that stream. readAll, read, lookup, lookupByContact
 * and getCount each reopen the file for reading, strip '#' comments and blank lines, parse each
 * line with parseRecord and skip any record whose timeUpdate plus expires seconds has passed.
 * remove keeps the live lines that do not match, clears the file and writes those lines back
 * through the reopened stream, so init or open must have run before append or remove.
 */
package com.galvetix.net.sip.sv.registrar.plugins;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.FileResource;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.sv.registrar.RegisteredDB;
import com.galvetix.net.sip.sv.registrar.RegisteredDBCanNotOpenException;
import com.galvetix.net.sip.sv.registrar.RegisteredRecord;
import com.galvetix.str.StrEscape;
import com.galvetix.str.StrUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.Properties;
import java.util.Vector;

public class RegisteredTextDB extends FileResource implements RegisteredDB {
// const
public static final String DEFAULT_FILENAME_REGISTERED = "etc/registered.csv";
// vars
	public Envrnmt env = null;
	public Logging log = null;
	public LogLevel loglevel = null;
	/**
	 * The append-mode stream used for every write; null means closed, and open only creates it
	 * when null, so calling open twice does not make a second stream.
	 */
	private FileOutputStream fosDB = null;




// ###
// i/f : com.galvetix.net.sip.sv.registrar.RegisteredDB


// <init> : open
public void init(Properties properties, Logging logging, LogLevel level)
throws Exception {
	env = new Envrnmt(properties);
	log = logging;
	loglevel = level;
	fname = env.getFilePath("path.work", "file.registrar.db",
				DEFAULT_FILENAME_REGISTERED);
	// A null or empty resolved path falls back to the relative default file name.
	if ((fname == null) || (fname.length() == 0)) { fname = DEFAULT_FILENAME_REGISTERED; }
	try {
		open();
		log.println("registrar: open registered-db '" + fname + "'.", loglevel, 1);
	} catch (Exception e) {
		log.println("registrar: error: can not open registered-db '" + fname + "'.", loglevel, 2);
		// The exception is thrown again after logging, so a failed open also makes init fail.
		throw e;
	}
}


// open
public void open() throws Exception {
	try {
		if (fosDB == null) {
			// Append mode keeps the existing records, and the file is created if it does not exist
			// yet.
			fosDB = new FileOutputStream(fname, true);
		}
	} catch (Exception e) {
		// Any failure becomes RegisteredDBCanNotOpenException, whose message carries only the file
		// name.
		throw new RegisteredDBCanNotOpenException("can not open '" + fname + "'.");
	}
}

// close
public void close() throws Exception {
	if (fosDB != null) {
		fosDB.close();
		fosDB = null;
	}

}

// clear
public void clear() throws Exception {
	// The stream is closed before the delete, and open then creates a new empty file; the result
	// of delete is not checked.
	close();
	(new File(fname)).delete();
	open();
}

// readAll
public void readAll(Vector v) throws Exception {
	updateInfo();
	File file = new File(fname);
	FileReader fr = new FileReader(file);
	LineNumberReader lnr = new LineNumberReader(fr);
	String line;
	RegisteredRecord rec;
	long timeNow = System.currentTimeMillis();
	try {
	while ((line = lnr.readLine()) != null) {
		// strip comment part
		int s;
		// Everything from the '#' found by StrEscape.seek to the end of the line is treated as a
		// comment.
		if ((s = StrEscape.seek(line, '#')) >= 0) {
			line = line.substring(0, s);
		}
		line = StrUtil.trim(line);
		if (line.length() > 0) {
			rec = parseRecord(line);
			// only records not yet expired
			if (timeNow < rec.timeUpdate + rec.expires * 1000L) {
				// Example: timeUpdate 1,000,000 ms with expires 60 s keeps the record only while
				// the clock is below 1,060,000 ms; expires 0 drops it at once.
				v.add(rec);
			}
		}
	}
	} finally {
		lnr.close();
		fr.close();
	}
}

// read
public void read(Vector v, int pos, int siz) throws Exception {
	updateInfo();
	File file = new File(fname);
	FileReader fr = new FileReader(file);
	LineNumberReader lnr = new LineNumberReader(fr);
	String line;
	RegisteredRecord rec;
	int c = 0;
	// c counts only live records, so pos is an index among live records: pos=10 and siz=5 add the
	// 11th to 15th live records, and reading stops after the 15th; a siz of zero or less adds
	// nothing.
	int maxc = pos + siz;
	long timeNow = System.currentTimeMillis();
	try {
	while (c < maxc && (line = lnr.readLine()) != null) {
		int s;
		if ((s = StrEscape.seek(line, '#')) >= 0) {
			line = line.substring(0, s);
		}
		line = StrUtil.trim(line);
		if (line.length() > 0) {
			rec = parseRecord(line);
			if (timeNow < rec.timeUpdate + rec.expires * 1000L) {
				if (c >= pos) { v.add(rec); }
				c++;
			}
		}
	}
	} finally {
		lnr.close();
		fr.close();
	}
}


// append
public boolean append(RegisteredRecord rec) throws Exception {
	// Writes 12 fields in the order that parseRecord reads them, with text fields quoted and
	// escaped and null names written as empty quotes.
	StringBuffer sb = new StringBuffer();
	sb.append(rec.rid);
	sb.append(",\"");
	if (rec.nameAlias != null) {
		sb.append(StrEscape.escape(rec.nameAlias));
	}
	sb.append("\",\"");
	if (rec.nameOriginal != null) {
		sb.append(StrEscape.escape(rec.nameOriginal));
	}
	sb.append("\",\"");
	sb.append(StrEscape.escape(rec.urlAlias));
	sb.append("\",\"");
	sb.append(StrEscape.escape(rec.urlOriginal));
	sb.append("\",\"");
	sb.append(rec.apMapped.toString());
	sb.append("\",");
	sb.append(rec.expires);
	sb.append(',');
	sb.append(rec.priority);
	sb.append(",\"");
	if (rec.acceptpattern != null) {
		sb.append(StrEscape.escape(rec.acceptpattern));
	}
	sb.append("\",\"");
	if (rec.requester != null) {
		sb.append(StrEscape.escape(rec.requester));
	}
	sb.append("\",");
	sb.append(rec.bAwake ? '1' : '0');
	sb.append(',');
	sb.append(rec.timeUpdate);
	sb.append('\n');
	fosDB.write(sb.toString().getBytes());
	return true;
}


// remove
public boolean remove(RegisteredRecord rec) throws Exception {
	boolean ret = false;
	boolean bSync = false;
	File file = new File(fname);
	FileReader fr = new FileReader(file);
	LineNumberReader lnr = new LineNumberReader(fr);
	String line;
	RegisteredRecord recDB;
	long timeNow = System.currentTimeMillis();
	StringBuffer sb = new StringBuffer();
	try {
	while ((line = lnr.readLine()) != null) {
		int s;
		if ((s = StrEscape.seek(line, '#')) >= 0) {
			line = line.substring(0, s);
		}
		line = StrUtil.trim(line);
		if (line.length() > 0) {
			recDB = parseRecord(line);
			if (timeNow < recDB.timeUpdate + recDB.expires * 1000L) {
				// A null urlAlias or urlOriginal in rec matches any value, so a rec with both null
				// removes every live record.
				if (((rec.urlAlias == null) || (rec.urlAlias.equals(recDB.urlAlias)))
				&&  ((rec.urlOriginal == null) || (rec.urlOriginal.equals(recDB.urlOriginal)))) {
					// skip it
					bSync = true;
					ret = true;			
				} else {
					// rewind in append db
					sb.append(line);
					// The comment-stripped line is kept, so '#' comments and blank lines do not
					// survive a rewrite.
					sb.append('\n');
				}
			} else {
				// An expired line also forces a rewrite, which purges it even when nothing
				// matched; ret stays false in that case.
				bSync = true;
				// skip it (expired)
			}
		}
	}
	} finally {
		lnr.close();
		fr.close();
	}
	// The file is rewritten only when some line was dropped; clear truncates it and reopens the
	// append stream that receives the kept lines.
	if (bSync == true) {
		clear();
		fosDB.write(sb.toString().getBytes());
	}
	return ret;
}

// lookup + parse
RegisteredRecord parseRecord(String line) {
	// Field 0 (rid) is not read back; a line with fewer than 12 fields throws an index exception,
	// and a bad number throws NumberFormatException, out of whichever reader called this.
	String[] elist = StrEscape.split(line, ',');
	RegisteredRecord rec = new RegisteredRecord();
	rec.nameAlias = StrUtil.leaveOut('"', StrEscape.remind(StrUtil.trim(elist[1])));
	rec.nameOriginal = StrUtil.leaveOut('"', StrEscape.remind(StrUtil.trim(elist[2])));
	rec.urlAlias = StrUtil.leaveOut('"', StrEscape.remind(StrUtil.trim(elist[3])));
	rec.urlOriginal = StrUtil.leaveOut('"', StrEscape.remind(StrUtil.trim(elist[4])));
	try {
		// A mapped address that cannot be parsed becomes null instead of rejecting the whole
		// record.
		rec.apMapped = new SIPaddrPort(StrUtil.leaveOut('"', StrEscape.remind(StrUtil.trim(elist[5]))));
	} catch (Exception e) {
		rec.apMapped = null;
	}
	rec.expires = Long.parseLong(StrUtil.leaveOut('"', StrUtil.trim(elist[6])));
	rec.priority = Integer.parseInt(StrUtil.leaveOut('"', StrUtil.trim(elist[7])));
	rec.acceptpattern = StrUtil.leaveOut('"', StrEscape.remind(StrUtil.trim(elist[8])));
	rec.requester = StrUtil.leaveOut('"', StrEscape.remind(StrUtil.trim(elist[9])));
	rec.bAwake = StrUtil.leaveOut('"', StrUtil.trim(elist[10])).equals("1");
	rec.timeUpdate = Long.parseLong(StrUtil.leaveOut('"', StrUtil.trim(elist[11])));
	return rec;
}


// lookup(urlAlias/url)
public RegisteredRecord lookup(String key) throws Exception {
	File file = new File(fname);
	FileReader fr = new FileReader(file);
	LineNumberReader lnr = new LineNumberReader(fr);
	String line;
	RegisteredRecord rec;
	RegisteredRecord recr = null;
	long timeNow = System.currentTimeMillis();
	try {
	while ((line = lnr.readLine()) != null) {
		int s;
		if ((s = StrEscape.seek(line, '#')) >= 0) {
			line = line.substring(0, s);
		}
		line = StrUtil.trim(line);
		if (line.length() > 0) {
			rec = parseRecord(line);
			if (timeNow < rec.timeUpdate + rec.expires * 1000L) {
				// The scan continues past a match, so the last live record with this urlAlias in
				// the file wins; null means no match.
				if (rec.urlAlias.equals(key)) { recr = rec; }
			}
		}
	}
	} finally {
		lnr.close();
		fr.close();
	}
	return recr;
}

// lookup(contact)
public RegisteredRecord lookupByContact(String key) throws Exception {
	File file = new File(fname);
	FileReader fr = new FileReader(file);
	LineNumberReader lnr = new LineNumberReader(fr);
	String line;
	RegisteredRecord rec;
	RegisteredRecord recr = null;
	long timeNow = System.currentTimeMillis();
	try {
	while ((line = lnr.readLine()) != null) {
		int s;
		if ((s = StrEscape.seek(line, '#')) >= 0) {
			line = line.substring(0, s);
		}
		line = StrUtil.trim(line);
		if (line.length() > 0) {
			rec = parseRecord(line);
			if (timeNow < rec.timeUpdate + rec.expires * 1000L) {
				// Same scan as lookup but keyed on urlOriginal; the last live match wins.
				if (rec.urlOriginal.equals(key)) { recr = rec; }
			}
		}
	}
	} finally {
		lnr.close();
		fr.close();
	}
	return recr;
}

// getCount();
public int getCount() throws Exception {
	File file = new File(fname);
	FileReader fr = new FileReader(file);
	LineNumberReader lnr = new LineNumberReader(fr);
	String line;
	RegisteredRecord rec;
	int cnt = 0;
	long timeNow = System.currentTimeMillis();
	try {
	while ((line = lnr.readLine()) != null) {
		int s;
		if ((s = StrEscape.seek(line, '#')) >= 0) {
			line = line.substring(0, s);
		}
		line = StrUtil.trim(line);
		if (line.length() > 0) {
			rec = parseRecord(line);
			if (timeNow < rec.timeUpdate + rec.expires * 1000L) {
				// Counts the same live records that readAll would add.
				cnt++;
			}
		}
	}
	} finally {
		lnr.close();
		fr.close();
	}
	return cnt;
}

}
