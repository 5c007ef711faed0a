package R;

/** What probeImage found out about an image before it is hashed. */
public final class ImageProbe {
    public final String image;
    public final long size;
    public final ImageCoverage coverage;

    public ImageProbe(String image, long size, ImageCoverage coverage) {
        this.image = image;
        this.size = size;
        this.coverage = coverage;
    }

    public final ImageCoverage coverage() {
        return coverage;
    }
}
