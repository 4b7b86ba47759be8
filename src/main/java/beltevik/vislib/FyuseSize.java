/*
 * An immutable width and height stored as doubles; the int constructor widens exactly, so whole
 * pixel sizes are kept unchanged.
 */
package beltevik.vislib;

/** A width and height in pixels. */
public class FyuseSize {
    private final double width;
    private final double height;

    public FyuseSize(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public FyuseSize(int width, int height) {
        this((double) width, (double) height);
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
