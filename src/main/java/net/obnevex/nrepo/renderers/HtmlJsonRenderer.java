/*
 * Builds the HTML page for a folder listing. It picks a template in this order: the folder's own
 * template, then the one in the settings, then a bundled default when none is found or the text
 * lacks the required markers. Named placeholders in the template are filled with two JSON arrays
 * (the visible entries and the breadcrumb trail) and with HTML-rewritten values from the
 * PageContext. The page is written as UTF-8 into memory and returned as a stream. listEntries
 * filters and sorts a folder's children, and XslSupport uses it too.
 */
package net.obnevex.nrepo.renderers;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.obnevex.nrepo.MainRepoServlet;
import net.obnevex.nrepo.MainRepoServletSettings;
import net.obnevex.nrepo.StringManager;
import net.obnevex.nrepo.WebResource;
import net.obnevex.nrepo.WithConfig;
import net.obnevex.nuts.elem.NArrayElementBuilder;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElementWriter;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NLiteral;
import net.obnevex.nuts.util.NStringUtils;

public class HtmlJsonRenderer {

    /**
     * Always encodes the page as UTF-8 and buffers all of it before returning.
     */
    public InputStream render(WithConfig withConfig, HttpServletRequest request, String contextPath, WebResource resource, String encoding, PageContext pageContext) throws IOException {
        MainRepoServletSettings settings = withConfig.settings();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));

        StringManager sm = StringManager.getManager(MainRepoServlet.class.getPackage().getName(),
                request.getLocales());


        String directoryWebappPath = resource.getWebappPath();

        String rewrittenContextPath = RenderUtils.rewriteUrl(contextPath);


        // Render the page template
        String html = loadTemplate(withConfig, resource);
        // loadTemplate returns "" when no template is configured, and "" has none of the markers
        // that isValidHtml needs, so that case also falls back to the default template.
        if (html == null || !isValidHtml(html)) {
            html = RenderUtils.loadResource("default", "html", "json");
        }
        // Both JSON strings are built before the substitution, so the callback can capture them as
        // final locals.
        String dataArray = prepareDataArray(withConfig, request, resource, directoryWebappPath);
        String breadcrumbArray = prepareBreadcrumbArray(directoryWebappPath);
        // Placeholders are resolved by name through the callback. Text values from the page
        // context pass through rewriteHtml, but the two JSON arrays are inserted exactly as
        // produced.
        html = NMsg.ofV(html, s -> {
            switch (s) {
                case "dataArray": {
                    return dataArray;
                }
                case "breadcrumbArray": {
                    return breadcrumbArray;
                }
                case "repositoryName": {
                    return RenderUtils.rewriteHtml(pageContext.repositoryName);
                }
                case "repositoryDescription": {
                    return RenderUtils.rewriteHtml(pageContext.repositoryDescription);
                }
                case "applicationServerName": {
                    return RenderUtils.rewriteHtml(pageContext.applicationServerName);
                }
                case "applicationServerVersion": {
                    return RenderUtils.rewriteHtml(pageContext.applicationServerVersion);
                }
                case "copyrightsYear": {
                    return RenderUtils.rewriteHtml(pageContext.copyrightsYear);
                }
                case "copyrightsOwner": {
                    return RenderUtils.rewriteHtml(pageContext.copyrightsOwner);
                }
            }
            return null;
        }).toString();


        writer.write(html);

        writer.flush();

        return new ByteArrayInputStream(stream.toByteArray());
    }

    /**
     * The array starts with a fixed Root entry at "/" marked isHome. Each path segment then adds
     * an entry whose path joins "/" with every segment up to and including that one. For "/a/b"
     * this gives Root, then a (from "/" and "a"), then b (from "/", "a" and "b").
     */
    private String prepareBreadcrumbArray(String directoryWebappPath) {
        NArrayElementBuilder arr = NElement.ofArrayBuilder();
        arr.add(NElement.ofObject(
                NElement.ofPair("name", "Root"),
                NElement.ofPair("path", "/"),
                NElement.ofPair("isHome", true)
        ));
        List<String> split = NStringUtils.split(directoryWebappPath, "/", true, true);
        for (int i = 0; i < split.size(); i++) {
            String p = split.get(i);
            List<String> np = new ArrayList<>();
            np.add("/");
            np.addAll(split.subList(0, i + 1));
            arr.add(NElement.ofObject(
                    NElement.ofPair("name", p),
                    NElement.ofPair("path", NStringUtils.pjoin("/", np.toArray(new String[0])))
            ));
        }
        return NElementWriter.ofJson().formatPlain(arr.build());
    }

    /**
     * The entries of the folder that the user can see, sorted as the settings say.
     */
    public WebResource[] listEntries(WithConfig withConfig, HttpServletRequest request, WebResource resource) {
        WebResource[] entries = resource.list();

        // Each child is kept only if the ACL cache lets this request see it, so hidden entries are
        // never sorted or rendered.
        entries = Arrays.stream(entries).filter(x -> {
            if (!withConfig.aclCache().canSee(request, x)) {
                return false;
            }
            return true;
        }).toArray(WebResource[]::new);


        MainRepoServletSettings settings = withConfig.settings();
        // The sortManager is optional; without it the order is whatever resource.list returns. It
        // receives the raw query string, so the sort can be chosen from the URL.
        if (null != settings.sortManager) {
            settings.sortManager.sort(entries, request.getQueryString());
        }
        return entries;
    }

    private String prepareDataArray(WithConfig withConfig, HttpServletRequest request, WebResource resource, String directoryWebappPath) {
        WebResource[] entries = listEntries(withConfig, request, resource);

        NArrayElementBuilder arr = NElement.ofArrayBuilder();
        for (WebResource childResource : entries) {
            if (withConfig.aclCache().canSee(request, childResource)) {
                String filename = childResource.getName();
                // Folders named WEB-INF or META-INF in any letter case are skipped, as are entries
                // that no longer exist.
                if (filename.equalsIgnoreCase("WEB-INF") || filename.equalsIgnoreCase("META-INF") || !childResource.exists()) {
                    continue;
                }
                // A directory gets type "folder" and size "-". A file gets its type from its
                // extension and its byte length as a string. The date is LocalDateTime text, or
                // null when the conversion yields nothing. The url joins the folder path with the
                // entry name.
                arr.add(NElement.ofObjectBuilder()
                        //if file is a directory, just put "-" for size
                        .add("name", childResource.getName())
                        .add("type", childResource.isDirectory() ? "folder" : resolveFileType(childResource.getName()))
                        .add("size", childResource.isDirectory() ? "-" : String.valueOf(childResource.getContentLength()))
                        .add("date", NLiteral.of(new Date(childResource.getLastModified())).asLocalDateTime().map(LocalDateTime::toString).orNull())
                        .add("url", NStringUtils.pjoin("/", directoryWebappPath, childResource.getName()))
                        .build()
                );
            }
        }
        return NElementWriter.ofJson().formatPlain(arr.build());
    }

    /**
     * The type comes from the text after the last dot, lowercased. "Lib.JAR" gives "jar". ".png"
     * has its dot at index 0, so it still maps to "image". "README" has no dot, and "a.tar.gz"
     * ends in "gz"; both fall through to "document".
     */
    private String resolveFileType(String name) {
        int z = name.lastIndexOf('.');
        if (z >= 0) {
            String e = name.substring(z + 1).toLowerCase();
            switch (e) {
                case "jpg":
                case "png":
                case "svg":
                {
                    return "image";
                }
                case "jar":
                case "war":
                case "ear":
                {
                    return "jar";
                }
                case "mp4":
                {
                    return "video";
                }
                case "sha1":
                {
                    return "digest";
                }

                case "pom":
                {
                    return "project";
                }

                case "js":
                case "css":
                case "html":
                case "java":
                case "cs":
                {
                    return "code";
                }
            }
        }
        return "document";
    }

    /**
     * The template must contain the listing comment, then the data-start marker, then the data-end
     * marker, in that order. Only the first occurrence of each is checked.
     */
    private boolean isValidHtml(String html) {
        int a = html.indexOf("<!--@json-listing-->");
        int b = html.indexOf("// @json-data-start");
        int c = html.indexOf("// @json-data-end");
        return a >= 0 && b > a && c > b;
    }

    /**
     * A template set on the folder config wins over the global setting, and both are trimmed
     * before lookup.
     */
    private String loadTemplate(WithConfig withConfig, WebResource resource) {
        String template = null;
        MainRepoServletSettings settings = withConfig.settings();
        if (resource.folderConfig().template() != null) {
            template = resource.folderConfig().template().trim();
        } else {
            if (settings.template == null) {
                return "";
            }
            template = settings.template.trim();
        }
        return RenderUtils.loadResource(template, "html", "json");
    }


}
