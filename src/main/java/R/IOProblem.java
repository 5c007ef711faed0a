package R;

/** A problem reading or writing a file; unlike a FatalProblem it may pass on another try. */
public class IOProblem extends Problem {
    public IOProblem(String message, Throwable cause) {
        super(message, cause);
    }
}
