// Stand-in for the maker's nuts library (not served by any registry): only what nrepo calls.
package net.obnevex.nuts.text;

public interface NTextArtTextRenderer {
    NText render(NText text);
}
