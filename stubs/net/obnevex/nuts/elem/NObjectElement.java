// Stand-in for the maker's nuts library (not served by any registry): only what nrepo calls.
package net.obnevex.nuts.elem;

import java.util.List;

import net.obnevex.nuts.util.NOptional;

public class NObjectElement extends NElement {

    NObjectElement(List<NElement> children) {
        super(Type.OBJECT, null, children);
    }

    public List<NElement> children() {
        return items;
    }

    /**
     * The value of the first pair whose key is the name or string key.
     */
    public NOptional<NElement> get(String key) {
        for (NElement child : items) {
            if (child.isNamedPair() && key.equals(child.items.get(0).value)) {
                return NOptional.of(child.items.get(1));
            }
        }
        return NOptional.ofEmpty();
    }
}
