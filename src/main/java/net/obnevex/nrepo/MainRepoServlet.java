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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obnevex.nrepo.renderers.HtmlJsonRenderer;
import net.obnevex.nrepo.renderers.PageContext;
import net.obnevex.nrepo.renderers.SortManager;
import net.obnevex.nrepo.secu.SimpleSecu;
import net.obnevex.nrepo.util.IoUtils;
import net.obnevex.nuts.elem.NElementReader;
import net.obnevex.nuts.io.NPath;

/**
 * Serves the folders mapped in the settings file named by the system property nrepo.config
 * (nrepo.tson in the working folder by default).
 */
public class MainRepoServlet extends HttpServlet implements WithConfig {

    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+|\\*)");

    private final MainRepoServletSettings settings = new MainRepoServletSettings();
    private final SimpleSecu aclCache = new SimpleSecu();
    private final HtmlJsonRenderer htmlJsonRenderer = new HtmlJsonRenderer();

    @Override
    public void init() throws ServletException {
        settings.contextPath = getServletContext().getContextPath();
        settings.bootConfig = System.getProperty("nrepo.config", "nrepo.tson");
        NPath config = NPath.of(settings.bootConfig);
        if (config.isRegularFile()) {
            settings.load(NElementReader.ofTson().read(config), config.toString(), 0);
        }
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
                String w = m.webPath.startsWith("/") ? m.webPath : "/" + m.webPath;
                boolean under = path.equals(w) || path.startsWith(w.endsWith("/") ? w : w + "/");
                if (m.path != null && under && (found == null || w.length() > foundPath.length())) {
                    found = m;
                    foundPath = w;
                }
            }
        }
        if (found == null) {
            return null;
        }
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
            if (!path.endsWith("/")) {
                String query = request.getQueryString();
                response.setStatus(settings.directoryRedirectStatusCode);
                response.setHeader("Location", request.getRequestURI() + "/" + (query == null ? "" : "?" + query));
                return;
            }
            if (!resource.folderConfig().list()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            resource = renderListing(request, resource);
        }
        serveFile(response, resource);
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
        boolean created = !resource.exists();
        String range = request.getHeader("Content-Range");
        if (range == null) {
            try (InputStream in = request.getInputStream()) {
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } else {
            Matcher m = CONTENT_RANGE.matcher(range.trim());
            if (!settings.allowPartialPut || !m.matches()) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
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
        WebResource parent = getMappedResource(parentPath == null ? "/" : parentPath);
        int refusal = 0;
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
            String[] serverInfo = getServletContext().getServerInfo().split(" - |/", 2);
            pageContext.applicationServerName = serverInfo[0];
            pageContext.applicationServerVersion = serverInfo.length > 1 ? serverInfo[1] : null;
        }
        pageContext.copyrightsYear = String.valueOf(Year.now().getValue());
        pageContext.copyrightsOwner = settings.appName;
        pageContext.uri = request.getRequestURI();
        InputStream html = htmlJsonRenderer.render(this, request, settings.contextPath, directory, settings.fileEncoding, pageContext);
        WebResource listing = new ByteArrayWebResource(directory.isRoot(), directory.getWebappPath(), directory.folderConfig(),
                IoUtils.readFully(html), directory.getCanonicalPath(), System.currentTimeMillis());
        listing.setMimeType("text/html;charset=UTF-8");
        return listing;
    }

    private void serveFile(HttpServletResponse response, WebResource resource) throws IOException {
        String contentType = resource.getMimeType() != null ? resource.getMimeType() : getServletContext().getMimeType(resource.getName());
        if (contentType != null) {
            response.setContentType(contentType);
        }
        response.setContentLengthLong(resource.getContentLength());
        response.setHeader("Last-Modified", resource.getLastModifiedHttp());
        response.setHeader("ETag", settings.useStrongETags ? resource.getStrongETag() : resource.getETag());
        response.setBufferSize(settings.output);
        IoUtils.copy(resource.getInputStream(), response.getOutputStream(), settings.input);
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
