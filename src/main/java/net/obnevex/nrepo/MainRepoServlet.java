/*
 * Serves mapped folders over HTTP. init reads the settings once. Each request's path info is then
 * mapped by getMappedResource to a file under the folder with the longest matching web path,
 * checked against the shared SimpleSecu, and handled. GET sends a file, a precompressed sibling or
 * a rendered listing through serveFile, which adds validators, conditional answers and byte
 * ranges. PUT and DELETE must pass writableResource before the file system is touched. The
 * settings, access cache and renderers are fields shared by all request threads.
 */
package net.obnevex.nrepo;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Source;

import net.obnevex.nrepo.renderers.HtmlJsonRenderer;
import net.obnevex.nrepo.renderers.PageContext;
import net.obnevex.nrepo.renderers.SortManager;
import net.obnevex.nrepo.renderers.XslSupport;
import net.obnevex.nrepo.secu.SimpleSecu;
import net.obnevex.nrepo.util.IoUtils;
import net.obnevex.nrepo.util.ResponseUtil;
import net.obnevex.nuts.elem.NElementReader;
import net.obnevex.nuts.io.NPath;

/**
 * Serves the folders mapped in the settings file named by the system property nrepo.config
 * (nrepo.tson in the working folder by default).
 */
public class MainRepoServlet extends HttpServlet implements WithConfig {

