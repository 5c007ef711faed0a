/*
 * Problem raised when an executable has a supported version but is not the disc's own; the message
 * names both, with no cause.
 */
package R;

public final class ExecutableVersionException extends Problem {
    public final String executable;

    public ExecutableVersionException(String executable, long executableVersion) {
        super(executable + " is version " + executableVersion + ", as supported, but is not the disc's own executable", null);
        this.executable = executable;
    }
}
