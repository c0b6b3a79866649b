// Stand-in for the maker's nuts library (not served by any registry): reads the TSON of the
// settings, users and .acl files. Objects {..} and arrays [..] whose items are separated by commas
// or line ends, pairs key: value with a name or "string" key, "strings" with backslash escapes,
// names, true/false, integers and named uplets such as include("a.tson").
package net.obnevex.nuts.elem;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.obnevex.nuts.io.NPath;

public class NElementReader {
    private String text;
    private int pos;

    public static NElementReader ofTson() {
        return new NElementReader();
    }

    public NElement read(NPath path) {
        return read(path.toPath());
    }

    public NElement read(Path path) {
        try {
            return parse(Files.readString(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private NElement parse(String tson) {
        text = tson;
        pos = 0;
        NElement e = readValue();
        skip(true);
        if (pos < text.length()) {
            throw error("unexpected '" + text.charAt(pos) + "'");
        }
        return e;
    }

    private NElement readValue() {
        skip(false);
        if (pos >= text.length()) {
            throw error("missing value");
        }
        char c = text.charAt(pos);
        NElement e;
        if (c == '{') {
            e = new NObjectElement(readItems('}'));
        } else if (c == '[') {
            e = new NElement(NElement.Type.ARRAY, null, readItems(']'));
        } else if (c == '"') {
            e = new NElement(NElement.Type.STRING, readString(), null);
        } else if (c == '-' || Character.isDigit(c)) {
            int start = pos++;
            while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                pos++;
            }
            try {
                e = new NElement(NElement.Type.NUMBER, Long.parseLong(text.substring(start, pos)), null);
            } catch (NumberFormatException ex) {
                throw error("bad number");
            }
        } else if (Character.isLetter(c) || c == '_' || c == '$') {
            int start = pos;
            while (pos < text.length() && isNamePart(text.charAt(pos))) {
                pos++;
            }
            String name = text.substring(start, pos);
            if (pos < text.length() && text.charAt(pos) == '(') {
                e = new NUpletElement(name, readItems(')'));
            } else if (name.equals("true") || name.equals("false")) {
                e = new NElement(NElement.Type.BOOLEAN, Boolean.valueOf(name), null);
            } else {
                e = new NElement(NElement.Type.NAME, name, null);
            }
        } else {
            throw error("unexpected '" + c + "'");
        }
        skip(false);
        if (e.isAnyString() && pos < text.length() && text.charAt(pos) == ':') {
            pos++;
            return new NPairElement(e, readValue());
        }
        return e;
    }

    private static boolean isNamePart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '-' || c == '.';
    }

    private List<NElement> readItems(char close) {
        pos++;
        List<NElement> items = new ArrayList<>();
        while (true) {
            skip(true);
            if (pos >= text.length()) {
                throw error("missing '" + close + "'");
            }
            if (text.charAt(pos) == close) {
                pos++;
                return items;
            }
            items.add(readValue());
        }
    }

    private String readString() {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '"') {
                return sb.toString();
            }
            if (c == '\\' && pos < text.length()) {
                c = text.charAt(pos++);
                switch (c) {
                    case 'n': c = '\n'; break;
                    case 't': c = '\t'; break;
                    case 'r': c = '\r'; break;
                    case 'u': {
                        if (pos + 4 > text.length()) {
                            throw error("bad escape");
                        }
                        c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                        pos += 4;
                        break;
                    }
                }
            }
            sb.append(c);
        }
        throw error("unterminated string");
    }

    /**
     * Skips blanks, and with separators the commas between items too.
     */
    private void skip(boolean separators) {
        while (pos < text.length() && (Character.isWhitespace(text.charAt(pos)) || (separators && text.charAt(pos) == ','))) {
            pos++;
        }
    }

    private IllegalArgumentException error(String msg) {
        return new IllegalArgumentException("invalid tson at offset " + pos + ": " + msg);
    }
}
