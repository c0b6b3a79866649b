/*
 * Tests whether a System.nanoTime start stamp is older than a limit, truncating the elapsed time
 * to whole units.
 */
package net.obnevex.nrepo.util;

public class TimeUtils {
    public static boolean isTimedOutMinutes(long nanos, int minutesTimeout) {
        long r = System.nanoTime() - nanos;
        // Example: with a limit of 5, an elapsed time of 5 min 59 s truncates to 5 and is not
        // timed out.
        r /= 1000000000L * 60;
        if (r > minutesTimeout) {
            return true;
        }
        return false;
    }

    public static boolean isTimedOutSeconds(long nanos, int secondsTimeout) {
        long r = System.nanoTime() - nanos;
        r /= 1000000000;
        if (r > secondsTimeout) {
            return true;
        }
        return false;
    }
}
