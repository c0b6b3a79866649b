// Stand-in for the maker's nuts library (not served by any registry): only what nrepo calls.
package net.obnevex.nuts.elem;

import java.util.List;

import net.obnevex.nuts.util.NOptional;

public class NPairElement extends NElement {

    NPairElement(NElement key, NElement value) {
        super(Type.PAIR, null, List.of(key, value));
    }

    public NElement key() {
        return items.get(0);
    }

    public NElement value() {
        return items.get(1);
    }

    public NOptional<String> name() {
        return key().asStringValue();
    }
}
