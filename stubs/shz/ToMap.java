// Stand-in for the shz utility library: only the members this project calls.
package shz;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a mutable map sized so that the expected number of entries fits without rehashing.
 */
public final class ToMap {
    private final int size;

    private ToMap(int size) {
        this.size = Math.max(size, 0);
    }

    public static ToMap get(int size) {
        return new ToMap(size);
    }

    public <K, V> Map<K, V> build() {
        return new HashMap<>((int) Math.ceil(size / 0.75));
    }
}
