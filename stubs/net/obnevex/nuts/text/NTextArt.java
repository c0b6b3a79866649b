// Stand-in for the maker's nuts library (not served by any registry): only what nrepo calls.
// No text-art fonts here: the renderer gives the text back as it is.
package net.obnevex.nuts.text;

import net.obnevex.nuts.util.NOptional;

public class NTextArt {

    public static NTextArt of() {
        return new NTextArt();
    }

    public NOptional<NTextArtTextRenderer> getTextRenderer() {
        return NOptional.of(text -> text);
    }
}
