package net.obnevex.nrepo;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Year;
import java.time.format.DateTimeFormatter;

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
