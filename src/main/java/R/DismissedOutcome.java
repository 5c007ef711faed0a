/*
 * Outcome with no fields, reached through the shared INSTANCE object.
 */
package R;

public final class DismissedOutcome extends ErrorTextFormatter {
    public static final DismissedOutcome INSTANCE = new DismissedOutcome();
}
