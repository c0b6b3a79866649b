/*
 * Checks that RootACLConfig turns a file's sibling ".acl" rule file into an AclEntry whose canSee
 * and canAccess answers follow user, group and default rules. It also checks that an entry reads
 * its rule file again once it is more than five minutes old, moving loadedOn back instead of
 * waiting. perms folds both answers into one string, so each case is a single assertion.
 */
package net.obnevex.nrepo.secu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomAclEntryTest {

    @Test
    void userThenGroupThenDefault(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("f.txt"), "x");
        Files.writeString(dir.resolve("f.txt.acl"), "{\n"
                + "  users: { carol: [see], dave: access }\n"
                + "  groups: { dev: access, ops: [] }\n"
                + "  default: [see]\n"
                + "}\n");
        AclEntry e = new RootACLConfig(dir, "r", "/r").entry(file);
        // a user's own line wins over the groups, which win over the default
        assertEquals("see", perms(e, new DefaultUserPrincipal("carol", "p", Set.of("dev"))));
        // Granting access alone also gives see, as dave's and erin's results show.
        assertEquals("see+access", perms(e, new DefaultUserPrincipal("dave", "p", Set.of("ops"))));
        assertEquals("see+access", perms(e, new DefaultUserPrincipal("erin", "p", Set.of("dev"))));
        // Frank's empty ops list denies everything even though the default grants see, so a
        // matching group with an empty list still overrides the default.
        assertEquals("none", perms(e, new DefaultUserPrincipal("frank", "p", Set.of("ops"))));
        assertEquals("see", perms(e, SimpleSecu.ANONYMOUS));
        // a path with no .acl of its own is open to all
        Path other = Files.writeString(dir.resolve("g.txt"), "y");
        assertEquals("see+access", perms(new RootACLConfig(dir, "r", "/r").entry(other), SimpleSecu.ANONYMOUS));
        // a rule file itself is shown to no one
        assertEquals("none", perms(new RootACLConfig(dir, "r", "/r").entry(dir.resolve("f.txt.acl")), SimpleSecu.ANONYMOUS));
    }

    @Test
    void ruleFileIsReadAgainAfterFiveMinutes(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("f.txt"), "x");
        Path acl = Files.writeString(dir.resolve("f.txt.acl"), "{ default: [] }");
        CustomAclEntry e = (CustomAclEntry) new RootACLConfig(dir, "r", "/r").entry(file);
        assertEquals("none", perms(e, SimpleSecu.ANONYMOUS));
        Files.delete(acl);
        // Moving loadedOn six minutes back, counted in nanoseconds, puts the entry past its
        // five-minute window. This check therefore reloads, finds no rule file and opens the file
        // to all.
        e.loadedOn -= TimeUnit.MINUTES.toNanos(6);
        assertEquals("see+access", perms(e, SimpleSecu.ANONYMOUS));
        Files.writeString(acl, "{ default: [see] }");
        // Moved back again so this check also falls outside the window and reads the rewritten
        // file.
        e.loadedOn -= TimeUnit.MINUTES.toNanos(6);
        assertEquals("see", perms(e, SimpleSecu.ANONYMOUS));
    }

    private static String perms(AclEntry e, UserPrincipal u) {
        boolean see = e.canSee(u);
        boolean access = e.canAccess(u);
        return see ? (access ? "see+access" : "see") : (access ? "access" : "none");
    }
}
