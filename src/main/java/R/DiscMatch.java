package R;

/**
 * How a disc image's SHA-256 compares with the supported disc's. The names are stored in the
 * "discHashes" preference, so they must not change.
 */
public enum DiscMatch {
    SAME,
    DIFFERS
}
