package net.obnevex.nrepo;

import java.io.StringReader;
import java.util.Collections;
import java.util.List;

/**
 * Represents a collection of request byte-ranges. These are used to serve
 * partial content.
 */
public class Ranges {

    /**
     * FULL is a plain instance, so it reports no entries and empty units like any other.
     */
    public static final Ranges FULL = new Ranges();

    /**
     * This throws for every input, including a valid range header.
     */
    public static Ranges parse(StringReader stringReader) {
        throw new IllegalArgumentException("unsupported");
    }

    public List<Entry> getEntries() {
        return Collections.emptyList();
    }

    public String getUnits() {
        return "";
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
