/*
 * Identity of a requester: name, group memberships, and whether it is anonymous.
 */
package net.obnevex.nrepo.secu;

import java.util.Set;

public interface UserPrincipal {
    String name();

    Set<String> groups();

    boolean isAnonymous();
}
