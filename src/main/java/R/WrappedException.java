/*
 * IOProblem wrapping an exception; its text is the cause's message, or the cause's toString when
 * that message is null.
 */
package R;

public final class WrappedException extends IOProblem {
    public WrappedException(Exception cause) {
        super(cause.getMessage() == null ? cause.toString() : cause.getMessage(), cause);
    }
}
