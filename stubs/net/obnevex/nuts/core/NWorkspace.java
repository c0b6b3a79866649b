// Stand-in for the maker's nuts library (not served by any registry): no workspace, the running JVM only.
package net.obnevex.nuts.core;

public class NWorkspace {

    public static NWorkspace of() {
        return new NWorkspace();
    }

    public ClassLoader getBootClassLoader() {
        return Thread.currentThread().getContextClassLoader();
    }
}
