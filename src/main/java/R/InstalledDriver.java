package R;

import java.io.File;

/**
 * A title-update package stored for a title (see LegacyDrivers) and what it is worth: a package
 * of 100000 bytes or fewer is no update, only the remains of a failed fetch.
 */
public final class InstalledDriver {
    public enum State {
        READY(true),
        DAMAGED(false);

        public final boolean active;

        State(boolean active) {
            this.active = active;
        }
    }

    public final State state;

    public InstalledDriver(File file) {
        this.state = file.length() > 100000 ? State.READY : State.DAMAGED;
    }
}
