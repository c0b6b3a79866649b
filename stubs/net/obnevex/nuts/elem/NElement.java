// Stand-in for the maker's nuts library (not served by any registry): the element tree of TSON
// documents, with only what nrepo calls.
package net.obnevex.nuts.elem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.obnevex.nuts.util.NOptional;

public class NElement {
    enum Type {
        STRING, NAME, BOOLEAN, NUMBER, ARRAY, OBJECT, PAIR, UPLET
    }

    final Type type;
    final Object value;
    final List<NElement> items;

    NElement(Type type, Object value, List<NElement> items) {
        this.type = type;
        this.value = value;
        this.items = items;
    }

    static NElement of(Object value) {
        if (value instanceof NElement) {
            return (NElement) value;
        }
        if (value instanceof Boolean) {
            return new NElement(Type.BOOLEAN, value, null);
        }
        return new NElement(Type.STRING, value == null ? null : value.toString(), null);
    }

    public static NObjectElement ofObject(NElement... children) {
        return new NObjectElement(new ArrayList<>(Arrays.asList(children)));
    }

    public static NPairElement ofPair(String key, Object value) {
        return new NPairElement(of(key), of(value));
    }

    public static NArrayElementBuilder ofArrayBuilder() {
        return new NArrayElementBuilder();
    }

    public static NObjectElementBuilder ofObjectBuilder() {
        return new NObjectElementBuilder();
    }

    /**
     * A quoted string.
     */
    public boolean isString() {
        return type == Type.STRING;
    }

    /**
     * A quoted string or a name.
     */
    public boolean isAnyString() {
        return type == Type.STRING || type == Type.NAME;
    }

    public boolean isBoolean() {
        return type == Type.BOOLEAN;
    }

    public boolean isNumber() {
        return type == Type.NUMBER;
    }

    public boolean isObject() {
        return type == Type.OBJECT;
    }

    public boolean isAnyObject() {
        return isObject();
    }

    public boolean isPair() {
        return type == Type.PAIR;
    }

    /**
     * A pair whose key is a name or a string.
     */
    public boolean isNamedPair() {
        return isPair() && items.get(0).isAnyString();
    }

    public boolean isNamedUplet(String name) {
        return type == Type.UPLET && name.equals(value);
    }

    public NOptional<NObjectElement> asObject() {
        return NOptional.of(isObject() ? (NObjectElement) this : null);
    }

    public NOptional<NPairElement> asPair() {
        return NOptional.of(isPair() ? (NPairElement) this : null);
    }

    public NOptional<NPairElement> asNamedPair() {
        return NOptional.of(isNamedPair() ? (NPairElement) this : null);
    }

    public NOptional<NUpletElement> asUplet() {
        return NOptional.of(type == Type.UPLET ? (NUpletElement) this : null);
    }

    /**
     * A name only, not a quoted string.
     */
    public NOptional<NElement> asName() {
        return NOptional.of(type == Type.NAME ? this : null);
    }

    public String stringValue() {
        return value == null ? null : value.toString();
    }

    public NOptional<String> asStringValue() {
        return NOptional.of(isAnyString() ? (String) value : null);
    }

    public NOptional<Boolean> asBooleanValue() {
        return NOptional.of(isBoolean() ? (Boolean) value : null);
    }

    public NOptional<Integer> asIntValue() {
        return NOptional.of(isNumber() ? ((Long) value).intValue() : null);
    }

    /**
     * An array's items, an object's children, or this element alone.
     */
    public List<NElement> toMany() {
        return type == Type.ARRAY || type == Type.OBJECT ? items : List.of(this);
    }
}
