/*
 * Failure outcome holding a reason text; it is compared, hashed and printed by that reason alone.
 */
package R;

public final class FailedOutcome extends ErrorTextFormatter {
    public final String reason;

    public FailedOutcome(String reason) { this.reason = reason; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FailedOutcome)) return false;
        FailedOutcome that = (FailedOutcome) o;
        // areEqual counts two null reasons as equal.
        return kotlin.jvm.internal.Intrinsics.areEqual(reason, that.reason);
    }

    @Override
    public int hashCode() { return reason.hashCode(); }

    @Override
    public String toString() { return "Failed(reason=" + reason + ")"; }
}
