package R;

/** How much of the supported disc an image holds, judged by its size. */
public enum ImageCoverage {
    /** Exactly the supported disc's size: worth hashing. */
    WHOLE,
    /** Smaller than the supported disc: a copy cut short. */
    PARTIAL,
    /** Larger than the supported disc: not that disc. */
    OVERSIZED
}
