// Stand-in for the maker's nuts library (not served by any registry): a named uplet such as include("a.tson").
package net.obnevex.nuts.elem;

import java.util.List;

public class NUpletElement extends NElement {

    NUpletElement(String name, List<NElement> params) {
        super(Type.UPLET, name, params);
    }

    public List<NElement> params() {
        return items;
    }
}
