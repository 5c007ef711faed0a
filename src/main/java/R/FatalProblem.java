package R;

/** A problem with the data itself (a damaged or foreign disc image): reading again will not help. */
public final class FatalProblem extends Problem {
    public FatalProblem(String message) {
        super(message, null);
    }
}
