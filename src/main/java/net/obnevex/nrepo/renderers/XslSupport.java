/*
 * Renders a folder listing through XSLT. An XML document is built from the visible entries and an
 * optional readme, transformed with a chosen stylesheet, and returned as UTF-8 bytes in memory.
 * findXsltSource picks the stylesheet in a fixed order: a file resolved from the folder, then a
 * servlet-context resource, then a global file under the Tomcat conf directory that passes path
 * and extension checks. It returns null when none is found. render closes a stream-backed source
 * when it finishes, so each source from findXsltSource serves one render.
 */
package net.obnevex.nrepo.renderers;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Locale;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.obnevex.nrepo.MainRepoServletSettings;
import net.obnevex.nrepo.StringManager;
import net.obnevex.nrepo.WebResource;
import net.obnevex.nrepo.WithConfig;
import net.obnevex.nrepo.util.Escape;
import net.obnevex.nrepo.util.IoUtils;

public class XslSupport {

    /**
     * The folder's listing as XML, transformed by xslt: <listing directory="/path/"><entries><entry
     * type="dir|file" urlPath=".." size=".." date="..">name</entry>..</entries><readme>..</readme></listing>
     */
    public InputStream render(WithConfig withConfig, HttpServletRequest request, WebResource directory, Source xslt) throws IOException {
        MainRepoServletSettings settings = withConfig.settings();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>");
        sb.append("<listing directory=\"").append(Escape.xml(directory.getWebappPath())).append("\"><entries>");
        // listEntries applies the ACL filter and the sort order. The WEB-INF, META-INF and
        // existence skips are then repeated here, as in the JSON listing.
        for (WebResource entry : new HtmlJsonRenderer().listEntries(withConfig, request, directory)) {
            String name = entry.getName();
            if (name.equalsIgnoreCase("WEB-INF") || name.equalsIgnoreCase("META-INF") || !entry.exists()) {
                continue;
            }
            // The path and name are XML-escaped. A directory gets an empty size attribute, and the
            // date is the last-modified instant formatted by the configured formatter.
            sb.append("<entry type=\"").append(entry.isDirectory() ? "dir" : "file")
                    .append("\" urlPath=\"").append(Escape.xml(RenderUtils.rewriteUrl(entry.getWebappPath())))
                    .append("\" size=\"").append(entry.isDirectory() ? "" : String.valueOf(entry.getContentLength()))
                    .append("\" date=\"").append(withConfig.formatter().format(Instant.ofEpochMilli(entry.getLastModified())))
                    .append("\">").append(Escape.xml(name)).append("</entry>");
        }
        sb.append("</entries>");
        // The readme is looked for only when a readme file name is configured. Its text is copied
        // with the configured encoding and escaped into a readme element.
        WebResource readme = settings.readmeFile == null ? null : directory.resolve(settings.readmeFile);
        if (readme != null && readme.isFile()) {
            StringWriter text = new StringWriter();
            IoUtils.copy(readme.getInputStream(), new PrintWriter(text), settings.fileEncoding, settings.input);
            sb.append("<readme>").append(Escape.xml(text.toString())).append("</readme>");
        }
        sb.append("</listing>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Try-with-resources closes the writer, which flushes all encoded output into out before
        // toByteArray reads it.
        try (Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
            TransformerFactory.newInstance().newTransformer(xslt).transform(new StreamSource(new StringReader(sb.toString())), new StreamResult(writer));
        } catch (TransformerException e) {
            // Wrapped so callers deal only with IOException.
            throw new IOException(e);
        } finally {
            // Runs on success and failure, so a StreamSource's input stream is always closed and
            // the same source cannot be transformed a second time.
            if (xslt instanceof StreamSource && ((StreamSource) xslt).getInputStream() != null) {
                ((StreamSource) xslt).getInputStream().close();
            }
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * Returns the first stylesheet found in this order: local file, context resource, global file.
     * It returns null if none is found.
     */
    public Source findXsltSource(WithConfig withConfig, WebResource directory) throws IOException {
        MainRepoServletSettings settings = withConfig.settings();
        if (settings.localXsltFile != null) {
            WebResource resource = directory.resolve(settings.localXsltFile);
            if (resource.isFile()) {
                InputStream is = resource.getInputStream();
                if (is != null) {
                    return new StreamSource(is);
                }
            }
            // Failed lookups are logged only when the debug level is above 10.
            if (settings.debug > 10) {
                withConfig.log("localXsltFile '" + settings.localXsltFile + "' not found");
            }
        }
        if (settings.contextXsltFile != null) {
            InputStream is = withConfig.getServletContext().getResourceAsStream(settings.contextXsltFile);
            if (is != null) {
                return new StreamSource(is);
            }
            if (settings.debug > 10) {
                withConfig.log("contextXsltFile '" + settings.contextXsltFile + "' not found");
            }
        }

        if (settings.globalXsltFile != null) {
            File f = validateGlobalXsltFile(withConfig);
            if (f != null) {
                // The whole global file is read into a byte array. The size check keeps the int
                // cast in range. A larger file is logged and skipped, so the method goes on to
                // return null.
                long globalXsltFileSize = f.length();
                if (globalXsltFileSize <= Integer.MAX_VALUE) {
                    try (FileInputStream fis = new FileInputStream(f)) {
                        byte[] b = new byte[(int) f.length()]; // Cast safe, length <= Integer.MAX_VALUE
                        IoUtils.readFully(fis, b);
                        return new StreamSource(new ByteArrayInputStream(b));
                    }
                } else {
                    withConfig.log(StringManager.DEFAULT.getString("defaultServlet.globalXSLTTooBig", f.getAbsolutePath()));
                }
            }
        }

        return null;
    }

    /**
     * The conf directory under catalina.base is tried first, then the one under catalina.home. The
     * first candidate that passes validation wins.
     */
    private File validateGlobalXsltFile(WithConfig withConfig) {

        String catalinaBase = System.getProperty("catalina.base");

        if (catalinaBase != null) {
            File baseConf = new File(catalinaBase, "conf");
            File result = validateGlobalXsltFile(withConfig, baseConf);
            if (result != null) {
                return result;
            }
        }

        String catalinaHome = System.getProperty("catalina.home");
        if (catalinaHome != null) {
            File baseConf = new File(catalinaHome, "conf");
            File result = validateGlobalXsltFile(withConfig, baseConf);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    /**
     * A relative name is resolved against base, and an absolute name is used as given. In both
     * cases the file must exist, its canonical path must lie under base's canonical path, and its
     * name must end in .xsl or .xslt in any case. So "listing.xsl" becomes base/conf/listing.xsl,
     * while "../x.xsl" and absolute paths outside base are rejected.
     */
    private File validateGlobalXsltFile(WithConfig withConfig, File base) {
        MainRepoServletSettings settings = withConfig.settings();
        File candidate = new File(settings.globalXsltFile);
        if (!candidate.isAbsolute()) {
            candidate = new File(base, settings.globalXsltFile);
        }

        if (!candidate.isFile()) {
            // Path is not valid
            return null;
        }

        // Make sure we don't go above designated base
        try {
            if (!candidate.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath())) {
                return null;
            }
        } catch (IOException ioe) {
            // Should not happen
            return null;
        }

        // Make sure we only process XSLT
        String nameLower = candidate.getName().toLowerCase(Locale.ENGLISH);
        if (!(nameLower.endsWith(".xslt") || nameLower.endsWith(".xsl"))) {
            return null;
        }

        // All checks have passed
        return candidate;
    }
}
