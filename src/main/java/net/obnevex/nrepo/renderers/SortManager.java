/*
 * Sorts a listing array in place, using a column and a direction read from the request's query
 * string. Directories can optionally be put ahead of files. A new comparator is built on each
 * call, and the sort is stable, so entries that compare equal keep their incoming order.
 */
package net.obnevex.nrepo.renderers;

import java.util.Arrays;
import java.util.Comparator;

import net.obnevex.nrepo.WebResource;

/**
 * Sorts listings by the query's C=N|S|M (name, size, last modified) and O=A|D, name ascending by
 * default.
 */
public class SortManager {

    private final boolean directoriesFirst;

    public SortManager(boolean directoriesFirst) {
        this.directoriesFirst = directoriesFirst;
    }

    public void sort(WebResource[] entries, String queryString) {
        String column = "N";
        boolean ascending = true;
        if (queryString != null) {
            // Parameters may be split by ';' or '&', and the last C= or O= wins. An unknown column
            // falls back to name, and any O value other than exactly "D" means ascending.
            for (String p : queryString.split("[;&]")) {
                if (p.startsWith("C=")) {
                    column = p.substring(2);
                } else if (p.startsWith("O=")) {
                    ascending = !p.substring(2).equals("D");
                }
            }
        }
        Comparator<WebResource> c;
        switch (column) {
            case "S":
                c = Comparator.comparingLong(WebResource::getContentLength);
                break;
            case "M":
                c = Comparator.comparingLong(WebResource::getLastModified);
                break;
            default:
                // Names compare by String natural order, which is case-sensitive, so "B.txt" sorts
                // before "a.txt".
                c = Comparator.comparing(WebResource::getName);
        }
        if (!ascending) {
            c = c.reversed();
        }
        if (directoriesFirst) {
            // The key is false for directories, and false sorts first. The chosen direction
            // applies only within each group, so "C=S;O=D" gives directories by size descending,
            // then files by size descending.
            c = Comparator.comparing((WebResource r) -> !r.isDirectory()).thenComparing(c);
        }
        Arrays.sort(entries, c);
    }
}
