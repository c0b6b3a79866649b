/*
 * End-to-end access-control tests. A users file at the folder root holds passwords and groups. A
 * folder .acl and per-file .acl files grant "see" and "access" rights to named users, to groups,
 * or by default.
 */
package net.obnevex.nrepo.secu;

import static net.obnevex.nrepo.TestServer.basic;
import static net.obnevex.nrepo.TestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.obnevex.nrepo.TestServer;

class AclTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start("{ appName: \"acl-repo\", list: true, folders: { \"repo\": \"ROOT/repo\" } }",
                "repo/.nrepo-users.acl", "{ alice: { password: \"secret\", groups: [staff] }, bob: { password: \"pw\" } }",
                "repo/private/.acl", "{ users: { alice: access } }",
                "repo/private/p.txt", "private",
                "repo/open.txt", "open",
                "repo/staff.txt", "staff only",
                "repo/staff.txt.acl", "{ groups: { staff: [access] }, default: [see] }",
                "repo/secret.txt", "secret",
                "repo/secret.txt.acl", "{ default: [] }");
    }

    @Test
    void folderAclRefusesAnonymousAndLetsUserIn() throws Exception {
        HttpResponse<String> r = send("GET", "/repo/private/", null);
        assertEquals(401, r.statusCode());
        // The Basic realm is the appName.
        assertEquals("Basic realm=\"acl-repo\"", r.headers().firstValue("WWW-Authenticate").orElse(null));
        // bob is a valid user but is not named in the ACL, and both that case and a wrong password
        // answer 401, not 403.
        assertEquals(401, send("GET", "/repo/private/", null, "Authorization", basic("bob", "pw")).statusCode());
        assertEquals(401, send("GET", "/repo/private/", null, "Authorization", basic("alice", "wrong")).statusCode());
        // "Alice" with a capital letter is let in, so user names match without regard to case.
        r = send("GET", "/repo/private/", null, "Authorization", basic("Alice", "secret"));
        assertEquals(200, r.statusCode());
        assertTrue(r.body().contains("\"name\":\"p.txt\""));
    }

    @Test
    void fileAclGuardsFile() throws Exception {
        assertEquals("open", send("GET", "/repo/open.txt", null).body());
        // staff.txt grants only "see" by default, so an anonymous read is refused. alice gets in
        // through her staff group.
        assertEquals(401, send("GET", "/repo/staff.txt", null).statusCode());
        assertEquals("staff only", send("GET", "/repo/staff.txt", null, "Authorization", basic("alice", "secret")).body());
        // ACL files and the users file are never served, even to a user who has access.
        assertEquals(401, send("GET", "/repo/staff.txt.acl", null, "Authorization", basic("alice", "secret")).statusCode());
        assertEquals(401, send("GET", "/repo/.nrepo-users.acl", null).statusCode());
    }

    @Test
    void listingHidesWhatUserCannotSee() throws Exception {
        String body = send("GET", "/repo/", null).body();
        assertTrue(body.contains("\"name\":\"open.txt\""));
        // A default "see" keeps staff.txt in the listing even though it cannot be read
        // anonymously.
        assertTrue(body.contains("\"name\":\"staff.txt\""));
        // An empty default hides secret.txt, and no .acl names appear in the listing.
        assertFalse(body.contains("\"name\":\"secret.txt\""));
        assertFalse(body.contains(".acl"));
    }
}
