// Stand-in for the maker's nuts library (not served by any registry): only what nrepo calls.
package net.obnevex.nuts.util;

import java.util.ArrayList;
import java.util.List;

public enum NNameFormat {
    KEBAB_CASE;

    /**
     * Splits at blanks, '_', '-' and lower-to-upper case changes, then joins the lower-cased words
     * with "-": "John Doe" and "johnDoe" both give "john-doe".
     */
    public String format(String name) {
        if (name == null) {
            return null;
        }
        List<String> words = new ArrayList<>();
        StringBuilder w = new StringBuilder();
        char prev = 0;
        for (char c : name.toCharArray()) {
            boolean sep = Character.isWhitespace(c) || c == '_' || c == '-';
            if ((sep || (Character.isUpperCase(c) && Character.isLowerCase(prev))) && w.length() > 0) {
                words.add(w.toString());
                w.setLength(0);
            }
            if (!sep) {
                w.append(Character.toLowerCase(c));
            }
            prev = c;
        }
        if (w.length() > 0) {
            words.add(w.toString());
        }
        return String.join("-", words);
    }
}
