// Stand-in for the shz utility library: only the members this project calls.
package shz;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Collects streams into mutable lists, in encounter order.
 */
public final class ToList {

    private ToList() {
    }

    public static <E> List<E> collect(Stream<? extends E> stream) {
        return explicitCollect(stream, 10);
    }

    /**
     * Like collect, with room for size elements reserved up front.
     */
    public static <E> List<E> explicitCollect(Stream<? extends E> stream, int size) {
        final List<E> list = new ArrayList<>(Math.max(size, 0));
        stream.forEachOrdered(list::add);
        return list;
    }
}
