// Stand-in for the shz utility library: only the members this project calls.
package shz.p;

/**
 * Unchecked exception every failure is reported as.
 */
public class PRException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PRException(String message) {
        super(message);
    }

    public PRException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Returns t itself when it is a PRException, otherwise a PRException with t's message and t as
     * its cause.
     */
    public static PRException of(Throwable t) {
        if (t instanceof PRException) {
            return (PRException) t;
        }
        return new PRException(t == null ? null : t.getMessage(), t);
    }
}
