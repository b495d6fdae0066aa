// Stand-in for the shz utility library: only the members this project calls.
package shz.p;

/**
 * Result of a service call: whether it succeeded, and its data.
 */
public final class Response<T> {
    private final boolean ok;
    private final T data;

    private Response(boolean ok, T data) {
        this.ok = ok;
        this.data = data;
    }

    public static <T> Response<T> of(boolean ok) {
        return new Response<>(ok, null);
    }

    public static <T> Response<T> ok() {
        return new Response<>(true, null);
    }

    public static <T> Response<T> ok(T data) {
        return new Response<>(true, data);
    }

    public boolean isOk() {
        return ok;
    }

    public T getData() {
        return data;
    }
}
