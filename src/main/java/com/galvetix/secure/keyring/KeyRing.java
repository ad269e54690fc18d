package com.galvetix.secure.keyring;

import com.galvetix.secure.Crypt;
import com.galvetix.str.StrEscape;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *      Key Ring class
 *
 */
public class KeyRing extends Hashtable {
	/**
	 * Path of the last load or save; the no-argument load() and save() reuse it, so one of the
	 * path overloads must run first.
	 */
	String keyfile = null;	// key ring file name

	/**
	 * 
	 * create
	 * 
	 */
	public KeyRing() {
		super();
	}
	
	/**
	 * load
	 * @throws Exception
	 */
	public void load() throws Exception {
		// Uses the path kept by the previous load or save, which is null until one of them has
		// run.
		this.load(this.keyfile);
	}
	
	/**
	 * load
	 * @param _keyfile - key file name
	 * @throws Exception
	 */
	public void load(String _keyfile) throws Exception {
		// The path is stored before the file is opened, so it is kept even when opening fails.
		this.keyfile = _keyfile;
		FileReader fReader = new FileReader(this.keyfile);
		LineNumberReader lnReader = new LineNumberReader(fReader);
		try {
		String line = null;
		String[] a_dec = null;
		KeyRecord rec = null;
		while ((line = lnReader.readLine()) != null) {
			// Each line is decrypted on its own, matching save, which writes one encrypted record
			// per line.
			line = Crypt.decrypt(line);
			// split skips backslash-escaped characters, so an escaped comma inside a field does
			// not start a new field.
			a_dec = StrEscape.split(line, ',');
			try {
				// A line with fewer than three fields throws here and is skipped; extra fields are
				// ignored. A later line with the same realm replaces an earlier one.
				rec = new KeyRecord(StrEscape.remind(a_dec[0]), StrEscape.remind(a_dec[1]), StrEscape.remind(a_dec[2]));
				this.put(rec.realm, rec);
			} catch (Exception e) {
				// Only record building and storing are inside this try; a failure in decrypt or
				// split ends the whole load.
				continue;
			}
		}
		} finally {
			lnReader.close();
			fReader.close();
		}
	}
	
	/**
	 * save
	 * @throws Exception
	 */
	public void save() throws Exception {
		this.save(this.keyfile);
	}
	
	/**
	 * save
	 * @param _keyfile - key file name
	 * @throws Exception
	 */
	public synchronized void save(String _keyfile) throws Exception {
		this.keyfile = _keyfile;
		// Opening truncates the file, so afterwards it holds exactly the records now in the table.
		FileOutputStream fOutputStream = new FileOutputStream(this.keyfile);
		try {
		// Records are written in Hashtable enumeration order, not insertion order.
		Enumeration ene = super.elements();
		KeyRecord rec = null;
		String realm = null, username = null, passwd = null;
		StringBuilder sb = null;
		// get record from enumeration
		while (ene.hasMoreElements()) {
			rec = (KeyRecord) ene.nextElement();
			// Each field is escaped so that commas and backslashes inside it survive the split in
			// load.
			realm = StrEscape.escape(rec.realm);
			username = StrEscape.escape(rec.username);
			passwd = StrEscape.escape(rec.passwd);
			// output
			if (sb == null) {
				sb = new StringBuilder();
			} else {
				sb.setLength(0);
			}
			sb.append(realm);
			sb.append(',');
			sb.append(username);
			sb.append(',');
			sb.append(passwd);
			// getBytes uses the platform default charset.
			fOutputStream.write(Crypt.crypt(sb.toString()).getBytes());
			// The newline is the record delimiter that load reads by line.
			fOutputStream.write('\n');
		}
		} finally {
			fOutputStream.close();
		}
	}
	
	/**
	 * get
	 * @return - key record
	 */
	public KeyRecord get() {
		// The empty realm "" is the default slot used by get(), put(rec), remove() and any null
		// realm.
		return (KeyRecord) super.get("");
	}

	/**
	 * get
	 * @param realm - realm
	 * @return - key record
	 */
	public KeyRecord get(String realm) {
		// Hashtable rejects null keys, so a null realm is mapped to the default slot.
		if (realm == null) {
			realm = "";
		}
		return (KeyRecord) super.get(realm);
	}
	
	/**
	 * put
	 * @param rec - key record
	 * @return - key record
	 */
	public KeyRecord put(KeyRecord rec) {
		// The record goes under "" whatever its own realm is, but save writes rec.realm, so after
		// a reload it is keyed by that realm.
		return (KeyRecord) super.put("", rec);
	}
	
	/**
	 * put
	 * @param realm - realm
	 * @param rec - key record
	 * @return - key record
	 */
	public KeyRecord put(String realm, KeyRecord rec) {
		if (realm == null) {
			realm = "";
		}
		return (KeyRecord) super.put(realm, rec);
	}
	
	/**
	 * remove
	 * @return - key record
	 */
	public KeyRecord remove() {
		return (KeyRecord) super.remove("");
	}
	
	/**
	 * remove
	 * @param realm - realm
	 * @return - key record
	 */
	public KeyRecord remove(String realm) {
		if (realm == null) {
			realm = "";
		}
		return (KeyRecord) super.remove(realm);
	}

	/**
	 * list
	 * @return - record list (each record is realm + "," + username)
	 */
	public String list() {
		// Passwords are left out; fields are not escaped, one realm,username pair per line.
		StringBuilder sb = new StringBuilder();
		Enumeration ene = super.elements();
		KeyRecord rec = null;
		// get record from enumeration
		while (ene.hasMoreElements()) {
			rec = (KeyRecord) ene.nextElement();
			sb.append(rec.realm);
			sb.append(',');
			sb.append(rec.username);
			sb.append('\n');
		}
		return sb.toString();
	}

}
