package net.obnevex.nrepo;

/**
 * A precompressed copy of a file: the sibling named with extension appended, sent with encoding
 * as Content-Encoding.
 */
public class CompressionFormat {
    /**
     * Includes its dot: ".gz" after "a.js" names the sibling "a.js.gz".
     */
    public final String extension;
    public final String encoding;

    public CompressionFormat(String extension, String encoding) {
        this.extension = extension;
        this.encoding = encoding;
    }
}
