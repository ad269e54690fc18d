package com.galvetix.util;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class PropertiesUtil {
  public static long MODIFY_TIME = 400;
  
  static public String backupFileName(String filename) {
    return filename + ".back";
  }
  
  private static final Object SAVE_LOCK = new Object();
  
  /**
   * Reads the current file, or the backup if the original is missing, sets one key and writes it
   * through saveProperties; calls to this method run one at a time.
   */
  static public void saveProperty(String filename, String name, String value, String c) {
    synchronized(SAVE_LOCK){
      Properties p = loadPropertiesNullIfNotExist(filename);
      if(p==null) {
        p = new Properties();
      }
      p.setProperty(name, value);
      saveProperties(filename, p, c);
    }
  }
  
  /**
   * The backup file doubles as a write lock, since createNewFile succeeds only when it is absent.
   * One older than MODIFY_TIME ms is deleted, else wait 200 ms; after 4 tries this throws
   * IllegalStateException.
   */
  static public void saveProperties(String filename, Properties p, String c) {
    File f = new File(backupFileName(filename));
    boolean b = false;
    try{
      b = f.createNewFile();
    }catch(Exception ex) {}
    if(!b) {
      for(int i = 0; i < 4; i++) {
        if(f.lastModified() < (System.currentTimeMillis()-MODIFY_TIME)) {
          f.delete();
        } else {
          try{
            Thread.sleep(200);
          }catch(Exception ex){}
        }
        try{
          b = f.createNewFile();
          if(b) {
            break;
          }
        }catch(Exception ex){}
      }
      if(!b) {
        throw new IllegalStateException("Can not write a file:"+f.getAbsolutePath());
      }
    }
    // Write, delete and rename run under the class lock so a load never falls in between them, nor
    // renames a backup that is still being written over a missing original.
    synchronized(PropertiesUtil.class){
      Util.saveProperties(f, p, c);
      File f2 = new File(filename);
      f2.delete();
      f.renameTo(f2);
    }
  }
  
  /**
   * When the original is missing, the backup is renamed into its place and read.
   */
  static public Properties loadProperties(String filename) throws IllegalStateException {
    synchronized(PropertiesUtil.class){
      Properties p = Util.loadPropertiesNullIfNotExist(filename);
      if(p==null) {
        File f = new File(backupFileName(filename));
        f.renameTo(new File(filename));
        p = Util.loadProperties(filename);
      }
      return p;
    }
  }
  
  static public Properties loadPropertiesNullIfNotExist(String filename) {
    synchronized(PropertiesUtil.class){
      Properties p = Util.loadPropertiesNullIfNotExist(filename);
      if(p==null) {
        File f = new File(backupFileName(filename));
        f.renameTo(new File(filename));
        p = Util.loadPropertiesNullIfNotExist(filename);
      }
      return p;
    }
  }
  
  /**
   * Copies entries whose key starts with prefix. With trim the prefix is cut off, e.g. prefix "a."
   * turns "a.b" into "b".
   */
  static public void putPrefixEntry(Properties p, Properties src, String prefix, boolean trim) {
    for(Iterator it = src.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry e = (Map.Entry) it.next();
      String k = (String)e.getKey();
      if(k.startsWith(prefix)) {
        if(trim) {
          p.setProperty(k.substring(prefix.length()), (String)e.getValue());
        } else {
          p.setProperty(k, (String)e.getValue());
        }
      }
    }
  }

  /**
   * Looks up prefix + n + suffix for n = start, start + 1, ... up to the first absent key and
   * returns the n whose value equals value, or -1. E.g. ("ha", ".id", "x", 1) finds ha2.id=x as 2.
   */
  static public int lookupNumberEntries(Properties p, String prefix, String suffix, String value, int start) {
    for(int n = start; ; n++) {
      String v = p.getProperty(prefix + n + suffix);
      if(v == null) {
        return -1;
      }
      if(v.equals(value)) {
        return n;
      }
    }
  }

  /**
   * Removes every key that starts with prefix + num + sep and moves the entries numbered after it
   * down by one, e.g. ("ha", 2, ".") drops ha2.* and renames ha3.id to ha2.id.
   */
  static public void removeAndShiftNumberEntries(Properties p, String prefix, int num, String sep) {
    Properties moved = new Properties();
    for(Iterator it = p.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry e = (Map.Entry) it.next();
      String k = (String)e.getKey();
      if(!k.startsWith(prefix)) {
        continue;
      }
      int i = prefix.length();
      int j = i;
      while(j < k.length() && Character.isDigit(k.charAt(j))) {
        j++;
      }
      if(j == i || !k.startsWith(sep, j)) {
        continue;
      }
      int n = Integer.parseInt(k.substring(i, j));
      if(n < num) {
        continue;
      }
      it.remove();
      if(n > num) {
        moved.setProperty(prefix + (n - 1) + k.substring(j), (String)e.getValue());
      }
    }
    p.putAll(moved);
  }
}
