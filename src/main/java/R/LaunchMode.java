package R;

/** What a launch is for: a game, installing one, or something else. */
public enum LaunchMode {
    GAME,
    /**
     * INSTALL makes verifyDisc look the disc up with its install flag set.
     */
    INSTALL,
    OTHER
}
