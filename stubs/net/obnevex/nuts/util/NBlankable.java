// Stand-in for the maker's nuts library (not served by any registry): only what nrepo calls.
package net.obnevex.nuts.util;

public class NBlankable {
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
