package R;

/**
 * A failure the launcher explains to the player in its own words. The message is meant to be
 * shown as it is; the cause, when there is one, is kept for the log.
 */
public class Problem extends Exception {
    public Problem(String message, Throwable cause) {
        super(message, cause);
    }
}
