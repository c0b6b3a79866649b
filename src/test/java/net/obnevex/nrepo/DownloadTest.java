/*
 * End-to-end tests of downloads from a server started once for the class, with strong ETags, gzip
 * precompressed copies and ISO-8859-1 as the default file encoding. Each test sends requests
 * through TestServer.send and checks the status, headers and body.
 */
package net.obnevex.nrepo;

import static net.obnevex.nrepo.TestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DownloadTest {

    @BeforeAll
    static void start() throws Exception {
        Path root = TestServer.start("{\n"
                        + "  useStrongETags: true\n"
                        + "  gzip: \"true\"\n"
                        + "  fileEncoding: \"ISO-8859-1\"\n"
                        + "  folders: {\n"
                        + "    \"dl\": \"ROOT/dl\"\n"
                        + "  }\n"
                        + "}\n",
                "dl/digits.txt", "0123456789", "dl/page.html", "<p>plain</p>", "dl/page.html.gz", "zipped");
        // This file is written as raw bytes after start, because TestServer.start writes strings.
        // Its content is the UTF-8 byte order mark followed by "hi".
        Files.write(root.resolve("dl/bom8.txt"), new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'h', 'i'});
    }

    private static String header(HttpResponse<String> r, String name) {
        return r.headers().firstValue(name).orElse(null);
    }

    @Test
    void answersConditionalRequests() throws Exception {
        HttpResponse<String> r = send("GET", "/dl/digits.txt", null);
        // the strong ETag is the hex SHA-1 of "0123456789"
        assertEquals("\"87acec17cd9dcd20a716cc2cf67417b71c8a7016\"", header(r, "ETag"));
        assertEquals(304, send("GET", "/dl/digits.txt", null, "If-None-Match", header(r, "ETag")).statusCode());
        assertEquals(200, send("GET", "/dl/digits.txt", null, "If-None-Match", "\"other\"").statusCode());
        // Sending back the file's own Last-Modified gives 304, while an older date gives a full
        // 200.
        assertEquals(304, send("GET", "/dl/digits.txt", null, "If-Modified-Since", header(r, "Last-Modified")).statusCode());
        assertEquals(200, send("GET", "/dl/digits.txt", null, "If-Modified-Since", "Thu, 01 Jan 2015 00:00:00 GMT").statusCode());
    }

    @Test
    void sendsByteRanges() throws Exception {
        HttpResponse<String> r = send("GET", "/dl/digits.txt", null, "Range", "bytes=2-4");
        assertEquals(206, r.statusCode());
        assertEquals("234", r.body());
        assertEquals("bytes 2-4/10", header(r, "Content-Range"));
        assertEquals("bytes", header(r, "Accept-Ranges"));
        // "-3" is a suffix range that yields the last three bytes, and "8-" runs from offset 8 to
        // the end.
        assertEquals("789", send("GET", "/dl/digits.txt", null, "Range", "bytes=-3").body());
        assertEquals("89", send("GET", "/dl/digits.txt", null, "Range", "bytes=8-").body());
        // A range that starts at the length, 10, cannot be satisfied, so the reply is 416 with "*"
        // and the full length.
        r = send("GET", "/dl/digits.txt", null, "Range", "bytes=10-12");
        assertEquals(416, r.statusCode());
        assertEquals("bytes */10", header(r, "Content-Range"));
        // Both several ranges and a malformed header get the whole file back; only the body is
        // checked here.
        assertEquals("0123456789", send("GET", "/dl/digits.txt", null, "Range", "bytes=0-1,5-6").body());
        assertEquals("0123456789", send("GET", "/dl/digits.txt", null, "Range", "bytes=x").body());
    }

    @Test
    void sendsPrecompressedCopy() throws Exception {
        // Brotli is not served, but gzip is accepted, so the body comes from page.html.gz. The
        // Content-Type still follows page.html.
        HttpResponse<String> r = send("GET", "/dl/page.html", null, "Accept-Encoding", "br, gzip");
        assertEquals("zipped", r.body());
        assertEquals("gzip", header(r, "Content-Encoding"));
        assertEquals("text/html;charset=ISO-8859-1", header(r, "Content-Type"));
        assertEquals("accept-encoding", header(r, "Vary"));
        // A q of 0 refuses gzip, so the plain file is sent without Content-Encoding.
        r = send("GET", "/dl/page.html", null, "Accept-Encoding", "gzip;q=0");
        assertEquals("<p>plain</p>", r.body());
        assertEquals(null, header(r, "Content-Encoding"));
    }

    @Test
    void takesCharsetFromBomOrFileEncoding() throws Exception {
        HttpResponse<String> r = send("GET", "/dl/bom8.txt", null);
        // The BOM gives the charset, and the expected body leaves the BOM out. digits.txt has no
        // BOM, so it falls back to fileEncoding.
        assertEquals("text/plain;charset=UTF-8", header(r, "Content-Type"));
        assertEquals("hi", r.body());
        assertEquals("text/plain;charset=ISO-8859-1", header(send("GET", "/dl/digits.txt", null), "Content-Type"));
    }
}
