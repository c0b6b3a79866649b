// Stand-in for the maker's nuts library (not served by any registry): only what nrepo calls.
package net.obnevex.nuts.util;

public class NStringBuilder {
    private final StringBuilder sb = new StringBuilder();

    public NStringBuilder print(Object o) {
        sb.append(o);
        return this;
    }

    public NStringBuilder append(Object o) {
        return print(o);
    }

    public NStringBuilder println() {
        return print("\n");
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
