/*
 * Backs a web resource with a java.io.File and answers existence, type, size, date and content
 * from the file system on each call, caching nothing. Children come from resolve, which list also
 * uses: each gets a web path joined under this one, the same folder settings, and root set to
 * false.
 */
package net.obnevex.nrepo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import net.obnevex.nuts.util.NStringUtils;

/**
 * A file or folder under a mapped folder.
 */
public class FileWebResource extends AbstractWebResource {

    private final File file;

    public FileWebResource(boolean root, String webAppPath, FolderConfig folderConfig, File file) {
        super(root, webAppPath, folderConfig);
        this.file = file;
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public boolean isFile() {
        return file.isFile();
    }

    @Override
    public long getContentLength() {
        // File.length and File.lastModified both give 0 for a missing file, so such a file reports
        // size 0 and an epoch date.
        return file.length();
    }

    @Override
    public long getLastModified() {
        return file.lastModified();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    /**
     * Null when the file can't be opened.
     */
    @Override
    public InputStream getInputStream() {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public boolean canRead() {
        return file.canRead();
    }

    @Override
    public WebResource[] list() {
        // File.list returns null when this is not a directory or cannot be read; that case becomes
        // an empty array instead.
        String[] names = file.list();
        return names == null ? new WebResource[0] : Arrays.stream(names).map(this::resolve).toArray(WebResource[]::new);
    }

    @Override
    public WebResource resolve(String child) {
        return new FileWebResource(false, NStringUtils.pjoin("/", getWebappPath(), child), folderConfig(), new File(file, child));
    }

    @Override
    public String getCanonicalPath() {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }
}
