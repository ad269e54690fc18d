package com.galvetix.util;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;

/**
 * simple file lock
 */
public class SimpleFileLock {

    /**
     * The lock is held while this file exists. createNewFile creates it atomically only if it is
     * absent.
     */
    private final File file;
    private final long maxlocktime;
    private boolean locked = false;


    /**
     * constructor
     * @param file a lock file
     * @param maxlocktime the maximum age of lock file (in milliseconds)
     */
    public SimpleFileLock(File file, long maxlocktime){
        this.file = file;
        this.maxlocktime = maxlocktime;
    }

    /**
     * lock one time
     * @return true:locked false:not-locked
     */
    public boolean tryLock(){
        // Reset first, so that after a failed attempt unlock does not delete a file another holder
        // created.
        locked = false;
        try {
            locked = file.createNewFile();
        } catch (Exception e) {
            Dump.out.debug("", e);
        }
        // Takeover is attempted only when the existing path is a regular file.
        if (!locked && file.isFile()) {
            // For example, with maxlocktime 60000, a file modified 61 seconds ago is deleted. So
            // is one whose mtime is more than 5000 ms ahead of now.
            long now = System.currentTimeMillis();
            // a lock file that is too old or dated in the future is treated as stale
            if (file.lastModified() + maxlocktime < now || file.lastModified() > now + 5000) {
                // Delete and re-create are two steps. If another process creates the file in
                // between, createNewFile returns false here. The takeover holds an OS lock on the
                // stale file and checks its age again, so a locker that saw the same stale file does
                // not delete the lock that another one has just created.
                try (FileChannel ch = FileChannel.open(file.toPath(), StandardOpenOption.WRITE);
                     FileLock fl = ch.tryLock()) {
                    now = System.currentTimeMillis();
                    if (fl != null && (file.lastModified() + maxlocktime < now || file.lastModified() > now + 5000)) {
                        file.delete();
                        locked = file.createNewFile();
                    }
                } catch (Exception e) {
                    Dump.out.debug("", e);
                }
            }
        }
        return locked;
    }

    /**
     * try locking several times until successful, or timed-out
     * @param timeout timeout for locking (in milliseconds)
     * @param interval interval for locking (in milliseconds)
     * @return true:locked false:timed-out
     */
    public boolean waitLock(long timeout, long interval){
        long start = System.currentTimeMillis();
        try {
            while (!tryLock()) {
                // The timeout is checked only after a failed attempt, so there is always at least
                // one try. The wait can overrun the timeout by up to one interval.
                if (System.currentTimeMillis() - start > timeout) {
                    return false;
                }
                Thread.sleep(interval);
            }
            return true;
        } catch (Exception e) {
            // An interrupted sleep lands here and reports the lock as not taken.
            Dump.out.error("", e);
        }
        return false;
    }

    /**
     * unlock
     */
    public void unlock(){
        // The file is deleted only if this instance's last tryLock succeeded and it has not been
        // unlocked since.
        if (locked) {
            locked = false;
            file.delete();
        }
    }
}
