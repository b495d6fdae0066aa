// Stand-in for the shz utility library: only the members this project calls.
package shz;

import java.util.Collection;

/**
 * Blank and empty tests.
 */
public final class R {

    private R() {
    }

    /**
     * True for null and for text that is empty or only whitespace. Any other object is not blank.
     */
    public static boolean isBlank(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            CharSequence cs = (CharSequence) value;
            for (int i = 0; i < cs.length(); i++) {
                if (!Character.isWhitespace(cs.charAt(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static boolean nonBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean nonEmpty(Object[] array) {
        return !isEmpty(array);
    }

    public static boolean nonEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
