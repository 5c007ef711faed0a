package R;

/** An image as packed ARGB ints (0xAARRGGBB), row by row: pixels[y * width + x]. */
public final class RgbImage {
    public final int width;
    public final int height;
    public final int[] pixels;

    public RgbImage(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }
}
