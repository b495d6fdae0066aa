// Stand-in for the shz utility library: only the members this project calls.
package shz.s.stack;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A growable stack of primitive ints.
 */
public final class IArrayStack {
    private int[] data = new int[8];
    private int size;

    private IArrayStack() {
    }

    public static IArrayStack of() {
        return new IArrayStack();
    }

    public void push(int value) {
        if (size == data.length) {
            data = Arrays.copyOf(data, size << 1);
        }
        data[size++] = value;
    }

    /**
     * Removes and returns the top value; throws NoSuchElementException when empty.
     */
    public int pop() {
        if (size == 0) {
            throw new NoSuchElementException();
        }
        return data[--size];
    }

    public boolean isEmpty() {
        return size == 0;
    }
}
