package net.obnevex.nrepo;

/**
 * What a byte order mark at the start of a text file does: whether it decides the charset, and
 * whether it is stripped from what is sent.
 */
public enum BomConfig {
    /**
     * Lets the mark choose the charset and drops its bytes from the response.
     */
    TRUE("true", true, true),
    FALSE("false", false, false),
    /**
     * Lets the mark choose the charset but still sends its bytes.
     */
    PASS_THROUGH("pass-through", true, false);

    final String configurationValue;
    final boolean useBomEncoding;
    final boolean stripBom;

    BomConfig(String configurationValue, boolean useBomEncoding, boolean stripBom) {
        this.configurationValue = configurationValue;
        this.useBomEncoding = useBomEncoding;
        this.stripBom = stripBom;
    }
}
