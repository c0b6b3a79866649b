package net.obnevex.nrepo.secu;

public interface AclEntry {
    AclEntry ACCESS_AND_SEE = new AclEntry() {
        @Override
        public boolean canAccess(UserPrincipal username) {
            return true;
        }

        @Override
        public boolean canSee(UserPrincipal username) {
            return true;
        }
    };
    AclEntry SEE_ONLY = new AclEntry() {
        @Override
        public boolean canAccess(UserPrincipal username) {
            return false;
        }

        @Override
        public boolean canSee(UserPrincipal username) {
            return true;
        }
    };
    AclEntry NO = new AclEntry() {
        @Override
        public boolean canAccess(UserPrincipal username) {
            return false;
        }

        @Override
        public boolean canSee(UserPrincipal username) {
            return false;
        }
    };

    boolean canAccess(UserPrincipal username);

    boolean canSee(UserPrincipal username);
}
