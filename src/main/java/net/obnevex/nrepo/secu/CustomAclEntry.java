/*
 * AclEntry whose answers come from an ACL file belonging to a path: ".acl" inside a directory, or
 * a sibling named with the ACL extension for a file. Each canSee or canAccess call first runs
 * reload. reload keeps parsed rules for five minutes, then re-reads them, or sets a fixed delegate
 * for special cases. A fixed delegate answers directly; otherwise the answer comes from user,
 * group or default permission sets. A user rule beats group rules, and group rules beat the
 * defaults.
 */
package net.obnevex.nrepo.secu;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.obnevex.nrepo.util.TimeUtils;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElementReader;
import net.obnevex.nuts.elem.NPairElement;
import net.obnevex.nuts.util.NOptional;

public class CustomAclEntry implements AclEntry {
    private static Pattern pattern = Pattern.compile("^\\s*@(?<type>user|group|default)(?:\\(\"?(?<name>[^\")]+)\"?\\))?\\s*\\{\\s*(?<perms>[a-z,]*)\\s*}.*$");
    private Map<String, Set<Perm>> userPerms = new HashMap<>();
    private Map<String, Set<Perm>> groupPerms = new HashMap<>();
    private Set<Perm> defaultPerms = new HashSet<>();
    private Path basePath;
    private Path filePath;
    private AclEntry delegated;
    /**
     * Set from System.nanoTime at the end of each reload. Together with valid, it decides when the
     * rules are re-read.
     */
    public long loadedOn;
    public boolean valid;

    @Override
    public boolean canAccess(UserPrincipal user) {
        reload();
        AclEntry d = delegated;
        if (d != null) {
            return d.canAccess(user);
        }
        return checkPerm(user, Perm.ACCESS);
    }

    /**
     * A rule for the user's name decides alone, even when it lacks the permission. Example: users
     * has bob:[see] and default has [access], so bob can see but not access. Without a user rule,
     * the first group in the set's iteration order that has a rule decides; the defaults apply
     * only when no rule matches.
     */
    private boolean checkPerm(UserPrincipal user, Perm permKey) {
        Set<Perm> p = userPerms.get(user.name());
        if (p != null) {
            return p.contains(permKey);
        }
        for (String group : user.groups()) {
            p = groupPerms.get(group);
            if (p != null) {
                return p.contains(permKey);
            }
        }
        return defaultPerms.contains(permKey);
    }

    @Override
    public boolean canSee(UserPrincipal user) {
        reload();
        AclEntry d = delegated;
        if (d != null) {
            return d.canSee(user);
        }
        return checkPerm(user, Perm.SEE);
    }


    public CustomAclEntry(Path path) {
        this.basePath = path;
    }

    /**
     * Each child element is read as a name. "see" and "access" match in any letter case, and other
     * names are dropped. Access implies see, so [access] yields {ACCESS, SEE}. Going through a set
     * removes duplicates.
     */
    private List<Perm> asPerms(NElement e) {
        Set<Perm> p = e.toMany().stream().map(x -> x.asName().map(n -> {
            switch (n.stringValue().toLowerCase()) {
                case "see": {
                    return Perm.SEE;
                }
                case "access": {
                    return Perm.ACCESS;
                }
            }
            return null;
        }).orNull()).filter(Objects::nonNull).collect(Collectors.toSet());
        if (p.contains(Perm.ACCESS)) {
            p.add(Perm.SEE);
        }
        return new ArrayList<>(p);
    }


    /**
     * Rules are reused while valid and younger than five minutes. Otherwise the delegate and all
     * sets are reset before the path is inspected again.
     */
    private synchronized void reload() {
        if (valid) {
            if (!TimeUtils.isTimedOutMinutes(loadedOn, 5)) {
                return;
            }
            valid = false;
        }
        delegated = null;
        clear();
        // A path that is itself an ACL file is denied both permissions, so ACL files are neither
        // listed nor accessed.
        if (basePath.toString().endsWith(SimpleSecu.ACL_EXT)) {
            delegated = AclEntry.NO;
            return;
        } else if (!Files.exists(basePath)) {
            delegated = AclEntry.SEE_ONLY;
            return;
        } else {
            filePath = null;
            if (Files.isDirectory(basePath)) {
                filePath = basePath.resolve(".acl");
            } else if (Files.isRegularFile(basePath)) {
                // The file's own name plus the ACL extension, in the same folder. For "lib.jar"
                // the rules file is "lib.jar" followed by the extension.
                filePath = basePath.resolveSibling(basePath.getFileName().getName(0) + SimpleSecu.ACL_EXT);
            }
            if (filePath != null) {
                if (Files.isRegularFile(filePath)) {
                    try {
                        // Only the top-level keys groups, users and default are read; others are
                        // ignored. If the content is not an object, every set stays empty and both
                        // permissions are denied.
                        NElement e = NElementReader.ofTson().read(filePath);
                        if (e != null && e.isAnyObject()) {
                            e.toMany().stream()
                                    .map(x -> x.asNamedPair().orNull())
                                    .filter(Objects::nonNull)
                                    .forEach(pair -> {
                                        String key = pair.name().get();
                                        NElement value = pair.value();
                                        switch (key) {
                                            case "groups": {
                                                populatePerms(value, groupPerms);
                                                break;
                                            }
                                            case "users": {
                                                populatePerms(value, userPerms);
                                                break;
                                            }
                                            case "default": {
                                                defaultPerms.addAll(asPerms(value));
                                                break;
                                            }
                                        }
                                    });
                        }
                    } catch (Exception ex) {
                        // A read or parse failure drops any rules already applied and denies
                        // everything. That result is kept until the next five-minute reload.
                        clear();
                        delegated = AclEntry.NO;
                    }
                } else {
                    // When the path has no rules file, or is neither a directory nor a regular
                    // file, everything is allowed.
                    delegated = AclEntry.ACCESS_AND_SEE;
                }
            } else {
                delegated = AclEntry.ACCESS_AND_SEE;
            }
        }
        loadedOn = System.nanoTime();
        valid = true;
    }

    /**
     * A value that is not an object counts as empty. Each named pair maps a user or group name to
     * its permissions, and a later pair with the same name replaces an earlier one.
     */
    private void populatePerms(NElement obj, Map<String, Set<Perm>> permsMap) {
        obj.asObject().orElse(NElement.ofObject())
                .children().stream().map(NElement::asNamedPair).filter(NOptional::isPresent).map(NOptional::get)
                .forEach(p -> {
                    permsMap.put(p.key().asStringValue().get(), new HashSet<>(asPerms(p.value())));
                });
    }

    private void clear() {
        userPerms.clear();
        groupPerms.clear();
        defaultPerms.clear();
    }

}
