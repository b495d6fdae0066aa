// Stand-in for the shz utility library: only the members this project calls.
package shz;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Builds mutable sets.
 */
public final class ToSet {

    private ToSet() {
    }

    public static <E> Set<E> collect(Stream<? extends E> stream) {
        final Set<E> set = new HashSet<>();
        stream.forEach(set::add);
        return set;
    }

    /**
     * The array's elements in array order, duplicates dropped.
     */
    public static <E> Set<E> asSet(E[] array) {
        return new LinkedHashSet<>(Arrays.asList(array));
    }
}
