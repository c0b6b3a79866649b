/*
 * End-to-end listing tests for a folder that holds the configured XSLT file. The listing is built
 * as XML with a directory attribute, entries and the readme, and that stylesheet transforms it. A
 * folder without the file gets the default HTML listing with JSON, so the stylesheet is not
 * inherited by subfolders.
 */
package net.obnevex.nrepo;

import static net.obnevex.nrepo.TestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XsltListingTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start("{\n"
                        + "  list: true\n"
                        + "  localXsltFile: \"listing.xsl\"\n"
                        + "  readmeFile: \"README.txt\"\n"
                        + "  folders: { \"x\": \"ROOT/x\" }\n"
                        + "}\n",
                "x/listing.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                        + "<xsl:output method=\"html\"/>"
                        + "<xsl:template match=\"/listing\"><html><body><h1><xsl:value-of select=\"@directory\"/></h1>"
                        + "<xsl:for-each select=\"entries/entry\"><a href=\"{@urlPath}\"><xsl:value-of select=\".\"/></a>"
                        + "|<xsl:value-of select=\"@type\"/>/<xsl:value-of select=\"@size\"/>;</xsl:for-each>"
                        + "<pre><xsl:value-of select=\"readme\"/></pre></body></html></xsl:template></xsl:stylesheet>",
                "x/README.txt", "Read <me> & more",
                "x/a b.txt", "ab",
                "x/sub/c.txt", "c",
                "x/secret.txt", "s", "x/secret.txt.acl", "{ default: [] }");
    }

    @Test
    void listsThroughLocalXsltWithReadme() throws Exception {
        HttpResponse<String> r = send("GET", "/x/", null);
        assertEquals(200, r.statusCode());
        assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        // The directory attribute is the folder's web path with a trailing slash.
        assertTrue(r.body().contains("<h1>/x/</h1>"), r.body());
        // The space in the name is percent-encoded in urlPath, and a file entry carries type
        // "file" and its size in bytes.
        assertTrue(r.body().contains("<a href=\"/x/a%20b.txt\">a b.txt</a>|file/2;"), r.body());
        // A folder entry has type "dir", no size, and no trailing slash in urlPath.
        assertTrue(r.body().contains("<a href=\"/x/sub\">sub</a>|dir/;"), r.body());
        // The stylesheet's html output escapes the README text.
        assertTrue(r.body().contains("<pre>Read &lt;me&gt; &amp; more</pre>"), r.body());
        // secret.txt has an ACL that grants no default rights, so it is left out. The check also
        // covers the name of its .acl file.
        assertFalse(r.body().contains("secret"), r.body());
    }

    @Test
    void folderWithoutXsltGetsHtmlListing() throws Exception {
        String body = send("GET", "/x/sub/", null).body();
        // The default listing carries this marker comment ahead of its JSON.
        assertTrue(body.contains("<!--@json-listing-->"));
        assertTrue(body.contains("\"name\":\"c.txt\""));
    }
}
