// Stand-in for the shz utility library: only the members this project calls.
package shz.s;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.Map;
import java.util.TreeMap;

/**
 * Priority queue over a red-black tree (TreeMap) of buckets. Elements the comparator finds equal
 * share a bucket and are all kept, and leave it in the order they came. Not thread-safe.
 */
public abstract class RedBlackBSTPQueue<E> {
    private final TreeMap<E, Deque<E>> tree;
    private int size;

    RedBlackBSTPQueue(Comparator<E> comparator) {
        this.tree = new TreeMap<>(comparator);
    }

    /**
     * The bucket at the head: the smallest for a min queue, the greatest for a max queue.
     */
    abstract Map.Entry<E, Deque<E>> head(TreeMap<E, Deque<E>> tree);

    public final void offer(E e) {
        tree.computeIfAbsent(e, k -> new ArrayDeque<>()).addLast(e);
        size++;
    }

    /**
     * The head element, or null when empty.
     */
    public final E peek() {
        final Map.Entry<E, Deque<E>> entry = head(tree);
        return entry == null ? null : entry.getValue().peekFirst();
    }

    /**
     * Removes and returns the head element, or null when empty.
     */
    public final E poll() {
        final Map.Entry<E, Deque<E>> entry = head(tree);
        if (entry == null) {
            return null;
        }
        final E e = entry.getValue().pollFirst();
        if (entry.getValue().isEmpty()) {
            tree.remove(entry.getKey());
        }
        size--;
        return e;
    }

    public final int size() {
        return size;
    }

    /**
     * peek and poll give the smallest element.
     */
    public static final class RedBlackBSTMinPQueue<E> extends RedBlackBSTPQueue<E> {
        private RedBlackBSTMinPQueue(Comparator<E> comparator) {
            super(comparator);
        }

        public static <E> RedBlackBSTMinPQueue<E> of(Comparator<E> comparator) {
            return new RedBlackBSTMinPQueue<>(comparator);
        }

        @Override
        Map.Entry<E, Deque<E>> head(TreeMap<E, Deque<E>> tree) {
            return tree.firstEntry();
        }
    }

    /**
     * peek and poll give the greatest element.
     */
    public static final class RedBlackBSTMaxPQueue<E> extends RedBlackBSTPQueue<E> {
        private RedBlackBSTMaxPQueue(Comparator<E> comparator) {
            super(comparator);
        }

        public static <E> RedBlackBSTMaxPQueue<E> of(Comparator<E> comparator) {
            return new RedBlackBSTMaxPQueue<>(comparator);
        }

        @Override
        Map.Entry<E, Deque<E>> head(TreeMap<E, Deque<E>> tree) {
            return tree.lastEntry();
        }
    }
}
