// Stand-in for the maker's nuts library (not served by any registry): only what nrepo calls.
package net.obnevex.nuts.util;

import java.util.NoSuchElementException;
import java.util.function.Function;

public class NOptional<T> {
    private final T value;

    private NOptional(T value) {
        this.value = value;
    }

    public static <T> NOptional<T> of(T value) {
        return new NOptional<>(value);
    }

    public static <T> NOptional<T> ofEmpty() {
        return new NOptional<>(null);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("empty optional");
        }
        return value;
    }

    public T orNull() {
        return value;
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    public <V> NOptional<V> map(Function<? super T, ? extends V> mapper) {
        return value == null ? ofEmpty() : of(mapper.apply(value));
    }
}
