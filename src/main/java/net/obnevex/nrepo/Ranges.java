package net.obnevex.nrepo;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a collection of request byte-ranges. These are used to serve
 * partial content.
 */
public class Ranges {

    /**
     * The whole content: no units and no entries.
     */
    public static final Ranges FULL = new Ranges("", Collections.emptyList());

    private static final Pattern ENTRY = Pattern.compile("(\\d{0,18})-(\\d{0,18})");

    private final String units;
    private final List<Entry> entries;

    private Ranges(String units, List<Entry> entries) {
        this.units = units;
        this.entries = entries;
    }

    /**
     * Reads a Range header such as "bytes=0-99,200-,-50". An entry "a-" has the end -1, and the
     * suffix "-n" has the start -1 and the end n. Null when the header is malformed.
     */
    public static Ranges parse(StringReader stringReader) {
        StringBuilder header = new StringBuilder();
        try {
            int c;
            while ((c = stringReader.read()) != -1) {
                header.append((char) c);
            }
        } catch (IOException e) {
            return null;
        }
        int eq = header.indexOf("=");
        if (eq <= 0) {
            return null;
        }
        List<Entry> entries = new ArrayList<>();
        for (String spec : header.substring(eq + 1).split(",", -1)) {
            Matcher m = ENTRY.matcher(spec.trim());
            if (!m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
                return null;
            }
            long start = m.group(1).isEmpty() ? -1 : Long.parseLong(m.group(1));
            long end = m.group(2).isEmpty() ? -1 : Long.parseLong(m.group(2));
            if (start >= 0 && end >= 0 && end < start) {
                return null;
            }
            entries.add(new Entry().setStart(start).setEnd(end));
        }
        return new Ranges(header.substring(0, eq).trim(), entries);
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public String getUnits() {
        return units;
    }

    /**
     * Represents an individual byte range, based on the value of a
     * corresponding header.
     */
    public static class Entry {

        private long start;
        private long end;

        public long getStart() {
            return start;
        }

        public Entry setStart(long start) {
            this.start = start;
            return this;
        }

        public long getEnd() {
            return end;
        }

        public Entry setEnd(long end) {
            this.end = end;
            return this;
        }
    }
}
