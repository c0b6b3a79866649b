/*
 * Holds the state every web resource shares and derives HTTP metadata from the subclass's content
 * accessors. The Last-Modified date and both entity tags are recomputed on each call from
 * getLastModified, getContentLength and getInputStream, so subclasses only supply those.
 */
package net.obnevex.nrepo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import net.obnevex.nrepo.util.IoUtils;

/**
 * What every resource shares: its web-app path, folder settings, mime type, HTTP date and entity
 * tags.
 */
public abstract class AbstractWebResource implements WebResource {

    /**
     * RFC 1123 dates, as HTTP headers carry them.
     */
    public static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private final boolean root;
    private final String webAppPath;
    private final FolderConfig folderConfig;
    /**
     * Null until setMimeType is called; MainRepoServlet then falls back to the servlet context's
     * lookup by file name.
     */
    private String mimeType;

    public AbstractWebResource(boolean root, String webAppPath, FolderConfig folderConfig) {
        this.root = root;
        this.webAppPath = webAppPath;
        this.folderConfig = folderConfig;
    }

    @Override
    public boolean isRoot() {
        return root;
    }

    @Override
    public String getWebappPath() {
        return webAppPath;
    }

    @Override
    public FolderConfig folderConfig() {
        return folderConfig;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String getLastModifiedHttp() {
        return HTTP_DATE.format(Instant.ofEpochMilli(getLastModified()));
    }

    @Override
    public String getETag() {
        // Weak tag from size and modification time, e.g. 1024 bytes modified at 1700000000000 ms
        // gives W/"1024-1700000000000"; it changes when either changes, without reading the
        // content.
        return "W/\"" + getContentLength() + "-" + getLastModified() + "\"";
    }

    @Override
    public String getStrongETag() {
        // Reads the whole content on every call to hash it, closing the stream afterwards; an I/O
        // failure surfaces as UncheckedIOException.
        try (InputStream is = getInputStream()) {
            return "\"" + IoUtils.computeSHA1(is) + "\"";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
