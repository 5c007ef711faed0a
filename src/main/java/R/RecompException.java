package R;

/**
 * Checked exception with no message or state of its own.
 */
public final class RecompException extends Exception {
}