    /**
     * Matches a PUT Content-Range such as "bytes 100-199/1000", where the total may be "*"; doPut
     * uses only group 1, the start offset, here 100.
     */
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+|\\*)");

    private final MainRepoServletSettings settings = new MainRepoServletSettings();
    private final SimpleSecu aclCache = new SimpleSecu();
    private final HtmlJsonRenderer htmlJsonRenderer = new HtmlJsonRenderer();
    private final XslSupport xslSupport = new XslSupport();

    @Override
    public void init() throws ServletException {
        settings.contextPath = getServletContext().getContextPath();
        settings.bootConfig = System.getProperty("nrepo.config", "nrepo.tson");
        NPath config = NPath.of(settings.bootConfig);
        // Without a settings file the defaults stay and folders stays null, so getMappedResource
        // maps nothing and every GET answers 404.
        if (config.isRegularFile()) {
            settings.load(NElementReader.ofTson().read(config), config.toString(), 0);
        }
        // The sort manager is built only here, from the values load settled; with sortListings
        // false it stays null.
        if (settings.sortListings) {
            settings.sortManager = new SortManager(settings.sortDirectoriesFirst);
        }
    }

    @Override
    public DateTimeFormatter formatter() {
        return AbstractWebResource.HTTP_DATE;
    }

    @Override
    public SimpleSecu aclCache() {
        return aclCache;
    }

    @Override
    public MainRepoServletSettings settings() {
        return settings;
    }

    /**
     * The folder whose web path is the longest prefix of path at a "/" boundary, and the file
     * under it; null when no folder maps path.
     */
    @Override
    public WebResource getMappedResource(String path) {
        FolderMapping found = null;
        String foundPath = null;
        if (settings.folders != null) {
            for (FolderMapping m : settings.folders.values()) {
                // Web paths may be written without a leading slash; one is added, since path info
                // starts with "/".
                String w = m.webPath.startsWith("/") ? m.webPath : "/" + m.webPath;
                boolean under = path.equals(w) || path.startsWith(w.endsWith("/") ? w : w + "/");
                // Matching needs a "/" boundary, so web path /repo serves /repo and /repo/a but
                // not /repofoo, and mappings without a file path are skipped. With mappings /repo
                // and /repo/snap, the request /repo/snap/a.jar matches both and the longer one
                // wins.
                if (m.path != null && under && (found == null || w.length() > foundPath.length())) {
                    found = m;
                    foundPath = w;
                }
            }
        }
        if (found == null) {
            return null;
        }
        // The remainder after the prefix, "/a.jar" in that example, is resolved inside the mapped
        // folder; an empty or "/" remainder marks the folder itself as root.
        String rest = path.substring(foundPath.length());
        return new FileWebResource(rest.isEmpty() || rest.equals("/"), path, new FolderConfig(found, settings), new File(found.path, rest));
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = requestPath(request);
        WebResource resource = getMappedResource(path);
        if (resource == null || !resource.exists()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (!aclCache.canAccess(request, resource)) {
            challenge(response);
            return;
        }
        if (resource.isDirectory()) {
            // A folder requested without its trailing slash is redirected to the request URI plus
            // "/", with the query re-appended, e.g. /repo?x=1 to /repo/?x=1.
            if (!path.endsWith("/")) {
                String query = request.getQueryString();
                response.setStatus(settings.directoryRedirectStatusCode);
                response.setHeader("Location", request.getRequestURI() + "/" + (query == null ? "" : "?" + query));
                return;
            }
            // Listing permission comes from the folder's FolderConfig; a folder that may not be
            // listed answers 404.
            if (!resource.folderConfig().list()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // The listing is passed as both resource and content, so it never gets a precompressed
            // variant.
            resource = renderListing(request, resource);
            serveFile(request, response, resource, resource);
        } else {
            serveFile(request, response, resource, precompressed(request, response, resource));
        }
    }

    /**
     * Writes the body to the file: all of it, or with Content-Range at its start, keeping the rest
     * of the file.
     */
    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException {
        WebResource resource = writableResource(request, response, false);
        if (resource == null) {
            return;
        }
        Path file = Paths.get(resource.getCanonicalPath());
        // Checked before writing, because the write creates the file; it decides between 201 and
        // 204.
        boolean created = !resource.exists();
        String range = request.getHeader("Content-Range");
        if (range == null) {
            try (InputStream in = request.getInputStream()) {
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } else {
            Matcher m = CONTENT_RANGE.matcher(range.trim());
            // Partial writes get 400 both when disabled in settings and when the header doesn't
            // match the pattern, e.g. a range in another unit.
            if (!settings.allowPartialPut || !m.matches()) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            // Mode "rw" creates a missing file and keeps existing bytes. The body is written from
            // the start offset for as long as it runs, and a start past the end extends the file.
            try (InputStream in = request.getInputStream(); RandomAccessFile out = new RandomAccessFile(file.toFile(), "rw")) {
                out.seek(Long.parseLong(m.group(1)));
                byte[] buffer = new byte[settings.input];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
        }
        response.setStatus(created ? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_NO_CONTENT);
    }

    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException {
        WebResource resource = writableResource(request, response, true);
        if (resource != null) {
            // writableResource has already refused missing targets and folders, so this removes a
            // regular file; a failed delete throws out of the method.
            Files.delete(Paths.get(resource.getCanonicalPath()));
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
    }

    /**
     * The file that a PUT or DELETE may write, or null once the refusal is sent. Access is asked of
     * the folder that holds it, since asking about a path that doesn't exist yet would cache it
     * as see-only.
     */
    private WebResource writableResource(HttpServletRequest request, HttpServletResponse response, boolean delete) throws IOException {
        String path = requestPath(request);
        WebResource resource = getMappedResource(path);
        String parentPath = IoUtils.getParentPath(path);
        // When getParentPath gives null, the parent is looked up as "/"; the parent must be an
        // existing mapped folder, or the write gets 409.
        WebResource parent = getMappedResource(parentPath == null ? "/" : parentPath);
        int refusal = 0;
        // Only the first refusal that applies is sent: 404 for no mapping or a missing file to
        // delete, 405 for a read-only folder, 403 for access-list files, 409 when the parent is no
        // folder or the target is one. A PUT to a missing file passes the first check.
        if (resource == null || (delete && !resource.exists())) {
            refusal = HttpServletResponse.SC_NOT_FOUND;
        } else if (resource.folderConfig().readOnly()) {
            refusal = HttpServletResponse.SC_METHOD_NOT_ALLOWED;
        } else if (path.endsWith(SimpleSecu.ACL_EXT)) {
            refusal = HttpServletResponse.SC_FORBIDDEN;
        } else if (parent == null || !parent.isDirectory() || resource.isDirectory()) {
            refusal = HttpServletResponse.SC_CONFLICT;
        }
        if (refusal != 0) {
            response.sendError(refusal);
            return null;
        }
        // Access is asked only after every path check passes, so a refused path answers with its
        // status code before any credentials are requested.
        if (!aclCache.canAccess(request, parent)) {
            challenge(response);
            return null;
        }
        return resource;
    }

    private String requestPath(HttpServletRequest request) {
        String path = request.getPathInfo() == null ? "/" : request.getPathInfo();
        if (settings.debug > 0) {
            log(request.getMethod() + " " + path);
        }
        return path;
    }

    private void challenge(HttpServletResponse response) throws IOException {
        response.setHeader("WWW-Authenticate", "Basic realm=\"" + settings.appName + "\"");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    private WebResource renderListing(HttpServletRequest request, WebResource directory) throws IOException {
        PageContext pageContext = new PageContext();
        pageContext.repositoryName = settings.appName;
        pageContext.repositoryDescription = settings.appDescription;
        if (settings.showServerInfo) {
            // Splits at the first " - " or "/", e.g. "Server/1.2" gives name "Server" and version
            // "1.2"; without either separator the version stays null.
            String[] serverInfo = getServletContext().getServerInfo().split(" - |/", 2);
            pageContext.applicationServerName = serverInfo[0];
            pageContext.applicationServerVersion = serverInfo.length > 1 ? serverInfo[1] : null;
        }
        pageContext.copyrightsYear = String.valueOf(Year.now().getValue());
        pageContext.copyrightsOwner = settings.appName;
        pageContext.uri = request.getRequestURI();
        // An XSL found for this folder takes precedence over the built-in HTML renderer.
        Source xslt = xslSupport.findXsltSource(this, directory);
        InputStream html = xslt != null ? xslSupport.render(this, request, directory, xslt)
                : htmlJsonRenderer.render(this, request, settings.contextPath, directory, settings.fileEncoding, pageContext);
        // The rendered page is read fully into memory and wrapped as a resource at the folder's
        // own path, so serveFile can apply tags, conditional requests and ranges to it as to a
        // file.
        WebResource listing = new ByteArrayWebResource(directory.isRoot(), directory.getWebappPath(), directory.folderConfig(),
                IoUtils.readFully(html), directory.getCanonicalPath(), System.currentTimeMillis());
        // Because the charset is already set here, serveFile neither sniffs a BOM nor appends
        // fileEncoding.
        listing.setMimeType("text/html;charset=UTF-8");
        return listing;
    }

    /**
     * Sends content, which is resource or a precompressed copy of it, with the type of resource;
     * answers conditional requests and one byte range.
     */
    private void serveFile(HttpServletRequest request, HttpServletResponse response, WebResource resource, WebResource content) throws IOException {
        String contentType = resource.getMimeType() != null ? resource.getMimeType() : getServletContext().getMimeType(resource.getName());
        long skip = 0;
        // Only text types without an explicit charset get one, taken from a byte order mark of the
        // uncompressed file or else from fileEncoding. Compressed content is never sniffed.
        if (contentType != null && contentType.startsWith("text/") && !contentType.contains("charset=")) {
            String charset = content == resource ? bomCharset(content) : null;
            // With TRUE, a UTF-8 file starting EF BB BF gets charset UTF-8 and skip 3;
            // PASS_THROUGH gives the same charset with skip 0. useBomIfPresent is non-null here,
            // since bomCharset returns null otherwise.
            if (charset != null && settings.useBomIfPresent.stripBom) {
                skip = charset.equals("UTF-8") ? 3 : 2;
            }
            charset = charset != null ? charset : settings.fileEncoding;
            if (charset != null) {
                contentType += ";charset=" + charset;
            }
        }
        String etag = settings.useStrongETags ? content.getStrongETag() : content.getETag();
        // Validators are set before the conditional check, so a 304 carries them too.
        response.setHeader("Last-Modified", content.getLastModifiedHttp());
        response.setHeader("ETag", etag);
        response.setHeader("Accept-Ranges", "bytes");
        if (notModified(request, etag, content.getLastModified())) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return;
        }
        // Length and offsets count from after the stripped BOM. A 1003-byte file with a 3-byte BOM
        // is served as 1000 bytes, and range 0-99 reads file bytes 3 to 102.
        long length = content.getContentLength() - skip;
        long start = 0;
        long end = length - 1;
        String range = request.getHeader("Range");
        Ranges ranges = range == null ? null : Ranges.parse(new StringReader(range));
        // Only one byte range is honoured; other units, several ranges or a null parse result get
        // a full 200 response.
        if (ranges != null && ranges.getUnits().equals("bytes") && ranges.getEntries().size() == 1) {
            Ranges.Entry entry = ranges.getEntries().get(0);
            // A negative start marks a suffix range whose end is the count of last bytes: with
            // length 1000, end 300 gives 700-999, and a longer suffix starts at 0. Otherwise a
            // negative end runs to the last byte, and a larger end is clamped to it.
            if (entry.getStart() < 0) {
                start = Math.max(0, length - entry.getEnd());
            } else {
                start = entry.getStart();
                end = entry.getEnd() < 0 ? end : Math.min(entry.getEnd(), end);
            }
            // A start past the last byte, e.g. 1500 with length 1000, answers 416 with the full
            // length in Content-Range.
            if (start > end) {
                response.setHeader("Content-Range", "bytes */" + length);
                response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                return;
            }
            response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
            response.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        if (contentType != null) {
            response.setContentType(contentType);
        }
        // Without a range this is the whole length; an empty file gives start 0 and end -1, so 0.
        response.setContentLengthLong(end - start + 1);
        response.setBufferSize(settings.output);
        InputStream is = content.getInputStream();
        is.skipNBytes(skip + start);
        // A full-length body is copied to the end of the stream. A partial one is read in chunks
        // no larger than what remains, so no byte past end is sent.
        if (end - start + 1 == length) {
            IoUtils.copy(is, response.getOutputStream(), settings.input);
            return;
        }
        try (is) {
            byte[] buffer = new byte[settings.input];
            long remaining = end - start + 1;
            int len;
            while (remaining > 0 && (len = is.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1) {
                response.getOutputStream().write(buffer, 0, len);
                remaining -= len;
            }
        }
    }

    /**
     * The charset that a UTF-8 or UTF-16 byte order mark gives, when useBomIfPresent lets it decide.
     */
    private String bomCharset(WebResource resource) throws IOException {
        if (settings.useBomIfPresent == null || !settings.useBomIfPresent.useBomEncoding) {
            return null;
        }
        byte[] head = new byte[3];
        try (InputStream is = resource.getInputStream()) {
            IoUtils.readFully(is, head);
        }
        // UTF-8 needs all three bytes; the UTF-16 marks are matched on the first two only,
        // big-endian first.
        if (head[0] == (byte) 0xEF && head[1] == (byte) 0xBB && head[2] == (byte) 0xBF) {
            return "UTF-8";
        }
        if (head[0] == (byte) 0xFE && head[1] == (byte) 0xFF) {
            return "UTF-16BE";
        }
        if (head[0] == (byte) 0xFF && head[1] == (byte) 0xFE) {
            return "UTF-16LE";
        }
        return null;
    }

    private boolean notModified(HttpServletRequest request, String etag, long lastModified) {
        String ifNoneMatch = request.getHeader("If-None-Match");
        // A present If-None-Match alone decides and If-Modified-Since is ignored. Tags compare
        // weakly, with any W/ prefix dropped from both sides, and * matches anything.
        if (ifNoneMatch != null) {
            for (String tag : ifNoneMatch.split(",")) {
                tag = tag.trim();
                if (tag.equals("*") || tag.replaceFirst("^W/", "").equals(etag.replaceFirst("^W/", ""))) {
                    return true;
                }
            }
            return false;
        }
        try {
            long since = request.getDateHeader("If-Modified-Since");
            // HTTP dates carry whole seconds, so the file time is truncated: 1700000000789 ms
            // becomes 1700000000000, which equals a client's echoed Last-Modified and gives 304.
            // getDateHeader returns -1 when the header is absent and throws on a malformed date,
            // which counts as modified.
            return since != -1 && since >= lastModified / 1000 * 1000;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The first precompressed sibling of the file that the request's Accept-Encoding takes, else
     * the file.
     */
    private WebResource precompressed(HttpServletRequest request, HttpServletResponse response, WebResource file) {
        WebResource chosen = file;
        for (CompressionFormat format : settings.compressionFormats == null ? new CompressionFormat[0] : settings.compressionFormats) {
            // The extension is appended to the web path, e.g. /repo/a.js with .br looks up
            // /repo/a.js.br through the usual longest-prefix mapping.
            WebResource sibling = getMappedResource(file.getWebappPath() + format.extension);
            if (sibling != null && sibling.isFile()) {
                // Vary is added whenever a sibling exists, even one not chosen, since the answer
                // then depends on Accept-Encoding; the first accepted format in configured order
                // wins.
                ResponseUtil.addVaryFieldName(response, "accept-encoding");
                if (chosen == file && acceptsEncoding(request.getHeader("Accept-Encoding"), format.encoding)) {
                    response.setHeader("Content-Encoding", format.encoding);
                    chosen = sibling;
                }
            }
        }
        return chosen;
    }

    private static boolean acceptsEncoding(String acceptEncoding, String encoding) {
        if (acceptEncoding != null) {
            for (String part : acceptEncoding.split(",")) {
                String[] p = part.trim().split("\\s*;\\s*");
                // The first listed coding naming this encoding or * decides, and a q of zero
                // refuses it: "gzip;q=0, *" refuses gzip although * follows, while "br, gzip"
                // accepts it. Names compare without case.
                if (p[0].equalsIgnoreCase(encoding) || p[0].equals("*")) {
                    return !(p.length > 1 && p[1].matches("q=0(\\.0*)?"));
                }
            }
        }
        return false;
    }

    /**
     * Copies istream to ostream with a buffer of input bytes; returns the first failure instead of
     * throwing it, so that the caller can close the input first.
     */
    public static IOException copyRange(InputStream istream, ServletOutputStream ostream, int input) {
        byte[] buffer = new byte[input];
        try {
            int len;
            while ((len = istream.read(buffer)) != -1) {
                ostream.write(buffer, 0, len);
            }
        } catch (IOException e) {
            return e;
        }
        return null;
    }
}
