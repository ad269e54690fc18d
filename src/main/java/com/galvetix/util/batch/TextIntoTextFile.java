/*
 * Replaces every occurrence of one string with another, in place, in a single file or recursively
 * in the .java files under a directory. Files are read and written back as MS932.
 */
package com.galvetix.util.batch;

import com.galvetix.util.IOUtil;
import com.galvetix.util.StringUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public class TextIntoTextFile {
  public static void execFile(File file, String src, String dest)
      throws IOException {
    String str = IOUtil.readStringFromFile(file, "MS932");
    str = StringUtil.replace(str, src, dest);
    IOUtil.writeStringToFile(file, str, "MS932");

  }

  /**
   * Directories are walked through JavaFilter, which also admits subdirectories so the recursion
   * reaches them. A path that is not a directory is rewritten whatever its extension.
   */
  public static void exec(File dir, String src, String dest)
      throws IOException {
    if (dir.isDirectory()) {
      File[] files = dir.listFiles(new JavaFilter());
      for (int i = 0; i < files.length; i++) {
        exec(files[i], src, dest);
      }
    }
    else {
      execFile(dir, src, dest);
    }
  }

  /**
   * Arguments: path, text to find, replacement text.
   */
  public static void main(String[] args) throws IOException {
    exec(new File(args[0]), args[1], args[2]);
  }

  static class JavaFilter implements FilenameFilter {
    /**
     * Accepts subdirectories, so they are recursed into, and files whose name ends with .java.
     */
    public boolean accept(File dir, String name) {
      if (new File(dir, name).isDirectory())
        return true;
      if (name.endsWith(".java")) {
        return true;
      }
      return false;
    }
  }
}
