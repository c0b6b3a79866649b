/*
 * Authenticated principal that RootACLConfig builds from the users file. It holds the name, the
 * password as written in that file (compared exactly in resolveUser), and an unmodifiable copy of
 * the groups, so later changes to the caller's set have no effect.
 */
package net.obnevex.nrepo.secu;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DefaultUserPrincipal implements UserPrincipal {
    private String name;
    private String password;
    private Set<String> groups;

    public DefaultUserPrincipal(String name, String password, Set<String> groups) {
        this.name = name;
        this.groups = Collections.unmodifiableSet(new HashSet<>(groups));
        this.password = password;
    }

    public String password() {
        return password;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Set<String> groups() {
        return groups;
    }

    @Override
    public boolean isAnonymous() {
        return false;
    }
}
