package R;

/** What the platform of this app offers beyond the game itself. */
public final class Platform {
    public static final int state = 0;

    /**
     * Whether the game takes downloadable content, which adds the DLC setup step. The content
     * folder on the disc is where that content lives.
     */
    public static final boolean hasDlc = GameTitle.hasContentFolder;
}
