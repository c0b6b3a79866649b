/*
 * Security state for one repository root. It holds the user accounts read from the users file in
 * the root folder and a cache of AclEntry objects keyed by path string. validate reloads the
 * accounts at most once per five minutes. resolveUser calls validate, then matches HTTP Basic
 * credentials against the stored accounts and falls back to SimpleSecu.ANONYMOUS. entry returns
 * the cached AclEntry for a path, which is either a fixed constant or a CustomAclEntry that
 * reloads its own file.
 */
package net.obnevex.nrepo.secu;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.obnevex.nrepo.FolderConfig;
import net.obnevex.nrepo.util.TimeUtils;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElementReader;
import net.obnevex.nuts.elem.NObjectElement;
import net.obnevex.nuts.elem.NPairElement;
import net.obnevex.nuts.log.NLog;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NStringBuilder;

public class RootACLConfig {
    private FolderConfig folderConfig;

    public long loadedOn;
    public final Map<String, DefaultUserPrincipal> users = new HashMap<>();
    public final Map<String, AclEntry> entries = new ConcurrentHashMap<>();
    public final Path path;
    public final String webPath;
    public final String webPathFull;
    public boolean valid;

    public RootACLConfig(Path path, String webPath, String webPathFull) {
        this.path = path;
        this.webPath = webPath;
        this.webPathFull = webPathFull;
    }

    public AclEntry entry(Path path) {
        // The first result for a path is kept for good. A constant chosen because no ACL file
        // existed stays even if one is created later, whereas a CustomAclEntry re-reads its file
        // itself.
        return entries.computeIfAbsent(path.toString(), c -> loadAclFile(path));
    }

    /**
     * Makes the same checks as CustomAclEntry.reload, but returns a CustomAclEntry only when a
     * rules file exists; in every other case it returns a shared constant.
     */
    private AclEntry loadAclFile(Path path) {
        if (path.toString().endsWith(SimpleSecu.ACL_EXT)) {
            return AclEntry.NO;
        } else if (!Files.exists(path)) {
            return AclEntry.SEE_ONLY;
        } else {
            Path aclFile = null;
            if (Files.isDirectory(path)) {
                aclFile = path.resolve(".acl");
            } else {
                aclFile = path.resolveSibling(path.getFileName().getName(0) + SimpleSecu.ACL_EXT);
            }
            if (Files.isRegularFile(aclFile)) {
                return new CustomAclEntry(path);
            } else {
                return AclEntry.ACCESS_AND_SEE;
            }
        }
    }

    /**
     * Synchronized, so concurrent callers wait for a single reload. The users map is cleared
     * before reading. If the read throws, valid stays false and the next call retries.
     */
    public synchronized RootACLConfig validate() {
        if (valid) {
            if (!TimeUtils.isTimedOutMinutes(loadedOn, 5)) {
                return this;
            }
            valid = false;
        }
        users.clear();
        loadedOn = System.nanoTime();
        Path configFile = path.resolve(SimpleSecu.USERS);

        if (Files.isRegularFile(configFile)) {
            // The file must hold an object. Each named pair maps a non-blank user name to an
            // object with "password" and "groups" keys, and other keys are ignored.
            NObjectElement object = NElementReader.ofTson().read(configFile).asObject().orNull();
            if (object != null) {
                for (NElement child : object.children()) {
                    if (child.isNamedPair()) {
                        NPairElement p = child.asPair().get();
                        String user = p.key().asStringValue().orNull();
                        if (!NBlankable.isBlank(user)) {
                            NObjectElement value = p.value().asObject().orNull();
                            if (value != null) {
                                String password = null;
                                List<String> groups = new ArrayList<>();
                                for (NElement e : value.children()) {
                                    if (e.isNamedPair()) {
                                        NPairElement p2 = e.asPair().get();
                                        String k = p2.key().asStringValue().orNull();
                                        if (k != null) {
                                            NElement value2 = p2.value();
                                            switch (k) {
                                                case "password": {
                                                    password = value2.asStringValue().orNull();
                                                    break;
                                                }
                                                case "groups": {
                                                    // toMany accepts a single value or an array, and
                                                    // non-string items are skipped.
                                                    for (NElement nElement : value2.toMany()) {
                                                        if (nElement.isAnyString()) {
                                                            groups.add(nElement.asStringValue().get());
                                                        }
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // An account without a password is dropped. When two names
                                // normalize to the same key, the first one read is kept.
                                if (password != null) {
                                    DefaultUserPrincipal pp = new DefaultUserPrincipal(user, password, new HashSet<>(groups));
                                    String n = SimpleSecu.normalizeUsername(pp.name());
                                    if (users.containsKey(n)) {
                                        continue;
                                    }
                                    users.put(n, pp);
                                }
                            }
                        }
                    }
                }
            }
        }
        valid = true;
        // The log lists each loaded user and its groups, but not the passwords.
        NStringBuilder sb = new NStringBuilder();
        sb.print("loaded config ").print(webPathFull).print(" => ").print(path).print(" :");
        for (Map.Entry<String, DefaultUserPrincipal> e : users.entrySet()) {
            sb.println().append("\t")
                    .print(e.getKey()).print(" : ").print(" groups = ").print(e.getValue().groups());
        }
        NLog.of(RootACLConfig.class).log(NMsg.ofPlain(sb.toString()).asInfo());
        return this;
    }

    public UserPrincipal resolveUser(HttpServletRequest request) {
        validate();
        // When the request carries no Basic credentials, the result is null. The lookup uses the
        // same normalization as storage, and the password must be exactly equal. Any mismatch
        // yields the anonymous principal.
        UserResolver.UserAndPassword s = UserResolver.resolveBasicAuthUser(request);
        if (s != null) {
            DefaultUserPrincipal u = users.get(SimpleSecu.normalizeUsername(s.username));
            if (u != null && Objects.equals(u.password(), s.password)) {
                return u;
            }
        }
        return SimpleSecu.ANONYMOUS;
    }
}
