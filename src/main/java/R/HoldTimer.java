package R;

/**
 * Tracks one held input: a press arms it and sets a deadline of
 * holdLength after the press, a later press while it is held moves the
 * deadline, and a repeat never arms it.
 */
public final class HoldTimer {
    private static final long EXPIRY_TICKS = 70L;

    public long startTime;  // when the press that armed it landed
    public long deadline;
    public boolean active;
    public long expiry;
    public long holdLength;

    /** When the hold ends: never while expiry is Long.MAX_VALUE, else the
     *  later of expiry and the deadline plus 70. */
    public final long holdUntil() {
        // With expiry 120 and deadline 130, the hold lasts until max(120, 200) = 200.
        return expiry != Long.MAX_VALUE
                ? Math.max(expiry, deadline + EXPIRY_TICKS) : Long.MAX_VALUE;
    }

    public final boolean isHeldAt(long tick) { return active && tick < holdUntil(); }

    public final void press(long tick, boolean repeat) {
        // A hold whose time has passed is dropped first, so a fresh press re-arms it but a repeat
        // does nothing.
        if (active && tick >= holdUntil()) active = false;
        if (active) {
            // a press while held moves the deadline and clears the expiry
            deadline = Math.max(tick, startTime + holdLength);
            expiry = Long.MAX_VALUE;
            return;
        }
        if (repeat) return;
        active = true;
        startTime = tick;
        deadline = tick + holdLength;
        expiry = Long.MAX_VALUE;
    }
}
