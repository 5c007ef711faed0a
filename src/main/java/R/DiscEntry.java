package R;

/**
 * A supported disc: its SHA-256 (lower-case hex), its size in bytes, and the version of the
 * executable on it (the build the game is made from).
 */
public final class DiscEntry {
    public final String hash;
    public final long size;
    public final Long version;

    public DiscEntry(String hash, long size, Long version) {
        this.hash = hash;
        this.size = size;
        this.version = version;
    }
}
