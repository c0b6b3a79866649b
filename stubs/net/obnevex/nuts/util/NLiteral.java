// Stand-in for the maker's nuts library (not served by any registry): only what nrepo calls.
package net.obnevex.nuts.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public class NLiteral {
    private final Object value;

    private NLiteral(Object value) {
        this.value = value;
    }

    public static NLiteral of(Object value) {
        return new NLiteral(value);
    }

    public NOptional<LocalDateTime> asLocalDateTime() {
        if (value instanceof Date) {
            return NOptional.of(LocalDateTime.ofInstant(((Date) value).toInstant(), ZoneId.systemDefault()));
        }
        return NOptional.ofEmpty();
    }
}
