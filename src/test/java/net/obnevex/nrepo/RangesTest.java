/*
 * Unit test of Ranges.parse. Each result is rendered as units:start/end pairs, with -1 for a
 * missing bound, or as null when the header is refused.
 */
package net.obnevex.nrepo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class RangesTest {

    private static String parse(String header) {
        Ranges r = Ranges.parse(new StringReader(header));
        return r == null ? null : r.getUnits() + ":" + r.getEntries().stream()
                .map(e -> e.getStart() + "/" + e.getEnd()).collect(Collectors.joining(","));
    }

    @Test
    void parsesEntriesAndRefusesMalformed() {
        assertEquals("bytes:0/99", parse("bytes=0-99"));
        // An open end such as "200-" gives an end of -1, and a suffix such as "-50" gives a start
        // of -1. A space after the comma is tolerated.
        assertEquals("bytes:200/-1,-1/50", parse("bytes=200-, -50"));
        // Unit names other than bytes are accepted.
        assertEquals("items:5/5", parse("items=5-5"));
        assertNull(parse("bytes"));
        assertNull(parse("=0-1"));
        // These headers are refused: a range with no bounds, a start after its end, non-digit
        // bounds, and a trailing comma.
        assertNull(parse("bytes=-"));
        assertNull(parse("bytes=5-2"));
        assertNull(parse("bytes=a-b"));
        assertNull(parse("bytes=0-1,"));
    }
}
