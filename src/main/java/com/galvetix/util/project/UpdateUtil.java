/*
 * Applies an update jar to an application directory. A RegexBatch script maps each entry name to a
 * status. Overwrite entries always replace the file, nooverwrite entries are written only when the
 * file is absent, lastoverwrite entries go to a separate directory, and any other status skips the
 * entry. Two sequential passes over the jar keep lastoverwrite entries apart. Names of failed
 * entries are collected and returned.
 */
package com.galvetix.util.project;

import com.galvetix.util.IOUtil;
import com.galvetix.util.JarUtil;
import com.galvetix.util.Util;
import com.galvetix.util.regex.RegexBatch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class UpdateUtil {

	public static final String OVERWRITE = "overwrite";
	public static final String NOOVERWRITE = "nooverwrite";
	public static final String LAST = "lastoverwrite";

	public static String PRODUCTINFO_FILE = "product.txt";
	public static String UPDATE_SCRIPT_FILE = "update.txt";

	public static String getProductName(RegexBatch batch) {
		return batch.execute("product");
	}

	public static String getScript(File jarpath, String entry) throws IOException {
		return JarUtil.extractToString(jarpath, entry, "UTF8");
	}
	/**
	 * The text of the entry, or null where the jar has no such entry.
	 */
	public static String getText(File jarpath, String entry) throws IOException {
		return getScript(jarpath, entry);
	}

	/**
	 * The message the script gives for "message", e.g. a note to show before the update.
	 */
	public static String getMessage(RegexBatch batch) {
		return batch.execute("message");
	}

	/**
	 * The batch name is made distinct by an id from Util.getId.
	 */
	public static RegexBatch toRegexBatch(String script) {
		return new RegexBatch("update:"+Util.getId(), script);
	}

	/**
	 * Rejects entry names whose canonical path leaves the base directory. The appended separator
	 * keeps a sibling such as "app2" from matching base "app". For example, "../x" under /opt/app
	 * resolves to /opt/x and throws.
	 */
	private static File entryFile(File appdir, String entryname) throws IOException {
		File f = new File(appdir.getAbsolutePath()+"/"+entryname);
		String base = appdir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		if (!f.getCanonicalPath().startsWith(base)) {
			throw new IOException("entry outside of application directory: "+entryname);
		}
		return f;
	}

	public static String[] jarUpdate(File jarpath, File appdir, String script, int errmax) throws IOException {
		RegexBatch batch = toRegexBatch(script);
		return jarUpdate(jarpath, appdir, batch, errmax);
	}
	public static String[] jarUpdate(File jarpath, File appdir, RegexBatch batch, int errmax) throws IOException {
		return jarUpdate(jarpath, appdir, appdir, batch, errmax);
	}

	/**
	 * As the admin's Update screen calls it: lastoverwrite entries go to tmpdir, which the admin
	 * moves over appdir at its next start, and every failed entry is returned.
	 */
	public static String[] jarUpdate(File jarpath, File appdir, File tmpdir, RegexBatch batch) throws IOException {
		return jarUpdate(jarpath, appdir, tmpdir, batch, -1);
	}

	/**
	 * errmax caps how many failed names are recorded, and a negative value records all of them. A
	 * failed entry never stops the update.
	 */
	private static String[] jarUpdate(File jarpath, File appdir, File lastdir, RegexBatch batch, int errmax) throws IOException {
		FileInputStream fin = null;
		JarInputStream jis = null;
		ArrayList errbuf = new ArrayList();

		try{
			fin = new FileInputStream(jarpath);
			jis = new JarInputStream(fin);
			
			//first pass: overwrite / nooverwrite entries
			for(JarEntry je=null;(je = jis.getNextJarEntry()) != null;){
				String entryname=null;
				// Directory entries are skipped because parent directories are created as files
				// are written.
				if (je.isDirectory()) {
					
					continue;
				}
				try{
					entryname = je.getName();
					String status = batch.execute(entryname);
					if( LAST.equals(status) ){
						//written in the second pass
					}else if( OVERWRITE.equals(status) ||
							  NOOVERWRITE.equals(status) ){

						File f = entryFile(appdir, entryname);
						// Overwrite replaces an existing file; nooverwrite writes only a file that
						// does not exist yet.
						if( (!f.exists()) || OVERWRITE.equals(status) ){
							if( f.isFile() ){
								f.delete();
							}
							File parent = f.getParentFile();
							if(!parent.exists()){
								parent.mkdirs();
							}
							// jis is positioned at the current entry, so the write takes that
							// entry's data.
							IOUtil.writeToFile(f,jis);
						}
					}
					// Cleared after success so the catch below records only the entry that failed.
					entryname = null;
				}catch(IOException e){
					// With errmax 0 nothing is recorded; with errmax 3 at most three names are
					// kept.
					if( entryname != null && ( errbuf.size() < errmax || errmax < 0 ) ){
						errbuf.add(entryname);
					}
				}
			}
			// A JarInputStream cannot rewind, so the second pass reopens the jar.
			IOUtil.close(fin);
			IOUtil.close(jis);

			fin = new FileInputStream(jarpath);
			jis = new JarInputStream(fin);
			//second pass: lastoverwrite entries
			for(JarEntry je=null;(je = jis.getNextJarEntry()) != null;){
				String entryname=null;
				if (je.isDirectory()) {
					continue;
				}
				try{
					entryname = je.getName();
					String status = batch.execute(entryname);
					if( LAST.equals(status) ){
						// Written under lastdir rather than appdir; the public overload without
						// errmax passes a temporary directory here.
						File f = entryFile(lastdir, entryname);
						if( f.isFile() ){
							f.delete();
						}
						File parent = f.getParentFile();
						if(!parent.exists()){
							parent.mkdirs();
						}
						IOUtil.writeToFile(f,jis);
					}
					entryname = null;
				}catch(IOException e){
					if( entryname != null && ( errbuf.size() < errmax || errmax < 0 ) ){
						errbuf.add(entryname);
					}
				}
			}
			// First-pass failures come before second-pass ones.
			return (String[])errbuf.toArray(new String[errbuf.size()]);
		}finally{
			IOUtil.close(fin);
			IOUtil.close(jis);
	    }
	}
	/**
	 * Builds a sample tab-separated script and prints the status it gives for one sample path.
	 */
	public static void main(String[] args) throws Exception {
		RegexBatch batch = UpdateUtil.toRegexBatch(
			"^product$\tGalvetix OnDO SIP Server\n^"+
			"WEB-INF/work/adp\\.dat\t\tignore\n"+
			"^WEB-INF/work/init\\.properties\tignore\n"+
			"^WEB-INF/work/sv/db/.*\t\tignore\n"+
			"^WEB-INF/work/sv/sv\\.properties\tignore\n"+
			"^WEB-INF/work/sv/etc/.*\t\tignore\n"+
			"^WEB-INF/work/sv/log/.*\t\tignore\n"+
			"^.*$\toverwrite\n");
		String out = batch.execute("WEB-INF/work/sv/db/registered.properties");
		System.out.println(out);

        
	}
}
