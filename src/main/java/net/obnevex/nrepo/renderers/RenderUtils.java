/*
 * Helpers for the renderers: percent-encoding a path for use in a URL, HTML-escaping element text
 * through Escape, and loading a template text from the classpath or from a file. The methods keep
 * no state, so they can be called in any order.
 */
package net.obnevex.nrepo.renderers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.obnevex.nrepo.util.Escape;
import net.obnevex.nrepo.util.IoUtils;

public class RenderUtils {

    /**
     * Percent-encodes the UTF-8 bytes of a path, but for '/' and the unreserved characters.
     */
    public static String rewriteUrl(String path) {
        if (path == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            // Each UTF-8 byte is masked to 0..255, so a non-ASCII character becomes one escape per
            // byte; for example "é" is the bytes C3 A9 and is written "%C3%A9", and a space is
            // written "%20".
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "/-._~".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append(String.format("%%%02X", (int) c));
            }
        }
        return sb.toString();
    }

    public static String rewriteHtml(String text) {
        return Escape.htmlElementContent(text);
    }

    /**
     * The bundled resource kind/name.ext beside this class, else the file name, else null.
     */
    public static String loadResource(String name, String ext, String kind) {
        try {
            // The name is relative, so it resolves inside this class's package folder; for example
            // loadResource("t", "html", "tpl") looks for tpl/t.html there.
            try (InputStream is = RenderUtils.class.getResourceAsStream(kind + "/" + name + "." + ext)) {
                if (is != null) {
                    return new String(IoUtils.readFully(is), StandardCharsets.UTF_8);
                }
            }
            // The fallback uses the bare name, without kind or ext, resolved against the working
            // directory.
            Path file = Paths.get(name);
            if (Files.isRegularFile(file)) {
                return Files.readString(file);
            }
        } catch (IOException | RuntimeException e) {
            // unreadable: no template
        }
        return null;
    }
}
