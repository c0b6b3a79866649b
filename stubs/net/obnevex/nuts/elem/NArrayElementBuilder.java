// Stand-in for the maker's nuts library (not served by any registry): only what nrepo calls.
package net.obnevex.nuts.elem;

import java.util.ArrayList;
import java.util.List;

public class NArrayElementBuilder {
    private final List<NElement> items = new ArrayList<>();

    public NArrayElementBuilder add(NElement item) {
        items.add(item);
        return this;
    }

    public NElement build() {
        return new NElement(NElement.Type.ARRAY, null, new ArrayList<>(items));
    }
}
