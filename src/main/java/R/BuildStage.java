package R;

/** Stages a build goes through. */
public enum BuildStage {
    /**
     * IDLE is declared first, so ordinal 0 means no stage is running.
     */
    IDLE,
    PREPARE,
    TOOLCHAIN,
    RECOMPILE,
    COMPILE,
    LINK
}
