// Stand-in for the shz utility library: only the members this project calls.
package shz;

import java.util.UUID;

public final class Help {

    private Help() {
    }

    /**
     * A random (version 4) UUID in its usual 36-character form.
     */
    public static String uuid() {
        return UUID.randomUUID().toString();
    }
}
