package net.obnevex.nrepo;

import java.io.InputStream;

/**
 * Weak and strong entity tags are separate methods, so each implementation supplies both forms.
 */
public interface WebResource {
        boolean exists();

        boolean isDirectory();

        boolean isFile();

        long getContentLength();

        String getLastModifiedHttp();

        long getLastModified();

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

        WebResource resolve(String path);

        String getCanonicalPath();
    }
