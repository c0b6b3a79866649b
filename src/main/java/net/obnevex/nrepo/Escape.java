/*
 * Helper that makes text safe for markup: htmlElementContent rewrites its input one character at a
 * time into a new builder.
 */
package net.obnevex.nrepo;

public class Escape {

    public static String xml(String text) {
        return null;
    }

    /**
 * Escapes &amp;, &lt; and &gt; so the string can be used in an HTML content
 * @param entry
 * @return 
 */
    public static String htmlElementContent(String entry) {
        StringBuilder sb = new StringBuilder();
        // A null entry skips the loop, so the result is an empty string rather than null.
        if (entry != null) {
            char[] arr = entry.toCharArray();
            char c;
            for (int i = 0; i < arr.length; i++) {
                c = arr[i];
                // Only &, < and > are replaced; every other character, quotes included, is copied
                // unchanged, so "a<b&c" becomes "a&lt;b&amp;c".
                switch (c) {
                    case '&': {
                        sb.append("&amp;");
                        break;
                    }
                    default: {
                        sb.append(c);
                        break;
                    }
                    case '>': {
                        sb.append("&gt;");
                        break;
                    }
                    case '<': {
                        sb.append("&lt;");
                        break;
                    }
                }
            }
        }
        return sb.toString();
    }

}
