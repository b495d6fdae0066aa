// Stand-in for the shz utility library: only the members this project calls.
package shz;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public final class TimeHelp {

    private TimeHelp() {
    }

    /**
     * Formats the instant with a DateTimeFormatter pattern in the system time zone.
     */
    public static String format(Instant instant, String pattern) {
        return DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault()).format(instant);
    }
}
