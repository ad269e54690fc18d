package com.galvetix.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The goal of this class is multiple accessing for the one little file.
 * At the same time of reading and writing, this class lock the file.
 * 
 * So, there are a three instance of the same file, file, backup file 
 * and lock file when writes date to file.
 * 
 * 'file' : The file read/write directly.
 * 'lock file' : The file to lock access for file.
 * 'backup file' : The file to back up file.
 * 
 *
 */
public class FileSafeAccess {
	protected final long waitTimeout;
	protected final long timeLockFileRemove;
	protected final int checkInterval;
	protected final boolean forcetry;

	/**
	* constructor
	*
	*/
	public FileSafeAccess(long waitTimeout, long timeLockFileRemove, int checkInterval) {
		// These three values are passed unchanged to SimpleFileLock.waitLock on every locked
		// operation.
		this.waitTimeout = waitTimeout;
		this.timeLockFileRemove = timeLockFileRemove;
		this.checkInterval = checkInterval;
		// Without forcetry, a failed lock makes delete, write, read and lastModified throw
		// IOException.
		this.forcetry = false;
	}

	/**
	* constructor
	*
	*/
	public FileSafeAccess(long waitTimeout, long timeLockFileRemove, int checkInterval, boolean forcetry) {
		this.waitTimeout = waitTimeout;
		this.timeLockFileRemove = timeLockFileRemove;
		this.checkInterval = checkInterval;
		this.forcetry = forcetry;
	}

	/**
	* Returns file name backup.
	*
	* @param filename The file name of the file.
	* @return backup file name.
	*/
	public static String backupFileName(String filename) {
		return filename + ".bk";
	}

	/**
	* Returns lock file name.
	*
	* @param filename The file name of the file.
	* @return lock file name.
	*/
	public static String lockFileName(String filename) {
		return filename + ".lck";
	}

	/**
	* Wait until lock file of 'file' is locked. 
	*
	* @param file The file name of the 'file'
	* @return if succeed, SimpleFileLock obj.
	* @throws IOException
	*/
	public SimpleFileLock waitLockEx(String file) throws IOException {
		File lockfile = new File(lockFileName(file));
		SimpleFileLock lock = new SimpleFileLock(lockfile);
		boolean succeeded = lock.waitLock(waitTimeout, timeLockFileRemove, checkInterval);
		if (succeeded) {
			return lock;
		}
		// Unlike waitLock, failure is reported by an exception instead of null.
		throw new IOException("File lock failed : " + file);
	}

	/**
	* Wait until lock file of 'file' is locked. 
	*
	* @param file The file name of the 'file'
	* @return if succeed, SimpleFileLock obj. if fail, Returns null.
	*/
	public SimpleFileLock waitLock(String file) {
		File lockfile = new File(lockFileName(file));
		SimpleFileLock lock = new SimpleFileLock(lockfile);
		boolean succeeded = lock.waitLock(waitTimeout, timeLockFileRemove, checkInterval);
		if (succeeded) {
			return lock;
		}
		return null;
	}

	/**
	* unlock the locked the SimpleFileLock obj.
	*/
	public void unlock(SimpleFileLock lock) {
		// Accepts the null that a failed waitLock returns.
		if (lock != null) {
			lock.unlock();
		}
	}

	/** 
	 * delete file
	 * 
	* @param filename The file name of the 'file'
	 * @throws IOException
	 */
	public void delete(String filename) throws IOException {
		File lockfile = new File(lockFileName(filename));
		SimpleFileLock lock = new SimpleFileLock(lockfile);
		String dstfile = backupFileName(filename);
		try {
			boolean succeeded = lock.waitLock(waitTimeout, timeLockFileRemove, checkInterval);
			if (!succeeded) {
				if (!forcetry) {
					throw new IOException("Can not lock file:" + filename);
				}
				// With forcetry, a lock that could not be taken is removed and the operation goes
				// on without it.
				lockfile.delete();
			}
			// Both the file and its backup are removed, so exists and read cannot bring the data
			// back.
			new File(filename).delete();
			new File(dstfile).delete();
		} finally {
			lock.unlock();
		}
	}

