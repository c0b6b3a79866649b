/*
 * Holds every servlet setting with its default and fills them from a TSON tree through load. load
 * reads appName and appDescription, then recursively loads each file named in an include uplet,
 * then reads the remaining keys and folder mappings. So an included file's non-blank appName
 * overrides the including file's, while for later keys the including file's own values win.
 * MainRepoServlet calls load once from init and reads these public fields on every request.
 */
package net.obnevex.nrepo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.obnevex.nrepo.renderers.SortManager;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElementReader;
import net.obnevex.nuts.elem.NObjectElement;
import net.obnevex.nuts.elem.NPairElement;
import net.obnevex.nuts.elem.NUpletElement;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.log.NLog;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NStringUtils;

public class MainRepoServletSettings {

    /**
     * Taken from the servlet context in init before any settings file is read; buildPath puts it
     * before logged web paths.
     */
    public String contextPath;
    public String appName;
    public String appDescription;
    public String bootConfig;
    public boolean legacy;

    /**
     * The debugging detail level for this servlet.
     */
    public int debug = 0;

    /**
     * The input buffer size (in bytes) to use when reading content from the
     * client.
     */
    public int input = 2048;

    /**
     * HTTP status code used when redirecting the client request for resources
     * that represent directories but without a trailing slash. 301 and 302 are
     * the usual status codes.
     */
    public int directoryRedirectStatusCode = 302;

    /**
     * Should the served resources be treated as read-only?
     */
    public boolean readOnly = true;

    /**
     * Should directory listings be produced?
     */
    public boolean list = false;

    /**
     * The output buffer size (in bytes) to use when writing content to the
     * client.
     */
    public int output = 2048;

    /**
     * Configuration file - can be specified to use an accompanying XSLT file
     * for listing output.
     */
    public String localXsltFile = null;

    public String contextXsltFile = null;

    public String globalXsltFile = null;

    public String readmeFile = null;

    /**
     * Request pre-compressed copies of files.
     */
    public CompressionFormat[] compressionFormats;

    /**
     * Specific file encoding, rather than the system default, to use when
     * generating directory listings.
     */
    public String fileEncoding = null;

    /**
     * Minimum size file to be sent using sendfile.
     */
    public int sendfileSize = 48 * 1024;

    /**
     * Whether server information should be shown.
     */
    public boolean showServerInfo = true;

    /**
     * Read once by init to decide whether a SortManager is built; sortDirectoriesFirst is passed
     * to it.
     */
    public boolean sortListings = false;
    public boolean sortDirectoriesFirst = true;

    /**
     * Should UTF-8 BOM be written if present on the default file encoding used
     * to read files.
     */
    public BomConfig useBomIfPresent = null;

    /**
     * Should we accept portions of a file (ie partial PUT) for storage by this
     * servlet? The default is true.
     */
    public boolean allowPartialPut = true;
    /**
     * When true, served entity tags are content hashes computed on each request instead of
     * size-and-date tags.
     */
    public boolean useStrongETags = false;
    public String css;
    public String template;
    /**
     * Set by MainRepoServlet.init, not by load.
     */
    public SortManager sortManager;
    /**
     * Maps each web path, as written in the file, to its mapping. A later entry with the same key
     * replaces the earlier one and keeps its first position in the LinkedHashMap.
     */
    public Map<String, FolderMapping> folders;

