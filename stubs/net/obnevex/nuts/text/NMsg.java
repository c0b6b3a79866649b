// Stand-in for the maker's nuts library (not served by any registry): only what nrepo calls.
package net.obnevex.nuts.text;

import java.util.function.Function;
import java.util.logging.Level;

public class NMsg {
    private final String text;
    private Level level = Level.FINE;

    private NMsg(String text) {
        this.text = text;
    }

    public static NMsg ofPlain(String text) {
        return new NMsg(text);
    }

    /**
     * Formats as String.format does.
     */
    public static NMsg ofC(String format, Object... args) {
        return new NMsg(String.format(format, args));
    }

    /**
     * Replaces each ${name} by the function's value for name ("" for null), in one pass: the
     * values are not scanned again.
     */
    public static NMsg ofV(String format, Function<String, ?> values) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (true) {
            int a = format.indexOf("${", i);
            int b = a < 0 ? -1 : format.indexOf('}', a + 2);
            if (b < 0) {
                sb.append(format, i, format.length());
                return new NMsg(sb.toString());
            }
            Object v = values.apply(format.substring(a + 2, b));
            sb.append(format, i, a).append(v == null ? "" : v);
            i = b + 1;
        }
    }

    public NMsg asInfo() {
        level = Level.INFO;
        return this;
    }

    public NMsg asError() {
        level = Level.SEVERE;
        return this;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return text;
    }
}
