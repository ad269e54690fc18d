package com.galvetix.util;

import java.io.File;
import java.util.Properties;

/**
 *  High-tolerant properties utilities. Can recover from crash. Can protect multi-threads damaging to
 *  the properties file.
 */
public class PropertiesUtil {
	/**
	 * This is the monitor shared by every method here. It is set lazily without locking, but
	 * Class.forName returns the same Class object, so racing threads still lock the same monitor.
	 */
	static Class propertiesUtilClass = null;
	public static String backupFileName(String fname) { return fname + ".back"; }

	/**
	 * Save a property. Delete a backup file at first, and save "propertyFileName"
	 * to "propertyFileName".back, delete "propertyFileName", and rename
	 * "propertyFileName.back" to "propertyFileName".
	 *
	 * @param propertyFileName property file name
	 * @param key setting key
	 * @param val setting value
	 * @param comments comment of the setting
	 */
	public static void saveProperty(String propertyFileName, String key, String val, String comments) {
		if (propertiesUtilClass == null) {
			propertiesUtilClass= loadClassForName("com.galvetix.util.PropertiesUtil");
		}
		synchronized (propertiesUtilClass) {
		// The new key is merged into the existing values, which are read from the .back file when
		// the main file is missing.
		Properties p = loadPropertiesNullIfNotExist(propertyFileName);
		if (p == null) {
			p = new Properties();
		}
		p.setProperty(key, val);

		File backfile = new File(backupFileName(propertyFileName));
		backfile.delete(); // previous backup file will be harmful

		Util.saveProperties(backfile, p, comments);

		File mainfile = new File(propertyFileName);
		// Between this delete and the rename, only the .back file holds the data.
		// loadPropertiesNullIfNotExist reads .back when the main file is missing, so a crash here
		// still leaves the values readable.
		mainfile.delete();
		backfile.renameTo(mainfile);
	}}

	/**
	 * Save properties. Save "propertyFileName" to "propertyFileName".back,
	 * delete "propertyFileName", and rename "propertyFileName.back" to
	 * "propertyFileName".
	 *
	 * @param propertyFileName property file name
	 * @param p properties
	 * @param comments comment of the properties
	 */
	public static void saveProperties(String propertyFileName, Properties p, String comments) {

		// Like saveProperty, the whole save runs under the lock, so no other writer deletes the
		// backup mid-write.
		if (propertiesUtilClass == null) {
			propertiesUtilClass= loadClassForName("com.galvetix.util.PropertiesUtil");
		}
		synchronized (propertiesUtilClass) {
		File backfile = new File(backupFileName(propertyFileName));
		backfile.delete(); // previous backup file will be harmful

		Util.saveProperties(backfile, p, comments);

		File mainfile = new File(propertyFileName);
		mainfile.delete();
		backfile.renameTo(mainfile);
		}
	}

	/**
	 * Load properties from "propertyFileName".
	 *
	 * @param propertyFileName property file name to load
	 * @return loaded properties
	 * @exception IllegalStateException 
	 */
	public static Properties loadProperties(String propertyFileName) throws IllegalStateException {
		if (propertiesUtilClass == null) {
			propertiesUtilClass= loadClassForName("com.galvetix.util.PropertiesUtil");
		}
		synchronized (propertiesUtilClass) {
		Properties p = Util.loadProperties(propertyFileName);
		return p;
	}}

	/**
	 * Load properties. Load "propertyFileName" if it can be loaded, otherwise
	 * load "propertyFileName".back. Return null when neither can be loaded.
	 *
	 * @param propertyFileName property file name to load
	 * @return loaded Properties object, or null
	 */
	public static Properties loadPropertiesNullIfNotExist(String propertyFileName) {
		if (propertiesUtilClass == null) {
			propertiesUtilClass= loadClassForName("com.galvetix.util.PropertiesUtil");
		}
		synchronized (propertiesUtilClass) {
		Properties p = Util.loadPropertiesNullIfNotExist(propertyFileName);
		if (p == null) {
			// The main file is missing or could not be loaded. The backup is tried next, and null
			// is returned when neither exists.
			Properties bp = Util.loadPropertiesNullIfNotExist(backupFileName(propertyFileName));
			return bp;
		} else {
			return (p == null ? Util.loadPropertiesNullIfNotExist(propertyFileName) : p);
		}
	}}

	static Class loadClassForName(String name) {
		try {
			return Class.forName(name);
		} catch(ClassNotFoundException e) {
			// The checked exception becomes an Error, so callers need no handler.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
