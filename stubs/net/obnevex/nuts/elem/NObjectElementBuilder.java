// Stand-in for the maker's nuts library (not served by any registry): only what nrepo calls.
package net.obnevex.nuts.elem;

import java.util.ArrayList;
import java.util.List;

public class NObjectElementBuilder {
    private final List<NElement> children = new ArrayList<>();

    public NObjectElementBuilder add(String key, String value) {
        children.add(NElement.ofPair(key, value));
        return this;
    }

    public NObjectElement build() {
        return new NObjectElement(new ArrayList<>(children));
    }
}
