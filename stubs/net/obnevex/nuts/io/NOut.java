// Stand-in for the maker's nuts library (not served by any registry): only what nrepo calls.
package net.obnevex.nuts.io;

public class NOut {
    public static void println(Object o) {
        System.out.println(o);
    }
}
