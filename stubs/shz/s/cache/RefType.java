// Stand-in for the shz utility library: only the members this project calls.
package shz.s.cache;

/**
 * How a cache holds its idle objects.
 */
public enum RefType {
    /** Held until removed. */
    STRONG,
    /** Through a SoftReference: may be cleared when memory runs low. */
    SOFT,
    /** Through a WeakReference: may be cleared at any collection. */
    WEAK
}