	/** 
	 * write string data to file
	 * 
	* @param filename The file name of the 'file'
	 * @param text string to write
	 * @param encoding string encoding
	 * @return true if succeed
	 * @throws IOException
	 */
	public boolean write(String filename, String text, String encoding)
			throws IOException {
		File lockfile = new File(lockFileName(filename));
		SimpleFileLock lock = new SimpleFileLock(lockfile);
		String backupfilename = backupFileName(filename);
		File srcfile, dstfile;
		try {
			boolean succeeded = lock.waitLock(waitTimeout, timeLockFileRemove, checkInterval);
			if (!succeeded) {
				if (!forcetry) {
					throw new IOException("Can not lock file:" + filename);
				}
				lockfile.delete();
			}
			srcfile = new File(filename);
			dstfile = new File(backupfilename);
			dstfile.delete();
			// The text goes to the backup file first, so the original is replaced only after a
			// complete copy exists.
			IOUtil.writeStringToFile(dstfile, text, encoding);
			// Deleting first lets renameTo succeed where it cannot overwrite. If the process stops
			// in between, only the backup remains, and read and lastModified restore it.
			srcfile.delete();
			// False leaves the new text only in the backup file.
			return dstfile.renameTo(srcfile);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * returns lastModified of the file
	 * @param filename The file name of the 'file'
	 */
	public long lastModified(String filename) throws IOException {
		File file = new File(filename);
		long lastModified = file.lastModified();
		// Fast path without the lock when the file already has a timestamp.
		if (lastModified > 0)
			return lastModified;
		File lockfile = new File(lockFileName(filename));
		SimpleFileLock lock = new SimpleFileLock(lockfile);
		try {
			boolean succeeded = lock
					.waitLock(waitTimeout, timeLockFileRemove, checkInterval);
			if (!succeeded) {
				if (!forcetry) {
					throw new IOException("Can not lock file:" + filename);
				}
				lockfile.delete();
			}
			lastModified = file.lastModified();
			if (lastModified != 0) {
				return lastModified;
			}
			// Same recovery as read: a leftover backup becomes the file. 0 means neither could be
			// used.
			if (!new File(backupFileName(filename)).renameTo(file)) {
				return 0;
			}
			return file.lastModified();
		} finally {
			lock.unlock();
		}
	}

	/** 
	 * check file existance
	 * 
	* @param filename The file name of the 'file'
	 * @return true if succeed
	 */
	public boolean exists(String filename) {
		File file = new File(filename);
		if (file.exists())
			return true;
		File dstfile = new File(backupFileName(filename));
		// A leftover backup counts as existing, since read can restore it.
		if (dstfile.exists())
			return true;
		File lockfile = new File(lockFileName(filename));
		SimpleFileLock lock = new SimpleFileLock(lockfile);
		try {
			// 取得できなかったとしても読み込み自体は可能
			lock.waitLock(waitTimeout, timeLockFileRemove,
					checkInterval);
			// Waiting lets a writer in the middle of delete-and-rename finish before the check.
			return file.exists();
		} finally {
			lock.unlock();
		}
	}

	/** 
	 * Returns string read from filename
	 * 
	* @param filename The file name of the 'file'
	 * @param encoding string encoding
	 * @return String read from filename
	 * @throws IOException
	 */
	public String read(String filename, String encoding) throws IOException {
		File lockfile = new File(lockFileName(filename));
		SimpleFileLock lock = new SimpleFileLock(lockfile);
		try {
			boolean succeeded = lock.waitLock(waitTimeout, timeLockFileRemove,
					checkInterval);
			if (!succeeded) {
				if (!forcetry) {
					throw new IOException("Can not lock file:" + filename);
				}
				lockfile.delete();
			}
			File file = new File(filename);
			try {
				return IOUtil.readStringFromFile(file, encoding);
			} catch (FileNotFoundException e) {
				// A file missing after an interrupted write is recovered by renaming the backup
				// into place under the lock.
				if (new File(backupFileName(filename)).renameTo(file)) {
					return IOUtil.readStringFromFile(file, encoding);
				}
				throw e;
			}
		} finally {
			lock.unlock();
		}
	}

}
