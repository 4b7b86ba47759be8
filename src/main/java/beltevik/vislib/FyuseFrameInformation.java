/*
 * Holds six per-frame values, each with a getter and setter; Fyuse copies them field by field to
 * and from JSON.
 */
package beltevik.vislib;

/** What the recording knew about one frame: its time (s), place in the stream and camera state. */
public class FyuseFrameInformation {
    private double timestamp;
    /**
     * A long, unlike the int fields, and Fyuse reads it back with optLong.
     */
    private long offset;
    private int iso;
    private double exposure;
    /**
     * The only float field, so Fyuse narrows the stored double when it reads it back.
     */
    private float rotation;
    private double blurScore;

    public void setTimestamp(double timestamp) { this.timestamp = timestamp; }
    public double getTimestamp() { return timestamp; }
    public void setOffset(long offset) { this.offset = offset; }
    public long getOffset() { return offset; }
    public void setIso(int iso) { this.iso = iso; }
    public int getIso() { return iso; }
    public void setExposure(double exposure) { this.exposure = exposure; }
    public double getExposure() { return exposure; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public float getRotation() { return rotation; }
    public void setBlurScore(double blurScore) { this.blurScore = blurScore; }
    public double getBlurScore() { return blurScore; }
}
