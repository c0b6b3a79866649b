/*
 * Serves message text by handing back the key itself: both getString overloads return the key
 * unchanged and ignore any format arguments, and DEFAULT is a shared instance to call them on.
 */
package net.obnevex.nrepo;

import java.util.Enumeration;
import java.util.Locale;

public class StringManager {

    public static final StringManager DEFAULT = new StringManager();

    public static StringManager getManager(String name, Enumeration<Locale> locales) {
        return null;
    }

    public static StringManager getManager(Class name) {
        return null;
    }

    public String getString(String key) {
        return key;
    }

    public String getString(String key, Object... args) {
        return key;
    }

    public Locale getLocale() {
        return null;
    }
}