    public void load(NElement element, String source, int depth) {
        // The depth cap ends include chains, including ones that loop back on themselves, beyond
        // 32 nested levels.
        if (depth > 32) {
            return;
        }
        NLog.of(MainRepoServlet.class).log(NMsg.ofC("loading nrepo setting from %s", source).asInfo());
        NObjectElement root = element.asObject().get();

        NElement e0;

        if (((e0 = root.get("appName").orNull()) != null) && (e0.isAnyString())) {
            // A blank value keeps the current name.
            appName = NStringUtils.firstNonBlankStripped(e0.asStringValue().get(), appName);
        }
        if (((e0 = root.get("appDescription").orNull()) != null) && (e0.isAnyString())) {
            appDescription = NStringUtils.firstNonBlankStripped(e0.asStringValue().get(), appDescription);
        }
        // Every include uplet among the children is processed, and each of its string parameters
        // names one file.
        for (NElement entry : root.children()) {
            if (entry.isNamedUplet("include")) {
                List<NElement> p = entry.asUplet().get().params();
                for (NElement path : p) {
                    if (path.isAnyString()) {
                        String sp = path.asStringValue().orNull();
                        if (!NBlankable.isBlank(sp)) {
                            // Each include path is expanded through ParamMapper. A path that is
                            // blank after expansion, or that is not an existing regular file, is
                            // skipped.
                            sp = NMsg.ofV(sp, new ParamMapper()).toString();
                            if (!NBlankable.isBlank(sp)) {
                                NPath spp = NPath.of(sp);
                                if (spp.isRegularFile()) {
                                    try {
                                        NElement ts = NElementReader.ofTson().read(spp);
                                        if (ts != null) {
                                            load(ts, spp.toString(), depth + 1);
                                        }
                                    } catch (Exception ex) {
                                        NLog.of(MainRepoServlet.class).log(NMsg.ofC("unable to load included nrepo setting %s : %s", spp, ex).asError());
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
        if (((e0 = root.get("list").orNull()) != null) && (e0.isBoolean())) {
            this.list = e0.asBooleanValue().get();
        }
        // "listing" is the earlier spelling of "list"; when both are present it wins, being applied last.
        if (((e0 = root.get("listing").orNull()) != null) && (e0.isBoolean())) {
            this.list = e0.asBooleanValue().get();
        }
        if (((e0 = root.get("readOnly").orNull()) != null) && (e0.isBoolean())) {
            this.readOnly = e0.asBooleanValue().get();
        }
        // Both spellings are read; the lowercase readonly, applied last, wins when both are
        // present.
        if (((e0 = root.get("readonly").orNull()) != null) && (e0.isBoolean())) {
            this.readOnly = e0.asBooleanValue().get();
        }
        if (((e0 = root.get("debug").orNull()) != null) && (e0.isNumber())) {
            // Above 0, the servlet logs each request's method and path.
            this.debug = e0.asIntValue().get();
        }
        if (((e0 = root.get("input").orNull()) != null) && (e0.isNumber())) {
            // Buffer size MainRepoServlet uses for reading request bodies and file content.
            this.input = e0.asIntValue().get();
        }
        if (((e0 = root.get("directoryRedirectStatusCode").orNull()) != null) && (e0.isNumber())) {
            this.directoryRedirectStatusCode = e0.asIntValue().get();
        }
        String precompressed = null;
        String gzip = null;
        if (((e0 = root.get("precompressed").orNull()) != null) && (e0.isString())) {
            precompressed = e0.asStringValue().get();
        }
        if (((e0 = root.get("gzip").orNull()) != null) && (e0.isString())) {
            gzip = e0.asStringValue().get();
        }
        // Recomputed on every load, so a file without precompressed or gzip empties any formats an
        // include set.
        this.compressionFormats = parseCompressionFormats(precompressed, gzip);
        if (((e0 = root.get("sendfileSize").orNull()) != null) && (e0.isNumber())) {
            this.sendfileSize = e0.asIntValue().get();
        }
        if (((e0 = root.get("fileEncoding").orNull()) != null) && (e0.isString())) {
            // Charset for text responses without a BOM and for listings from the HTML renderer.
            this.fileEncoding = e0.asStringValue().get();
        }
        if (((e0 = root.get("useBomIfPresent").orNull()) != null) && (e0.isString())) {
            // Cleared first so that a value matching no constant is detected below; the match
            // ignores case against the configuration strings.
            useBomIfPresent = null;
            for (BomConfig val : BomConfig.values()) {
                if (val.configurationValue.equalsIgnoreCase(e0.asStringValue().get())) {
                    useBomIfPresent = val;
                    break;
                }
            }

            if (useBomIfPresent == null) {
                // Propagates out of load; at the top level it makes init fail.
                throw new IllegalArgumentException("defaultServlet.unknownBomConfig " + e0.asStringValue().get());
            }
        } else {
            // Absence resets the setting to TRUE, so any loaded file without the key undoes an
            // include's choice.
            useBomIfPresent = BomConfig.TRUE;
        }
        if (((e0 = root.get("globalXsltFile").orNull()) != null) && (e0.isString())) {
            this.globalXsltFile = e0.asStringValue().get();
        }
        if (((e0 = root.get("contextXsltFile").orNull()) != null) && (e0.isString())) {
            this.contextXsltFile = e0.asStringValue().get();
        }
        if (((e0 = root.get("localXsltFile").orNull()) != null) && (e0.isString())) {
            this.localXsltFile = e0.asStringValue().get();
        }
        if (((e0 = root.get("readmeFile").orNull()) != null) && (e0.isString())) {
            this.readmeFile = e0.asStringValue().get();
        }
        if (((e0 = root.get("sortListings").orNull()) != null) && (e0.isBoolean())) {
            this.sortListings = e0.asBooleanValue().get();
        }
        if (((e0 = root.get("sortDirectoriesFirst").orNull()) != null) && (e0.isBoolean())) {
            this.sortDirectoriesFirst = e0.asBooleanValue().get();
        }
        if (((e0 = root.get("showServerInfo").orNull()) != null) && (e0.isBoolean())) {
            // Decides whether listings show the container's name and version.
            this.showServerInfo = e0.asBooleanValue().get();
        }

        if (((e0 = root.get("allowPartialPut").orNull()) != null) && (e0.isBoolean())) {
            // When false, any PUT carrying Content-Range is answered with 400.
            this.allowPartialPut = e0.asBooleanValue().get();
        }
        if (((e0 = root.get("useStrongETags").orNull()) != null) && (e0.isBoolean())) {
            this.useStrongETags = e0.asBooleanValue().get();
        }
        if (((e0 = root.get("css").orNull()) != null) && (e0.isString())) {
            this.css = e0.asStringValue().get();
        }
        if (((e0 = root.get("template").orNull()) != null) && (e0.isString())) {
            this.template = e0.asStringValue().get();
        }
        // Created once; the including file and all its includes add to the same map.
        if (folders == null) {
            folders = new LinkedHashMap<>();
        }
        NElement folders0 = root.get("folders").orNull();

        if (folders0 != null && folders0.isObject()) {
            NElement[] children = folders0.asObject().get().children().toArray(new NElement[0]);
            for (NElement child : children) {
                // Only pairs with a string key define a mapping. A string value is the path alone,
                // and an object value may also set css, list, readOnly and template.
                if (child.isPair()) {
                    NPairElement pair = child.asPair().get();
                    NElement key = pair.key();
                    NElement value = pair.value();
                    // Keys that aren't strings, and values that are neither string nor object, are
                    // skipped silently.
                    if (key.isString()) {
                        FolderMapping folderMapping = new FolderMapping();
                        folderMapping.webPath = key.asStringValue().get();
                        if (value.isAnyString()) {
                            folderMapping.path = value.asStringValue().get();
                            folders.put(folderMapping.webPath, folderMapping);
                            NLog.of(MainRepoServlet.class).log(NMsg.ofC("loading nrepo context %s = %s", buildPath(folderMapping.webPath), folderMapping.path).asInfo());
                        } else if (value.isAnyObject()) {
                            NObjectElement fm = value.asObject().get();
                            NElement _path = fm.get("path").orNull();
                            NElement _list = fm.get("list").orNull();
                            NElement _css = fm.get("css").orNull();
                            NElement _readOnly = fm.get("readOnly").orNull();
                            NElement _template = fm.get("template").orNull();
                            // Without a string path the mapping is still stored, but
                            // MainRepoServlet skips mappings whose path is null.
                            if (_path != null && _path.isString()) {
                                String sp = _path.asStringValue().get();
                                // Unlike the plain-string form, the object form expands
                                // placeholders through ParamMapper.
                                sp = NMsg.ofV(sp, new ParamMapper()).toString();
                                folderMapping.path = sp;
                            }
                            if (_css != null && _css.isString()) {
                                folderMapping.css = _css.asStringValue().get();
                            }
                            if (_list != null && _list.isBoolean()) {
                                // Each per-folder option is set only when present with the right
                                // type.
                                folderMapping.list = _list.asBooleanValue().get();
                            }
                            if (_readOnly != null && _readOnly.isBoolean()) {
                                folderMapping.readOnly = _readOnly.asBooleanValue().get();
                            }
                            if (_template != null && _template.isString()) {
                                folderMapping.template = _template.asStringValue().get();
                            }
                            folders.put(folderMapping.webPath, folderMapping);
                            NLog.of(MainRepoServlet.class).log(NMsg.ofC("loading nrepo context %s = %s", buildPath(folderMapping.webPath), folderMapping.path).asInfo());
                        }
                    }
                }
            }
        }
    }

    public String buildPath(String wpath) {
        // Joins the context path and web path with "/" and ensures a leading slash; in this class
        // it only feeds log messages.
        String s = NStringUtils.pjoin("/", contextPath, wpath);
        if (!s.startsWith("/")) {
            return "/" + s;
        }
        return s;
    }

    private CompressionFormat[] parseCompressionFormats(String precompressed,
                                                        String gzip) {
        List<CompressionFormat> ret = new ArrayList<>();
        // A value with "=" after its first character lists encoding=extension pairs:
        // "br=.br,gzip=.gz" gives .br for br, then .gz for gzip, in that order of preference.
        // Otherwise "true" enables br then gzip and any other value none; gzip is consulted only
        // when precompressed is absent.
        if (precompressed != null && precompressed.indexOf('=') > 0) {
            for (String pair : precompressed.split(",")) {
                String[] setting = pair.split("=");
                String encoding = setting[0];
                String extension = setting[1];
                ret.add(new CompressionFormat(extension, encoding));
            }
        } else {
            if (precompressed != null) {
                if (Boolean.parseBoolean(precompressed)) {
                    ret.add(new CompressionFormat(".br", "br"));
                    ret.add(new CompressionFormat(".gz", "gzip"));
                }
            } else {
                if (Boolean.parseBoolean(gzip)) {
                    ret.add(new CompressionFormat(".gz", "gzip"));
                }
            }
        }
        return ret.toArray(new CompressionFormat[0]);
    }


    /**
     * Resolves placeholder names: appName gives the value loaded so far; any other name gives a
     * system property, then an environment variable, else null.
     */
    private class ParamMapper implements Function<String, Object> {
        public ParamMapper() {
        }

        @Override
        public Object apply(String n) {
            switch (n) {
                case "appName":
                    return MainRepoServletSettings.this.appName;
            }
            String v = System.getProperty(n);
            if (v != null) {
                return v;
            }
            return System.getenv(n);
        }
    }
}
