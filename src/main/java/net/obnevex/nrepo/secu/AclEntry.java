/*
 * Permission check for one path, giving two separate yes/no answers per user: whether the entry
 * may be seen and whether it may be accessed. The three constants cover the fixed outcomes (both
 * allowed, seeing only, neither) that CustomAclEntry and RootACLConfig return without reading any
 * ACL file.
 */
package net.obnevex.nrepo.secu;

public interface AclEntry {
    AclEntry ACCESS_AND_SEE = new AclEntry() {
        @Override
        public boolean canAccess(UserPrincipal user) {
            return true;
        }

        @Override
        public boolean canSee(UserPrincipal user) {
            return true;
        }
    };
    AclEntry SEE_ONLY = new AclEntry() {
        @Override
        public boolean canAccess(UserPrincipal user) {
            return false;
        }

        @Override
        public boolean canSee(UserPrincipal user) {
            return true;
        }
    };
    AclEntry NO = new AclEntry() {
        @Override
        public boolean canAccess(UserPrincipal user) {
            return false;
        }

        @Override
        public boolean canSee(UserPrincipal user) {
            return false;
        }
    };

    boolean canAccess(UserPrincipal user);

    boolean canSee(UserPrincipal user);
}
