package beltevik.vislib;

/** A run of frames of a fyuse [start_frame, end_frame] that is encoded and uploaded as one part. */
public class FyuseSlice {
    private int start_frame;
    private int end_frame;
    private int index;

    public int getStart_frame() { return start_frame; }
    public void setStart_frame(int value) { start_frame = value; }
    public int getEnd_frame() { return end_frame; }
    public void setEnd_frame(int value) { end_frame = value; }
    public int getIndex() { return index; }
    public void setIndex(int value) { index = value; }
}
