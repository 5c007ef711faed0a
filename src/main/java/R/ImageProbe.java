package R;

/** What probeImage found out about an image before it is hashed. */
public final class ImageProbe {
    private final ImageCoverage coverage;

    public ImageProbe(ImageCoverage coverage) {
        this.coverage = coverage;
    }

    public final ImageCoverage coverage() {
        return coverage;
    }
}
