package com.galvetix.web;

import java.io.File;

/**
 * An uploaded file of a multipart form: kept in memory (byte[]) or in a temporary file.
 */
public class FileData {
    private String fileName;
    private String contentType;
    private byte[] data;
    private File file;

    public FileData(String fileName, String contentType, byte[] data) {
        this.fileName = fileName;
        this.contentType = contentType;
        this.data = data;
    }

    public FileData(String fileName, String contentType, File file) {
        this.fileName = fileName;
        this.contentType = contentType;
        this.file = file;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

    /** the contents held in memory, null when they were written to a file */
    public byte[] getData() {
        return data;
    }

    /** the temporary file holding the contents, null when they are held in memory */
    public File getFile() {
        return file;
    }
}
