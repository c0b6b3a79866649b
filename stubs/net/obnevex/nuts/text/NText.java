// Stand-in for the maker's nuts library (not served by any registry): only what nrepo calls.
package net.obnevex.nuts.text;

public class NText {
    private final String text;

    private NText(String text) {
        this.text = text;
    }

    public static NText of(String text) {
        return new NText(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
