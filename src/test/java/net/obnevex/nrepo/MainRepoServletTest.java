/*
 * End-to-end GET tests against a server that maps "pub" and a nested "pub/hidden" folder, with
 * listing on globally but off for the nested folder. They cover the headers of a served file, the
 * HTML listing with its embedded JSON, the redirect of folder paths that lack a slash, and the 404
 * cases.
 */
package net.obnevex.nrepo;

import static net.obnevex.nrepo.TestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MainRepoServletTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start("{\n"
                        + "  appName: \"test-repo\"\n"
                        + "  list: true\n"
                        + "  folders: {\n"
                        + "    \"pub\": \"ROOT/pub\"\n"
                        + "    \"pub/hidden\": { path: \"ROOT/hidden\", list: false }\n"
                        + "  }\n"
                        + "}\n",
                "pub/a.txt", "alpha", "pub/sub/b.txt", "beta", "hidden/c.txt", "gamma");
    }

    @Test
    void servesFile() throws Exception {
        HttpResponse<String> r = send("GET", "/pub/a.txt", null);
        assertEquals(200, r.statusCode());
        assertEquals("alpha", r.body());
        // No charset is added here, unlike DownloadTest, where fileEncoding is set.
        assertEquals("text/plain", r.headers().firstValue("Content-Type").orElse(null));
        assertEquals("5", r.headers().firstValue("Content-Length").orElse(null));
        // useStrongETags is not set here, so the ETag is weak.
        assertTrue(r.headers().firstValue("ETag").orElse("").startsWith("W/\""));
        assertTrue(r.headers().firstValue("Last-Modified").orElse("").endsWith(" GMT"));
    }

    @Test
    void listsFolder() throws Exception {
        HttpResponse<String> r = send("GET", "/pub/", null);
        assertEquals(200, r.statusCode());
        assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        // The page title is the appName from the settings.
        assertTrue(r.body().contains("<title>test-repo</title>"));
        assertTrue(r.body().contains("\"url\":\"/pub/a.txt\""));
        assertTrue(r.body().contains("\"name\":\"sub\",\"type\":\"folder\""));
    }

    @Test
    void redirectsFolderWithoutSlash() throws Exception {
        HttpResponse<String> r = send("GET", "/pub/sub", null);
        // A folder path without a trailing slash is redirected with 302 to the same path with a
        // slash added.
        assertEquals(302, r.statusCode());
        assertEquals("/pub/sub/", r.headers().firstValue("Location").orElse(null));
    }

    @Test
    void refusesUnmappedMissingAndUnlisted() throws Exception {
        assertEquals(404, send("GET", "/other/a.txt", null).statusCode());
        // "/pubx" starts with "pub" but is not under it, so mapping matches whole path segments.
        assertEquals(404, send("GET", "/pubx", null).statusCode());
        assertEquals(404, send("GET", "/pub/missing.txt", null).statusCode());
        // the longest mapped prefix wins, and its folder is not listed
        assertEquals("gamma", send("GET", "/pub/hidden/c.txt", null).body());
        // The unlisted folder answers 404, not 403, even though its files are served.
        assertEquals(404, send("GET", "/pub/hidden/", null).statusCode());
    }
}
