/*
 * Reads and rewrites properties files under a per-file lock file, using the timing and forcetry
 * settings inherited from FileSafeAccess. Writers never edit the target in place: they save the
 * full new contents under the backup name, delete the target and rename the backup onto it,
 * returning the rename's result. When the target is missing but a backup exists, the load and
 * merge paths treat this as a write cut off between delete and rename and restore the backup
 * first. Each locking method acquires its SimpleFileLock through waitLock and releases it in
 * finally.
 */
package com.galvetix.util;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class PropertiesFileSafeAccess extends FileSafeAccess {

    public PropertiesFileSafeAccess(long waitTimeout,long timeLockFileRemove,int checkInterval) {
        super(waitTimeout,timeLockFileRemove,checkInterval);
    }

    public PropertiesFileSafeAccess(long waitTimeout,long timeLockFileRemove,int checkInterval, boolean forcetry) {
        super(waitTimeout,timeLockFileRemove,checkInterval,forcetry);
    }

    /**
     * Sets one key and returns whether the final rename succeeded; on false the new contents sit
     * only under the backup name, where the next call on this file restores them.
     */
    public boolean saveProperty(String fileName, String key, String value, String comment) throws IOException {
        File fileLock = new File(lockFileName(fileName));
        SimpleFileLock lock = new SimpleFileLock(fileLock);
        String backup = backupFileName(fileName);
        try {
            // When waitLock returns false, forcetry decides: false throws IOException, and true
            // deletes the lock file and continues without holding the lock.
            if( false == lock.waitLock(waitTimeout,timeLockFileRemove,checkInterval) ) {
                // Ah... I have not get lock file.
                if ( forcetry == false ) {
                    throw new IOException("Can not lock file:" + fileName);
                } else {
                    // try unlock lock-file
                    fileLock.delete();
                }
            }

            File file = new File(fileName);
            File fileBackup = new File(backup);
            Properties p = Util.loadPropertiesNullIfNotExist(file);
            // A null load means the target is absent, so the backup, if any, supplies the starting
            // values and is renamed into place; when the target loads, any leftover backup is
            // stale and is removed.
            if ( p == null ) {
                // try restore backup if exist
                p = Util.loadPropertiesNullIfNotExist(fileBackup);
                file.delete();
                fileBackup.renameTo(file);
            } else if ( fileBackup.exists() ) {
                // I do not need backup-file if file-exist
                fileBackup.delete();
            }

            if ( p == null ) {
                p = new Properties();
            }
            // Only this key changes; with neither file nor backup present, the saved set holds
            // just this one entry.
            p.setProperty(key,value);

            // save as- backup
            Util.saveProperties(fileBackup, p, comment);
            // delete old file
            file.delete();
            // rename
            return fileBackup.renameTo(file);

        } finally {
            lock.unlock();
        }
    }


    /**
     * Merges propAdd into the current contents, where propAdd's value wins on a shared key: {a=1,
     * b=2} merged with {b=3} saves {a=1, b=3}.
     */
    public boolean mergeProperties(String fileName, Properties propAdd, String comment) throws IOException {
        File fileLock = new File(lockFileName(fileName));
        SimpleFileLock lock = new SimpleFileLock(fileLock);
        String backup = backupFileName(fileName);
        try {
                if( false == lock.waitLock(waitTimeout,timeLockFileRemove,checkInterval) ) {
                    // Ah... I have not get lock file.
                    if ( forcetry == false ) {
                        throw new IOException("Can not lock file:" + fileName);
                    } else {
                        // try unlock lock-file
                        fileLock.delete();
                    }
                }
                File file = new File(fileName);
                File fileBackup = new File(backup);
                Properties p = Util.loadPropertiesNullIfNotExist(file);
                if ( p == null ) {
                    // Ah... check restore if exist
                    p = Util.loadPropertiesNullIfNotExist(fileBackup);
                    file.delete();
                    fileBackup.renameTo(file);
                } else if ( fileBackup.exists() ) {
                    // delete
                    fileBackup.delete();
                }

                if ( p == null ) {
                    // With nothing to start from, the propAdd object itself is saved, not a copy
                    // of it.
                    p = propAdd;
                } else {
                    p.putAll(propAdd);
                }

                // save as- backup
                Util.saveProperties(fileBackup, p, comment);
                // file remove
                file.delete();
                // rename
                return fileBackup.renameTo(file);

        } finally {
            lock.unlock();
        }
    }


    /**
     * Replaces the whole file with propAdd, dropping any current keys; no backup is restored, and
     * an existing backup is deleted before the new one is written.
     */
    public boolean saveProperties(String fileName, Properties propAdd, String comment) throws IOException {
        File fileLock = new File(lockFileName(fileName));
        SimpleFileLock lock = new SimpleFileLock(fileLock);
        String backup = backupFileName(fileName);
        try {
                if( false == lock.waitLock(waitTimeout,timeLockFileRemove,checkInterval) ) {
                    // Ah... I have not get lock file.

                    if ( forcetry == false ) {
                        throw new IOException("Can not lock file:" + fileName);
                    } else {
                        // try unlock lock-file
                        fileLock.delete();
                    }
                }

                File file = new File(fileName);
                File fileBackup = new File(backup);
                // delete FYI: failed backup-file ignore
                fileBackup.delete();
                Properties p = propAdd;
                // save as- backup
                Util.saveProperties(fileBackup, p, comment);
                // file remove
                file.delete();
                // rename
                return fileBackup.renameTo(file);

        } finally {
            lock.unlock();
        }
    }

    /**
     * Replaces the whole file with p while the caller holds its lock (waitLockEx).
     */
    public boolean savePropertiesInLock(String fileName, Properties p, String comment) throws IOException {
        File file = new File(fileName);
        File fileBackup = new File(backupFileName(fileName));
        // Same write-backup, delete, rename order as saveProperties, without taking any lock here.
        fileBackup.delete();
        Util.saveProperties(fileBackup, p, comment);
        file.delete();
        return fileBackup.renameTo(file);
    }

    // ret null - if not exists
    public Properties loadPropertiesNullIfNotExist(String fileName) throws  IOException {
        File fileLock = new File(lockFileName(fileName));
        SimpleFileLock lock = new SimpleFileLock(fileLock);
        try {
                if( false == lock.waitLock(waitTimeout,timeLockFileRemove,checkInterval) ) {
                    // Ah... I have not get lock file.
                    if ( forcetry == false ) {
                        throw new IOException("Can not lock file:" + fileName);
                    } else {
                        // try unlock lock-file
                        fileLock.delete();
                    }
                }
                Properties p = Util.loadPropertiesNullIfNotExist(fileName);
                // The backup is restored only when forcetry is false; with forcetry true a missing
                // file returns null even if a backup exists, and null also comes back when the
                // rename fails.
                if ( p == null ) {
                    // try backup-file restore ?
                    if ( forcetry == false ) {
                        File fileBackup = new File(backupFileName(fileName));
                        if ( fileBackup.renameTo(new File(fileName)) ) {
                            p = Util.loadPropertiesNullIfNotExist(fileName);
                        }
                    }
                }
                return p;
        } finally {
            lock.unlock();
        }
    }



}
