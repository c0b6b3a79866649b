/*
 * Escapes text for HTML or XML markup; xml builds on the element-content escaping and also
 * replaces both quote characters.
 */
package net.obnevex.nrepo.util;

public class Escape {
    /**
     * Escapes &, <, >, " and ' so the result suits XML text and attribute values. Null gives an
     * empty string.
     */
    public static String xml(String s) {
        return htmlElementContent(s).replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Replaces only &, < and >, leaving quotes as they are; null gives an empty string. Example:
     * "a<b&c" becomes "a&lt;b&amp;c", and "&lt;" becomes "&amp;lt;" because every & is converted
     * in a single pass.
     */
    public static String htmlElementContent(String entry) {
        StringBuilder sb = new StringBuilder();
        if (entry != null) {
            for (char c : entry.toCharArray()) {
                switch (c) {
                    case '&': {
                        sb.append("&amp;");
                        break;
                    }
                    // Each case ends in break, so the position of default among the cases has no
                    // effect.
                    default: {
                        sb.append(c);
                        break;
                    }
                    case '<': {
                        sb.append("&lt;");
                        break;
                    }
                    case '>': {
                        sb.append("&gt;");
                        break;
                    }
                }
            }
        }
        return sb.toString();
    }
}
