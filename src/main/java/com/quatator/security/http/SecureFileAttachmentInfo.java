package com.quatator.security.http;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Defines information about a file attachment taken from an HTTP request. The information includes the file path
 * that describes where the file attachment may be found in local storage (not in the request).
 * <p>
 * The instances are kept in a list stored as an attribute on the HTTP request. No input stream is held by this
 * class; a new one is opened every time getInputStream is called.
 */
public final class SecureFileAttachmentInfo {

    /**
     * The attribute key is the class name, so every caller that shares a request sees the same
     * attachment list.
     */
    private static final String KEY = SecureFileAttachmentInfo.class.getName();
    // Buffer size used for reading an attachment.
    private static final int DEFAULT_BUFFER_SIZE = 10*1024;

    /**
     * Shared read-only list returned by getAll when the request holds no attachments, so callers
     * never receive null.
     */
    private static final List<SecureFileAttachmentInfo> EMPTY_LIST =
            Collections.unmodifiableList(new ArrayList<SecureFileAttachmentInfo>());

    private final File fileAttachmentPath;

    private final String fileName;

    private final String fieldName;

    private final long size;

    private final String contentType;

    /**
     * Constructor.
     *
     * @param fieldName          name of the form field
     * @param fileAttachmentPath path to the file attachment
     * @param fileName           name of the file
     * @param size               file size
     * @param contentType        content type
     */
    public SecureFileAttachmentInfo(String fieldName, String fileAttachmentPath, String fileName, long size
            , String contentType) {
        this.fieldName = fieldName;
        // Only the path is kept; the file is not opened or checked here, so a missing file shows
        // up later as an IOException from getInputStream or a false from delete.
        this.fileAttachmentPath = new File(fileAttachmentPath);
        this.fileName = fileName;
        this.size = size;
        this.contentType = contentType;
    }

    /**
     * Adds a SecureFileAttachmentInfo object to the list held on the request, creating the list if needed.
     *
     * @param secureFileAttachmentInfo the attachment information to add.
     * @param request HTTP request.
     */
    @SuppressWarnings("unchecked")
    public static void add(SecureFileAttachmentInfo secureFileAttachmentInfo, HttpServletRequest request) {
        // The list is created lazily on the first add and then mutated in place, so later adds on
        // the same request append to the stored list without setting the attribute again.
        List<SecureFileAttachmentInfo> infoList = (List<SecureFileAttachmentInfo>)request.getAttribute(KEY);
        if (infoList == null) {
            infoList = new ArrayList<SecureFileAttachmentInfo>();
            request.setAttribute(KEY, infoList);
        }
        infoList.add(secureFileAttachmentInfo);
    }

    /**
     * Returns information about the SecureFileAttachmentInfo instance found in the request.
     *
     * @param request HTTP request.
     * @param index   Index of the attachment.  An IndexOutOfBoundsException is thrown if the index is not
     *                smaller than the number of attachments found.
     * @return Returns the SecureFileAttachmentInfo on the offset or null if no secure file attachment information was
     *         found.
     */
    @SuppressWarnings("unchecked")
    public static SecureFileAttachmentInfo get(HttpServletRequest request, int index) {
        // A request with no attachment list returns null, while a list that exists but is too
        // short throws; for example, index 2 with size 2 throws. A negative index passes the size
        // check and reaches List.get.
        List<SecureFileAttachmentInfo> infoList = (List<SecureFileAttachmentInfo>)request.getAttribute(KEY);
        if (infoList != null) {
            if (infoList.size() > index) {
                return infoList.get(index);
            }
            throw new IndexOutOfBoundsException(String.format(
                    "Index out of bounds on secure file attachment info access. Current size = %d, requested index = %d",
                    infoList.size(), index));

        }
        return null;
    }

    /**
     * Returns the number of file attachments found in the HTTP request.
     * @param request HTTP request.
     * @return Returns the number of file attachments found in the request.
     */
    public static int size(HttpServletRequest request) {
        // No list on the request counts as zero attachments rather than an error.
        List<SecureFileAttachmentInfo> infoList = (List<SecureFileAttachmentInfo>)request.getAttribute(KEY);
        if (infoList != null) {
            return infoList.size();
        }
        return 0;
    }
    /**
     * Returns the path where the file attachment is located.
     *
     * @return the file attachment path
     */
    public String getFileAttachmentPath() {
        // Returns the absolute form, so a relative path given to the constructor is resolved
        // against the working directory at call time.
        return fileAttachmentPath.getAbsolutePath();
    }

    /**
     * Returns the file name.
     *
     * @return the file name
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Returns the file size.
     *
     * @return the file size
     */
    public long getSize() {
        return size;
    }

    /**
     * Returns the content type.
     *
     * @return the content type
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Returns an input stream on the attachment.
     * <p>
     * The stream is neither closed nor deleted in this class and the caller is expected to handle cleanup.
     *
     * @throws java.io.IOException when the file cannot be opened.
     */
    public InputStream getInputStream() throws IOException {
        // Each call opens a new file handle, so every returned stream must be closed by the
        // caller.
        return new BufferedInputStream(new FileInputStream(this.fileAttachmentPath), DEFAULT_BUFFER_SIZE);
    }

    /**
     * Deletes the related attachment on the file system.
     *
     * @return true if the file was successfully deleted, false otherwise
     */
    public boolean delete() {
        // Deletes only the file; this instance stays in the request list with its recorded size,
        // so totalFileSize still counts it.
        return this.fileAttachmentPath.delete();
    }

    public String getFieldName() {
        return this.fieldName;
    }

    @Override
    public String toString() {
        return "SecureFileAttachmentInfo [fileAttachmentPath=" + this.fileAttachmentPath + ", fileName=" + this.fileName + ", fieldName=" + this.fieldName + ", size=" + this.size + ", contentType=" + this.contentType + "]";
    }

    /**
     * Returns all currently held secure file attachment information.
     *
     * @param request HTTP request from which the information is extracted.
     * @return Returns a list of secure file attachment information.
     */
    public static List<SecureFileAttachmentInfo> getAll(HttpServletRequest request) {
        @SuppressWarnings("unchecked")
        List<SecureFileAttachmentInfo> secureFileAttachmentInfoList =
                (List<SecureFileAttachmentInfo>) request.getAttribute(KEY);
        // The wrapper is a live read-only view, so attachments added after this call are visible
        // through it, but the caller cannot modify the list.
        return secureFileAttachmentInfoList != null
                ? Collections.unmodifiableList(secureFileAttachmentInfoList)
                : EMPTY_LIST;
    }

    /**
     * Returns the total file size of all attachments recorded on the request.
     *
     * @return Returns the total file size of all attachments recorded on the request.
     */
    public static long totalFileSize(HttpServletRequest request) {
        // Sums the sizes given to the constructor, not sizes read from disk; with no attachments
        // the total is 0.
        List<SecureFileAttachmentInfo> secureFileAttachmentInfoList = getAll(request);
        long totalSize = 0;
        for (SecureFileAttachmentInfo secureFileAttachmentInfo :
                secureFileAttachmentInfoList) {
            totalSize += secureFileAttachmentInfo.getSize();
        }
        return totalSize;
    }
}
