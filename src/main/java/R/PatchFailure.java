package R;

/**
 * A failure of the setup's patch job: the title whose update package could not be stored, and
 * why. ErrorTextFormatter.format turns it into the dialog text.
 */
public final class PatchFailure {
    public final String title;
    public final String reason;

    public PatchFailure(String title, String reason) {
        this.title = title;
        this.reason = reason;
    }
}
