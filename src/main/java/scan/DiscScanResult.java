package scan;

import java.io.File;
import java.util.List;

/** What the disc search found: the disc images, in the order they were found. */
public final class DiscScanResult {
    public final List<File> files;

    public DiscScanResult(List<File> files) {
        this.files = files;
    }
}
