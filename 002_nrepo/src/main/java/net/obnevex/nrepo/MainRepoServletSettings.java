package net.obnevex.nrepo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.obnevex.tson.TsonElement;
import net.obnevex.tson.TsonObject;

public class MainRepoServletSettings {

    public int debug = 0;
    public boolean listing;
    public int input = 2048;
    public int directoryRedirectStatusCode = 302;
    public boolean readOnly = true;
    public int output = 2048;
    public String localXsltFile = null;
    public String contextXsltFile = null;
    public String globalXsltFile = null;
    public String readmeFile = null;
    public CompressionFormat[] compressionFormats;
    public String fileEncoding = null;
    public int sendfileSize = 48 * 1024;
    public boolean showServerInfo = true;
    public boolean sortListings = false;
    public boolean sortDirectoriesFirst = true;
    public BomConfig useBomIfPresent = null;
    public boolean allowPartialPut = true;
    public boolean useStrongETags=false;
    public String css;
    public Map<String, String> folders;

    /**
     * The element must convert to an object. Missing keys, or values of the wrong type, keep the
     * field's current value. The exceptions are compressionFormats and useBomIfPresent, which are
     * reassigned on every call. output and folders are never set here.
     */
    public void load(TsonElement element) {
        TsonObject root = element.toObject();
        TsonElement elt = null;
        elt = root.get("listing");
        if (elt != null && elt.isBoolean()) {
            listing = elt.toBoolean().value();
        }
        elt = root.get("readOnly");
        if (elt != null && elt.isBoolean()) {
            readOnly = elt.toBoolean().value();
        }
        // This is read after "readOnly", so the lowercase key wins when both are present.
        elt = root.get("readonly");
        if (elt != null && elt.isBoolean()) {
            readOnly = elt.toBoolean().value();
        }
        elt = root.get("debug");
        if (elt != null && elt.isNumber()) {
            debug = elt.toInt().value();
        }
        elt = root.get("input");
        if (elt != null && elt.isNumber()) {
            input = elt.toInt().value();
        }
        elt = root.get("directoryRedirectStatusCode");
        if (elt != null && elt.isNumber()) {
            directoryRedirectStatusCode = elt.toInt().value();
        }
        String precompressed = null;
        String gzip = null;

        elt = root.get("precompressed");
        if (elt != null && elt.isString()) {
            precompressed = elt.toStr().value();
        }
        elt = root.get("gzip");
        if (elt != null && elt.isString()) {
            gzip = elt.toStr().value();
        }
        // With neither key present this sets an empty array, replacing any earlier value.
        compressionFormats = parseCompressionFormats(precompressed, gzip);

        elt = root.get("sendfileSize");
        if (elt != null && elt.isNumber()) {
            sendfileSize = elt.toInt().value();
        }
        elt = root.get("fileEncoding");
        if (elt != null && elt.isString()) {
            fileEncoding = elt.toStr().value();
        }

        // A string is matched case-insensitively against each BomConfig configurationValue. A
        // missing or non-string value resets the field to TRUE.
        elt = root.get("useBomIfPresent");
        if (elt != null && elt.isString()) {
            for (BomConfig value : BomConfig.values()) {
                if (value.configurationValue.equalsIgnoreCase(elt.toStr().value())) {
                    useBomIfPresent = value;
                    break;
                }
            }
            // This only throws while the field is still null, meaning no match was found and no
            // earlier value exists.
            if (useBomIfPresent == null) {
                throw new IllegalArgumentException("defaultServlet.unknownBomConfig " + elt.toStr().value());
            }
        } else {
            useBomIfPresent = BomConfig.TRUE;
        }

        elt = root.get("globalXsltFile");
        if (elt != null && elt.isString()) {
            globalXsltFile = elt.toStr().value();
        }

        elt = root.get("contextXsltFile");
        if (elt != null && elt.isString()) {
            contextXsltFile = elt.toStr().value();
        }

        elt = root.get("localXsltFile");
        if (elt != null && elt.isString()) {
            localXsltFile = elt.toStr().value();
        }

        elt = root.get("readmeFile");
        if (elt != null && elt.isString()) {
            readmeFile = elt.toStr().value();
        }

        elt = root.get("sortListings");
        if (elt != null && elt.isBoolean()) {
            sortListings = elt.toBoolean().value();
        }

        elt = root.get("sortDirectoriesFirst");
        if (elt != null && elt.isBoolean()) {
            sortDirectoriesFirst = elt.toBoolean().value();
        }

        // showServerInfo
        elt = root.get("showServerInfo");
        if (elt != null && elt.isBoolean()) {
            showServerInfo = elt.toBoolean().value();
        }

        elt = root.get("allowPartialPut");
        if (elt != null && elt.isBoolean()) {
            allowPartialPut = elt.toBoolean().value();
        }

        elt = root.get("useStrongETags");
        if (elt != null && elt.isBoolean()) {
            useStrongETags = elt.toBoolean().value();
        }

        elt = root.get("css");
        if (elt != null && elt.isString()) {
            css = elt.toStr().value();
        }

    }

    /**
     * A value containing '=' after its first character is a comma-separated list of
     * encoding=extension pairs. For example, "br=.br,gzip=.gz" gives (.br, br) then (.gz, gzip),
     * in the order written. Parts are not trimmed. A pair without '=' makes setting[1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private CompressionFormat[] parseCompressionFormats(String precompressed, String gzip) {
        List<CompressionFormat> ret = new ArrayList<>();
        if (precompressed != null && precompressed.indexOf('=') > 0) {
            // Explicit list of encoding=extension pairs
            for (String precompressionFormat : precompressed.split(",")) {
                String[] setting = precompressionFormat.split("=");
                String encoding = setting[0];
                String extension = setting[1];
                ret.add(new CompressionFormat(extension, encoding));
            }
        } else if (precompressed != null) {
            // Boolean flag enabling the default formats
            if (Boolean.parseBoolean(precompressed)) {
                ret.add(new CompressionFormat(".br", "br"));
                ret.add(new CompressionFormat(".gz", "gzip"));
            }
        } else {
            // No precompression config. Use gzip setting
            if (Boolean.parseBoolean(gzip)) {
                ret.add(new CompressionFormat(".gz", "gzip"));
            }
        }
        // The result is never null; with no formats it is an empty array.
        return ret.toArray(new CompressionFormat[0]);
    }
}
