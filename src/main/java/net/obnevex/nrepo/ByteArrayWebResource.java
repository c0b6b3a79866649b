/*
 * Exposes a fixed in-memory byte array as a readable, existing file resource with no children, so
 * code that lists, streams or stats resources can treat it like any other file.
 */
package net.obnevex.nrepo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import net.obnevex.nrepo.util.IoUtils;

public class ByteArrayWebResource extends AbstractWebResource {

    /**
     * Held by reference as passed in; the content length and every stream read from this same
     * array.
     */
    private byte[] bytes;
    private String path;
    private long lastModified;

    public ByteArrayWebResource(boolean root,String webAppPath, FolderConfig config, byte[] bytes, String path, long lastModified) {
        super(root,webAppPath,config);
        this.bytes = bytes;
        this.path = path;
        this.lastModified = lastModified;
    }

    @Override
    public boolean canRead() {
        return true;
    }

    @Override
    public boolean isFile() {
        return true;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public WebResource[] list() {
        return new WebResource[0];
    }

    @Override
    public long getContentLength() {
        return bytes.length;
    }

    @Override
    public InputStream getInputStream() {
        // Each call opens a new stream starting at position zero, so repeated reads all see the
        // full content.
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public WebResource resolve(String child) {
        // A file has no children, so child lookup yields null rather than a resource.
        return null;
    }

    @Override
    public String getName() {
        // The name comes from the webapp path given to the superclass, while path only feeds
        // getCanonicalPath.
        return IoUtils.getFileName(getWebappPath());
    }

    @Override
    public String getCanonicalPath() {
        return path;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

}
