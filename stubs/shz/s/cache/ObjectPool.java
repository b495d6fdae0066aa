// Stand-in for the shz utility library: only the members this project calls.
package shz.s.cache;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import shz.p.PRException;

/**
 * A bounded pool of reusable objects. At most capacity objects are lent at once; a borrower waits
 * (fairly) for a free slot. At most maxIdle returned objects are kept idle, held as refType says;
 * an idle object cleared by the garbage collector is dropped without destroy. Objects beyond
 * maxIdle, and idle ones that fail the validator, are destroyed; a failing destroy is ignored.
 */
public class ObjectPool<T> {
    private final Supplier<T> create;
    private final Consumer<T> destroy;
    private final int maxIdle;
    private final RefType refType;
    private final Predicate<T> validator;
    private final Semaphore permits;
    /**
     * Idle objects, most recently returned first.
     */
    private final Deque<Supplier<T>> idle = new ArrayDeque<>();

    /**
     * @param validator tells whether an idle object may still be lent; null means always
     */
    public ObjectPool(Supplier<T> create, Consumer<T> destroy, int capacity, int maxIdle, RefType refType, Predicate<T> validator) {
        if (capacity < 1) {
            throw new IllegalArgumentException("capacity < 1");
        }
        this.create = create;
        this.destroy = destroy;
        this.maxIdle = Math.max(maxIdle, 0);
        this.refType = refType == null ? RefType.STRONG : refType;
        this.validator = validator;
        this.permits = new Semaphore(capacity, true);
    }

    /**
     * Borrows an object, applies func to it and takes it back, also when func throws.
     */
    public <R> R apply(Function<T, R> func) {
        try {
            permits.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw PRException.of(e);
        }
        try {
            final T t = borrow();
            try {
                return func.apply(t);
            } finally {
                giveBack(t);
            }
        } finally {
            permits.release();
        }
    }

    private T borrow() {
        while (true) {
            final Supplier<T> ref;
            synchronized (idle) {
                ref = idle.pollFirst();
            }
            if (ref == null) {
                return create.get();
            }
            final T t = ref.get();
            if (t == null) {
                continue;
            }
            if (validator == null || validator.test(t)) {
                return t;
            }
            destroy(t);
        }
    }

    private void giveBack(T t) {
        synchronized (idle) {
            idle.removeIf(ref -> ref.get() == null);
            if (idle.size() < maxIdle) {
                idle.addFirst(hold(t));
                return;
            }
        }
        destroy(t);
    }

    private Supplier<T> hold(T t) {
        switch (refType) {
            case SOFT:
                return new SoftReference<>(t)::get;
            case WEAK:
                return new WeakReference<>(t)::get;
            default:
                return () -> t;
        }
    }

    private void destroy(T t) {
        if (destroy != null) {
            try {
                destroy.accept(t);
            } catch (RuntimeException ignore) {
            }
        }
    }
}
