package net.obnevex.nrepo;

import java.io.InputStream;

/**
 * A file or directory served under a web-app path. Files report no children, and resolve applies
 * to directories.
 */
public interface WebResource {

    boolean exists();

    boolean isDirectory();

    boolean isFile();

    long getContentLength();

    String getLastModifiedHttp();

    long getLastModified();

    FolderConfig folderConfig();

    String getName();


    String getMimeType();

    void setMimeType(String mimeType);

    /**
     * Obtain an InputStream based on the contents of this resource.
     *
     * @return The InputStream for this resource
     */
    InputStream getInputStream();


    String getWebappPath();

    boolean canRead();

    String getETag();

    String getStrongETag();

    WebResource[] list();

    WebResource resolve(String child);

    String getCanonicalPath();

    boolean isRoot();
}
