// Stand-in for the maker's nuts library (not served by any registry): only what nrepo calls.
package net.obnevex.nuts.util;

import java.util.ArrayList;
import java.util.List;

public class NStringUtils {

    public static String strip(String s) {
        return s == null ? null : s.strip();
    }

    public static String firstNonBlankStripped(String... values) {
        for (String v : values) {
            if (!NBlankable.isBlank(v)) {
                return v.strip();
            }
        }
        return null;
    }

    /**
     * Joins the non-empty parts with exactly one separator between two of them: pjoin("/", "/", "a/",
     * "/b") gives "/a/b".
     */
    public static String pjoin(String sep, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p == null || p.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                boolean a = sb.toString().endsWith(sep);
                boolean b = p.startsWith(sep);
                if (a && b) {
                    p = p.substring(sep.length());
                } else if (!a && !b) {
                    sb.append(sep);
                }
            }
            sb.append(p);
        }
        return sb.toString();
    }

    public static List<String> split(String value, String separators, boolean trim, boolean ignoreEmpty) {
        List<String> ret = new ArrayList<>();
        if (value == null) {
            return ret;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= value.length(); i++) {
            if (i == value.length() || separators.indexOf(value.charAt(i)) >= 0) {
                String s = trim ? sb.toString().trim() : sb.toString();
                if (!ignoreEmpty || !s.isEmpty()) {
                    ret.add(s);
                }
                sb.setLength(0);
            } else {
                sb.append(value.charAt(i));
            }
        }
        return ret;
    }
}
