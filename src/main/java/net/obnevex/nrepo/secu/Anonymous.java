/*
 * Fixed principal with the name "anonymous", an empty group set, and isAnonymous true. In
 * CustomAclEntry it matches only a user rule named "anonymous" or the default rules.
 */
package net.obnevex.nrepo.secu;

import java.util.Collections;
import java.util.Set;

public class Anonymous implements UserPrincipal {
    @Override
    public String name() {
        return "anonymous";
    }

    @Override
    public Set<String> groups() {
        return Collections.emptySet();
    }

    @Override
    public boolean isAnonymous() {
        return true;
    }
}
