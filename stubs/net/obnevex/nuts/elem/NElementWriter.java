// Stand-in for the maker's nuts library (not served by any registry): writes elements as compact JSON.
package net.obnevex.nuts.elem;

public class NElementWriter {

    public static NElementWriter ofJson() {
        return new NElementWriter();
    }

    public String formatPlain(NElement e) {
        StringBuilder sb = new StringBuilder();
        write(e, sb);
        return sb.toString();
    }

    private void write(NElement e, StringBuilder sb) {
        switch (e.type) {
            case BOOLEAN:
            case NUMBER:
                sb.append(e.value);
                break;
            case STRING:
            case NAME:
                quote((String) e.value, sb);
                break;
            case PAIR:
                sb.append('{');
                writePair(e, sb);
                sb.append('}');
                break;
            case OBJECT: {
                sb.append('{');
                String sep = "";
                for (NElement child : e.items) {
                    if (child.isPair()) {
                        sb.append(sep);
                        writePair(child, sb);
                        sep = ",";
                    }
                }
                sb.append('}');
                break;
            }
            default: {
                sb.append('[');
                for (int i = 0; i < e.items.size(); i++) {
                    if (i > 0) {
                        sb.append(',');
                    }
                    write(e.items.get(i), sb);
                }
                sb.append(']');
            }
        }
    }

    private void writePair(NElement pair, StringBuilder sb) {
        quote(pair.items.get(0).stringValue(), sb);
        sb.append(':');
        write(pair.items.get(1), sb);
    }

    private void quote(String s, StringBuilder sb) {
        if (s == null) {
            sb.append("null");
            return;
        }
        sb.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }
}
