package R;

import kotlin.jvm.internal.Intrinsics;

public final class RunLog {

    public final String lastStep;

    public final boolean faulted;

    public final String backtrace;

    /**
     * Parameter order (lastStep, backtrace, faulted) differs from field order, so callers must
     * pass backtrace second.
     */
    public RunLog(String lastStep, String backtrace, boolean faulted) {
        this.lastStep = lastStep;
        this.faulted = faulted;
        this.backtrace = backtrace;
    }

    /**
     * All three fields take part. The string comparisons tolerate null.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RunLog)) {
            return false;
        }
        RunLog that = (RunLog) other;
        if (!Intrinsics.areEqual(lastStep, that.lastStep)) {
            return false;
        }
        if (faulted != that.faulted) {
            return false;
        }
        if (!Intrinsics.areEqual(backtrace, that.backtrace)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // hashCode calls hashCode on both strings, so values used as hash keys need non-null
        // lastStep and backtrace.
        int ret = lastStep.hashCode() * 31;
        ret = (Boolean.hashCode(faulted) + ret) * 31;
        ret += backtrace.hashCode();
        return ret;
    }

    @Override
    public final String toString() {
        return "RunLog(lastStep=" + lastStep + ", faulted=" + faulted + ", backtrace=" + backtrace + ")";
    }
}
