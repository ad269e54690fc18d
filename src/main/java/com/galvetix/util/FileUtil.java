/*
 * Static helpers for files and directory trees: reading and writing text lines, byte copies,
 * recursive copy, move and delete, MIME types by suffix, line counts, joining and bit-inverting
 * files. The tree walkers recurse through File.listFiles, build each child destination as the
 * parent's absolute path plus '/' plus the child's name, and pass regular files to the copy
 * methods further down. Each stream-based method opens its own streams and releases them in
 * finally through IOUtil.close or IOUtil.flushAndClose. BYTE_COUNT is a shared, writable buffer
 * size that the copy loops read.
 */
package com.galvetix.util;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.List;

public class FileUtil {

    /**
     * Buffer size in bytes (2048) for the byte-copy loops and reverse; it is public and not final,
     * so changing it affects every later call.
     */
    static public int BYTE_COUNT = 2*1024; 

    /**
     * Appends each non-empty line of the file to ret in file order and keeps ret's existing
     * entries; lines "a", "", "b" add only "a" and "b". FileReader decodes with the platform
     * default charset.
     */
    static public void readFile(String strFileName, List ret) throws IOException {
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader (strFileName);
            br = new BufferedReader(fr);
            String s="";
            while ( (s = br.readLine() )!=null ) {
                if( s.length() > 0 ) {
                    ret.add(s);
                }
            }
        } finally {
            IOUtil.close(fr);
            IOUtil.close(br);
        }
    }


    /**
     * Creates or truncates the file and writes each element's string form followed by "\n"; the ""
     * + concatenation writes a null element as the text "null".
     */
    static public void writeFile(String strFileName, List list) throws IOException {
        FileWriter fh =  null;
        try {
            fh = new FileWriter(strFileName);
            int size = list.size();
            for( int i = 0; i < size; i ++ ) {
                fh.write( "" + list.get(i) + "\n");
            }
        } finally {
            IOUtil.flushAndClose(fh);
        }
    }


    /**
     * Recursively copies srcdir to dstdir, skipping any entry, the root included, whose own name
     * StringUtilEx.matchWildcardString matches against an excludes pattern. A skipped directory
     * takes its whole subtree with it, so {"CVS","cvs"} keeps out CVS folders at every depth; a
     * null excludes array skips nothing.
     */
    static public void copyFolderOrFile(File srcdir, File dstdir, String[] excludes) throws IOException {

        /* skip if the source name matches an exclude pattern */
        if( excludes != null) {
            for( int i = 0; i < excludes.length; i++ ) {
                if( StringUtilEx.matchWildcardString(srcdir.getName(), excludes[i]) ) {
                    return;
                }
            }
        }

        // Directories recurse, a regular file is copied over dstdir, and a path that is neither,
        // such as a missing one, is ignored; listFiles returns null for an unreadable directory,
        // which ends that branch after dstdir is created.
        if( srcdir.isDirectory() ) {
            if( false == dstdir.exists() ) {
                dstdir.mkdirs();
            }
            File[] files = srcdir.listFiles();
            if( files == null ) {
                return;
            }
            for ( int i = 0; i < files.length; i++ ) {
                copyFolderOrFile(files[i],
                             new File(dstdir.getAbsolutePath() + '/' + files[i].getName()),
                             excludes);
            }

        } else if( srcdir.isFile() ) {
            FileUtil.copy(srcdir, dstdir);
        }
    }

    /**
     * Same recursive copy without exclusions; existing destination files are overwritten and
     * existing destination directories are merged into, not cleared.
     */
    static public void copyFolderOrFile(File srcdir, File dstdir) throws IOException {
        if( srcdir.isDirectory() ) {
            if( false == dstdir.exists() ) {
                dstdir.mkdirs();
            }
            File[] files = srcdir.listFiles();
            if( files == null ) {
                return;
            }
            for ( int i = 0; i < files.length; i++ ) {
                copyFolderOrFile(files[i],
                             new File(dstdir.getAbsolutePath() + '/' + files[i].getName()));
            }

        } else if( srcdir.isFile() ) {
            FileUtil.copy(srcdir, dstdir);
        }
    }

    /**
     * Copies only the regular files directly inside srcdir, creating dstdir if needed;
     * subdirectories are not entered, and a srcdir that is not a directory leaves everything
     * untouched.
     */
    static public void copyFilesUnderDir(File srcdir, File dstdir) throws IOException {
        if( false == srcdir.isDirectory() ) {
            return;
        }

        if( false == dstdir.exists() ) {
            dstdir.mkdirs();
        }

        File[] files = srcdir.listFiles();
        for ( int i = 0; i < files.length; i++ ) {

            /* copy only files(not folder) */
            if( files[i].isFile() ) {
                File dst = new File(dstdir.getAbsolutePath() + "/" + files[i].getName());
                if( dst.isFile() ) {
                    dst.delete();
                }
                FileUtil.copy(files[i], dst);
            }

        }
    }

    /**
     * Moves the regular files directly inside srcdir by File.renameTo; a same-named destination
     * file is deleted first because renameTo may fail when the target exists, and subdirectories
     * stay behind.
     */
    static public void moveFilesUnderDir(File srcdir, File dstdir) throws IOException {
        if( false == srcdir.isDirectory() ) {
            return;
        }

        if( false == dstdir.exists() ) {
            dstdir.mkdirs();
        }

        File[] files = srcdir.listFiles();
        for ( int i = 0; i < files.length; i++ ) {

            /* move only files(not folder) */
            if( files[i].isFile() ) {
                File dst = new File(dstdir.getAbsolutePath() + "/" + files[i].getName());
                if( dst.isFile() ) {
                    dst.delete();
                }
                files[i].renameTo(dst);
            }

        }
    }

    /**
     * Like copyFolderOrFile, but each copied file takes its source's modification time, and a
     * destination directory takes the source directory's time only when this call creates it.
     */
    static public void copyFolderOrFileWithLastModified(File srcdir, File dstdir) throws IOException {
        if( srcdir.isDirectory() ) {
            if( false == dstdir.exists() ) {
                dstdir.mkdirs();
                dstdir.setLastModified(srcdir.lastModified());
            }
            File[] files = srcdir.listFiles();
            if( files == null ) {
                return;
            }
            for ( int i = 0; i < files.length; i++ ) {
                copyFolderOrFileWithLastModified(files[i],
                                                 new File(dstdir.getAbsolutePath() + '/' + files[i].getName()));
            }

        } else if( srcdir.isFile() ) {
            FileUtil.copyWithLastModified(srcdir, dstdir);
        }
    }


    /**
     * Moves a tree onto dstdir, replacing same-named files and merging into existing directories;
     * each source directory is deleted after its children, which File.delete only does once it is
     * empty.
     */
    static public void moveOverwriteFolderOrFile(File srcdir, File dstdir) {
        if( srcdir.isDirectory() ) {
            if( false == dstdir.exists() ) {
                dstdir.mkdirs();
            }
            File[] files = srcdir.listFiles();
            if( files == null ) {
                return;
            }
            for ( int i = 0; i < files.length; i++ ) {
                moveOverwriteFolderOrFile(files[i],
                                new File(dstdir.getAbsolutePath() + '/' + files[i].getName()));
            }
            // remove empty directory
            srcdir.delete();
        } else if( srcdir.isFile() ) {
            try {
                // Only when renameTo returns false is the file copied and the source deleted; an
                // exception from the copy is caught here, so the source then stays where it was
                // and nothing is thrown.
                if ( false == srcdir.renameTo(dstdir) ) {
                    FileUtil.copy(srcdir, dstdir);
                    // file remove
                    srcdir.delete();
                }
            } catch (Exception ex) {
            }
        }
    }


    /**
     * Moves the contents of srcdir into dstdir and then deletes srcdir, which only succeeds once
     * it is empty. A null srcdir, or one that can't be listed, returns at once; dstdir is not
     * created here, so the first level needs it to exist.
     */
    static public void moveDir(File srcdir, File dstdir) {
        if( srcdir == null ) {
            return;
        }

        File[] files = srcdir.listFiles();
        if( files == null ) {
            return;
        }

        String path = dstdir.getAbsolutePath();
        for( int i = 0; i < files.length; i++ ) {
            File dst = new File(path + '/' + files[i].getName());
            if( files[i].isDirectory() ) {
                // Subdirectories merge into an existing destination directory or a newly made one;
                // if mkdir fails, that subtree stays in the source and keeps srcdir from being
                // deleted.
                if ( true == dst.isDirectory() || true == dst.mkdir() ) {
                    moveDir(files[i], dst);
                }
            } else {
                dst.delete();
                files[i].renameTo(dst);
            }
        }
        // remove empty directory
        srcdir.delete();
    }

    /**
     * Copies only when src is an existing regular file; otherwise returns without creating or
     * changing dst.
     */
    static public void copyIfFileExists(String src, String dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            File fsrc = new File(src);
            if( false == fsrc.isFile() ) {
                return;
            }

            byte[] buf = new byte[BYTE_COUNT];
            in  = new FileInputStream(src);
            out = new FileOutputStream(dst);

            int len;
            while((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            IOUtil.flushAndClose(out);
            IOUtil.close(in);
        }
    }

    /**
     * Byte copy by path: src is opened first, so a missing source throws FileNotFoundException
     * before dst is created or truncated.
     */
    static public void copy(String src, String dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buf = new byte[BYTE_COUNT];
            in  = new FileInputStream(src);
            out = new FileOutputStream(dst);
            int len;
            while((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            IOUtil.flushAndClose(out);
            IOUtil.close(in);
        }
    }

    static public void copy(File src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in  = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[BYTE_COUNT];
            int len;
            while((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            IOUtil.flushAndClose(out);
            IOUtil.close(in);
        }
    }

    static public void copyWithLastModified(File src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in  = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[BYTE_COUNT];
            int len;
            while((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            IOUtil.flushAndClose(out);
            IOUtil.close(in);
            // Runs in finally after the output is closed, so the closing flush can't move the time
            // again; it also runs when the copy fails partway.
            dst.setLastModified(src.lastModified());
        }
    }

    /**
     * Copies at most len bytes from the start of strFrom through IOUtil.inToOut: with a 5000-byte
     * source and len 3000, dst gets bytes 0 to 2999; a shorter source gives a shorter copy, and
     * len 0 or less gives an empty dst.
     */
    static public void copy(String strFrom, String strTo, int len) throws IOException {
        FileInputStream fis  = null;
        FileOutputStream fos = null;
        try {
            fis  = new FileInputStream(strFrom);
            fos = new FileOutputStream(strTo);
            IOUtil.inToOut(fis, fos, len);
         } finally {
            IOUtil.close(fis);
            IOUtil.flushAndClose(fos);
        }

    }

    /**
     * File overload of the length-limited copy; mainFileCopy uses it to drop a file's last 1200
     * bytes.
     */
    static public void copy(File src, File dst, int len) throws IOException {
        FileInputStream fis  = null;
        FileOutputStream fos = null;
        try {
            fis  = new FileInputStream(src);
            fos = new FileOutputStream(dst);
            IOUtil.inToOut(fis, fos, len);
        } finally {
            IOUtil.close(fis);
            IOUtil.flushAndClose(fos);
        }

    }

    /**
     * Deletes depth first, because File.delete fails on a non-empty directory; failures are not
     * reported, and a child that stays also keeps its parent.
     */
    static public void deleteDirOrFile(File f) {
        if( f.isDirectory() ) {
            File[] files = f.listFiles();
            for ( int i = 0; i < files.length; i++ ) {
                deleteDirOrFile(files[i]);
            }
            f.delete();
        } else {
            f.delete();
        }
    }

    static public void deleteDirOrFile(String strFileOrDir) {
        File f = new File(strFileOrDir);
        if( true == f.isDirectory() ) {
            File[] files = f.listFiles();
            for ( int i = 0; i < files.length; i++ ) {
                deleteDirOrFile(files[i]);
            }
            f.delete();
        } else {
            f.delete();
        }
    }

    /**
     * Leaves f as an empty directory: an existing directory is cleared but kept, a regular file at
     * f is deleted and replaced by a directory, and a missing f is created with its parents.
     */
    static public void makeEmptyDir(File f) {
        if( true == f.isDirectory() ) {
            File[] files = f.listFiles();
            for ( int i = 0; i < files.length; i++ ) {
                deleteDirOrFile(files[i]);
            }
        } else {
            if( f.isFile() ) {
                f.delete();
            }
            f.mkdirs();
        }
    }

    /**
     * Deletes f only when it is a directory with no entries; anything else goes to makeEmptyDir,
     * so a file at f becomes an empty directory and a missing f is created.
     */
    static public void deleteDirIfEmpty(File f) {
        if( f.isDirectory() ) {
            File[] files = f.listFiles();
            if ( files.length == 0 ) {
                f.delete();
            }
        } else {
            makeEmptyDir(f);
        }
    }

    /**
     * Looks up the part that StringUtil.getRightLastOf returns for ".", lowercased, so "JPG" and
     * "jpg" both give image/jpeg; any suffix other than gif, jpeg, jpg, txt, xml, htm, html or pdf
     * gives application/octet-stream.
     */
    static public String getMimetype(String strSuffix) {
        String str = StringUtil.getRightLastOf(strSuffix,".").toLowerCase();
        if( "gif".equals(str) ) {
            return "image/gif";
        }
        if( "jpeg".equals(str) || "jpg".equals(str) ) {
            return "image/jpeg";
        }
        if( "txt".equals(str) ) {
            return "text/plain";
        }
        if( "xml".equals(str) ) {
            return "text/xml";
        }
        if( "htm".equals(str) || "html".equals(str) ) {
            return "text/html";
        }
        if( "pdf".equals(str) ) {
            return "application/pdf";
        }
        return "application/octet-stream";
    }

    /**
     * Counts non-empty lines with DataInputStream.readLine, which takes each byte as one
     * character; returns 0 when file is not a regular file, and on a read error returns the count
     * reached so far.
     */
    public static int getLineCount(File file) {
        if( file.isFile() == false ) {
            return 0;
        }
        FileInputStream input = null;
        int count = 0;
        try {
            input = new FileInputStream(file);
            DataInputStream dIn = new DataInputStream(input);
            String line = null;
            while( (line = dIn.readLine()) != null ) {
                if( line.length() > 0 ) count++;
            }
        } catch(Exception e) {
        } finally {
            IOUtil.close(input);
        }
        return count;
    }


    /**
     * Concatenates srcFiles into destFile in array order, skipping entries that are not regular
     * files; each source is closed in the inner finally before the next one opens, and destFile is
     * flushed and closed even when a copy throws.
     */
    public static void joinFile(File destFile, File[] srcFiles) throws IOException {
        FileInputStream src = null;
        FileOutputStream dst = null;

        try {
            dst = new FileOutputStream(destFile);
            for( int index = 0; index < srcFiles.length; index ++ ) {
                try {
                    if ( srcFiles[index].isFile() ) {
                        src = new FileInputStream(srcFiles[index]);
                        IOUtil.inToOut(src, dst);
                    }
                } finally {
                    IOUtil.close(src);
                }
            }
        } catch(IOException ie) {
            throw ie;
        } finally {
            IOUtil.flushAndClose(dst);
        }
    }


    /**
     * Accepts a name when StringUtilEx.matchWildcardString matches it against strWildCard; the
     * directory argument is ignored.
     */
    public static class WildcardFileFilter implements FilenameFilter {
        public final String strWildCard;
        public WildcardFileFilter(String strWildCard) {
            this.strWildCard = strWildCard;
        }

        public boolean accept(File dir, String name) {
            return StringUtilEx.matchWildcardString(name,strWildCard);
        }
    }


    public static void main2(String[] args) {
        try {
            File file = new File("D:/user/sample/backup/030920/vpm/WEB-INF/work/logs/call.log");
            System.out.println(FileUtil.getLineCount(file));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Shrinks test.ul by 1200 bytes per pass with setLength, printing each pass in milliseconds:
     * 3000 bytes become 1800, then 600, then the loop stops because 600 - 1200 is not positive.
     */
    public static void main3(String[] args) throws Exception {

        long start = System.currentTimeMillis();

        while ( true ) {
            RandomAccessFile fc = null;
            File f = new File("test.ul");
            long ds = f.length()-1200;
            if ( ds <= 0 ) {
                break;
            }
            long t1 = System.currentTimeMillis();
            try {
                fc = new RandomAccessFile(f, "rw");
                fc.setLength(f.length()-1200);
            } finally {
                IOUtil.close(fc);
            }
            long t2 = System.currentTimeMillis();
            System.out.println(" " + (t2-t1));
        }
        long stop = System.currentTimeMillis();
        System.out.println("fin. " + (stop-start));
    }

    /**
     * Same shrinking, but each pass copies all but the last 1200 bytes to test.ul_ and renames
     * that copy over the original.
     */
    public static void mainFileCopy(String[] args) throws Exception {

        long start = System.currentTimeMillis();
        String strName = "test.ul";
        while ( true ) {
            File src = new File(strName);
            File dst = new File(strName + "_");
            dst.delete();
            long ds = src.length() - 1200;
            if ( ds <= 0 ) {
                break;
            }
            long t1 = System.currentTimeMillis();
            FileUtil.copy(src, dst, (int)src.length() - 1200);
            long t2 = System.currentTimeMillis();
            src.delete();
            dst.renameTo(src);
        }
        long stop = System.currentTimeMillis();
        System.out.println("fin. " + (stop-start));
    }

    /**
     * Writes each byte of fSrc XORed with 0xff, inverting every bit, so 0x0F becomes 0xF0; running
     * it twice restores the original bytes.
     */
    public static void reverse(File fSrc, File fDst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in  = new FileInputStream(fSrc);
            out = new FileOutputStream(fDst);
            byte[] buf = new byte[BYTE_COUNT];
            int len;
            while((len = in.read(buf)) != -1) {
                for ( int i = 0; i < len; i++ ) {
                    buf[i] = (byte)(buf[i] ^ 0xff);
                }
                out.write(buf, 0, len);
            }
        } finally {
            IOUtil.flushAndClose(out);
            IOUtil.close(in);
        }
    }

    /**
     * Returns bare matching names, not paths; File.list gives null when strPath is not a listable
     * directory.
     */
    public static String[] getFilenameList(File strPath, String str) {
        WildcardFileFilter wfc = new WildcardFileFilter(str);
        return strPath.list(wfc);
    }

    public static void main(String[] args) throws Exception {
        String strSrc = "C:/jakarta-tomcat-4.1.18/webapps/sipadmin_2_1_custom/WEB-INF/work/pbx/etc";
        String strDst = "E:/user/work/11/custom/work/test";
        String[] ignores = new String[] {"CVS","cvs"};
        FileUtil.copyFolderOrFile(new File(strSrc) ,new File(strDst) ,ignores);
        System.out.println("fin.");
    }

}
