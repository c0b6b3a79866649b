/*
 * End-to-end PUT and DELETE tests against a writable "rw" folder and an "ro" folder that is
 * read-only by default. rw holds a users file and a locked subfolder guarded by an ACL. All tests
 * share one server and file tree, so each test works on its own files.
 */
package net.obnevex.nrepo;

import static net.obnevex.nrepo.TestServer.basic;
import static net.obnevex.nrepo.TestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PutDeleteTest {
    private static Path root;

    @BeforeAll
    static void start() throws Exception {
        root = TestServer.start("{\n"
                        + "  appName: \"rw\"\n"
                        + "  allowPartialPut: true\n"
                        + "  folders: {\n"
                        + "    \"rw\": { path: \"ROOT/rw\", readOnly: false }\n"
                        + "    \"ro\": \"ROOT/ro\"\n"
                        + "  }\n"
                        + "}\n",
                "rw/old.txt", "old", "rw/sub/x.txt", "x", "ro/keep.txt", "keep",
                "rw/.nrepo-users.acl", "{ alice: { password: \"secret\" } }",
                "rw/locked/.acl", "{ users: { alice: access } }");
    }

    @Test
    void createsThenReplacesFile() throws Exception {
        // Creating a file answers 201, and replacing it answers 204.
        assertEquals(201, send("PUT", "/rw/new.txt", "first").statusCode());
        assertEquals("first", send("GET", "/rw/new.txt", null).body());
        assertEquals(204, send("PUT", "/rw/new.txt", "second").statusCode());
        assertEquals("second", Files.readString(root.resolve("rw/new.txt")));
    }

    @Test
    void partialPutKeepsRestOfFile() throws Exception {
        Files.writeString(root.resolve("rw/part.txt"), "0123456789");
        // allowPartialPut is on, so "bytes 2-4/10" writes the three body bytes at offsets 2 to 4:
        // "0123456789" becomes "01abc56789".
        assertEquals(204, send("PUT", "/rw/part.txt", "abc", "Content-Range", "bytes 2-4/10").statusCode());
        assertEquals("01abc56789", Files.readString(root.resolve("rw/part.txt")));
        // A malformed Content-Range gives 400 and leaves the file as it was.
        assertEquals(400, send("PUT", "/rw/part.txt", "abc", "Content-Range", "bytes two-4/10").statusCode());
        assertEquals("01abc56789", Files.readString(root.resolve("rw/part.txt")));
    }

    @Test
    void deletesFile() throws Exception {
        assertEquals(204, send("DELETE", "/rw/old.txt", null).statusCode());
        assertFalse(Files.exists(root.resolve("rw/old.txt")));
        // Deleting a file that is already gone gives 404, and deleting the folder "sub", which
        // holds x.txt, gives 409.
        assertEquals(404, send("DELETE", "/rw/old.txt", null).statusCode());
        assertEquals(409, send("DELETE", "/rw/sub", null).statusCode());
    }

    @Test
    void refusesWhatMayNotBeWritten() throws Exception {
        // The string form of a folder leaves it read-only, so writes there answer 405.
        assertEquals(405, send("PUT", "/ro/new.txt", "x").statusCode());
        assertEquals(405, send("DELETE", "/ro/keep.txt", null).statusCode());
        assertTrue(Files.exists(root.resolve("ro/keep.txt")));
        // A PUT whose parent folder does not exist answers 409 rather than creating the folder.
        assertEquals(409, send("PUT", "/rw/nowhere/new.txt", "x").statusCode());
        // ACL files and the users file can be neither written nor deleted, even in a writable
        // folder.
        assertEquals(403, send("PUT", "/rw/new.txt.acl", "{ default: [see, access] }").statusCode());
        assertEquals(403, send("DELETE", "/rw/.nrepo-users.acl", null).statusCode());
        // The locked folder answers 401 to an anonymous request and accepts the same PUT from
        // alice with her password.
        assertEquals(401, send("PUT", "/rw/locked/new.txt", "x").statusCode());
        assertEquals(201, send("PUT", "/rw/locked/new.txt", "x", "Authorization", basic("alice", "secret")).statusCode());
    }
}
