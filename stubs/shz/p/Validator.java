// Stand-in for the shz utility library: only the members this project calls.
package shz.p;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import shz.R;

/**
 * Checks that throw PRException, and the tests behind them.
 */
public final class Validator {

    private Validator() {
    }

    /**
     * Throws when the condition is true.
     */
    public static void requireNon(boolean condition) {
        if (condition) {
            throw new PRException("condition not met");
        }
    }

    /**
     * Throws with the message String.format(format, args) when the condition is true.
     */
    public static void requireNon(boolean condition, String format, Object... args) {
        if (condition) {
            throw new PRException(args == null || args.length == 0 ? format : String.format(format, args));
        }
    }

    /**
     * Throws when the value is null or blank text.
     */
    public static void requireNonBlank(Object value) {
        if (R.isBlank(value)) {
            throw new PRException("value is blank");
        }
    }

    public static void requireNonEmpty(Collection<?> collection) {
        if (isEmpty(collection)) {
            throw new PRException("collection is empty");
        }
    }

    public static void requireNonAnyNull(Object... values) {
        if (values == null) {
            throw new PRException("values are null");
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) {
                throw new PRException("value " + i + " is null");
            }
        }
    }

    /**
     * True when any value is null, an empty collection, map or array, or blank text.
     */
    public static boolean isAnyEmpty(Object... values) {
        if (values == null) {
            return true;
        }
        for (Object value : values) {
            if (value == null || R.isBlank(value)
                    || value instanceof Collection && ((Collection<?>) value).isEmpty()
                    || value instanceof Map && ((Map<?, ?>) value).isEmpty()
                    || value.getClass().isArray() && Array.getLength(value) == 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean nonBlank(String s) {
        return !R.isBlank(s);
    }
}
