/*
 * Appends bytes to a file and rotates the files before a write once the file's length reaches
 * maxfilesize: .bak2 is deleted, .bak1 becomes .bak2, and the current file becomes .bak1.
 */
package com.galvetix.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SimpleDumpFileWriter {
  static public String ENCODE = "UTF8";
  
  protected final File file;
  protected final File file_back1;
  protected final File file_back2;
  protected final int maxfilesize;
  protected String encode = ENCODE;
  
  public SimpleDumpFileWriter(String filename, int maxSize) {
    file = new File(filename);
    file_back1 = new File(filename+".bak1");
    file_back2 = new File(filename+".bak2");
    maxfilesize = maxSize;
  }
  
  /**
   * The size is checked before appending, so the file can grow past maxfilesize by one write's
   * length.
   */
  public synchronized void write(byte[] data) throws IOException {
    if(file.length() >= maxfilesize) {
      file_back2.delete();
      file_back1.renameTo(file_back2);
      file.renameTo(file_back1);
    }
    FileOutputStream out = null;
    try{
      out = new FileOutputStream(file, true);
      out.write(data);
    } finally {
      IOUtil.flushAndClose(out);
    }
  }
  
  public void println(String log) throws IOException {
    write(new StringBuffer().append(log).append("\n").toString().getBytes(encode));
  }
}
