package com.galvetix.util;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;

public class SimpleFileLock {
  private boolean locked = false;
  private final File file;
  
  public SimpleFileLock(File f) {
    file = f;
  }
  /**
   * The lock is the file itself, created atomically. A file older than staleMillisec, or dated
   * over 5 s in the future, is taken as abandoned and is re-created.
   */
  public boolean tryLock(long staleMillisec) {
    locked = false;
    try{
      locked = file.createNewFile();
    } catch(Exception e) {
      Dump.out.debug("", e);
    }
    if(!locked && file.isFile()) {
      long current = System.currentTimeMillis();
      if(file.lastModified()+staleMillisec < current
              || file.lastModified() > current+5000) {
        // The takeover holds an OS lock on the stale file and checks its age again, so a locker
        // that saw the same stale file does not delete the lock that another one has just created.
        try(FileChannel ch = FileChannel.open(file.toPath(), StandardOpenOption.WRITE);
            FileLock fl = ch.tryLock()) {
          current = System.currentTimeMillis();
          if(fl != null && (file.lastModified()+staleMillisec < current
                  || file.lastModified() > current+5000)) {
            file.delete();
            locked = file.createNewFile();
          }
        } catch(Exception e) {
          Dump.out.debug("", e);
        }
      }
    }
    return locked;
  }
  public boolean waitLock(long timeout, long staleTime, int sleep) {
    boolean result = false;
    long start = System.currentTimeMillis();
    try {
      while(!tryLock(staleTime)) {
        if((System.currentTimeMillis() - start) > timeout) {
         return false;
        }
        // Without the parent directory createNewFile can never succeed, so stop at once instead of
        // waiting out timeout.
        if(!file.getAbsoluteFile().getParentFile().isDirectory()) {
          Dump.out.error("Could not create a lock file (Wrong directory):"+file.getAbsolutePath());
          return false;
        }
        Thread.sleep(sleep);
      }
      result = true;
    } catch(Exception e) {
      Dump.out.error("", e);
    }
    return result;
  }
  public void unlock() {
    // Deletes only if the last tryLock on this instance succeeded and it has not been unlocked since.
    if(locked) {
      locked = false;
      file.delete();
    }
  }
}
