package com.beltevik.sdk.processor.internal.job;

import androidx.annotation.RestrictTo;

import beltevik.vislib.Fyuse;
import beltevik.vislib.FyuseSlice;
import beltevik.vislib.FyuseSliceVec;

/**
 * Splits the frames of a fyuse into the slices that are encoded and uploaded one by one, and
 * tells which slice holds the main (middle) frame.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public final class MainFrameHelper {

    /** Frames per slice; a slice is a short clip of consecutive frames. */
    private static final int FRAMES_PER_SLICE = 15;

    private MainFrameHelper() {
    }

    /**
     * @param fromStabilized slices cut from the stabilized video start at its first frame
     * @param singleSlice    one slice over all frames (max resolution upload)
     */
    public static FyuseSliceVec sliceFrames(Fyuse fyuse, boolean fromStabilized, boolean singleSlice) {
        int start = fromStabilized ? 0 : fyuse.getStartFrame();
        int end = Math.min(fyuse.getFrameCount() - 1, fromStabilized ? fyuse.getFrameCount() - 1 : fyuse.getEndFrame());
        int perSlice = singleSlice ? Math.max(1, end - start + 1) : FRAMES_PER_SLICE;
        FyuseSliceVec slices = new FyuseSliceVec();
        int index = 0;
        for (int first = start; first <= end; first += perSlice) {
            FyuseSlice slice = new FyuseSlice();
            slice.setIndex(index++);
            slice.setStart_frame(first);
            slice.setEnd_frame(Math.min(end, first + perSlice - 1));
            slices.add(slice);
        }
        return slices;
    }

    /**
     * @return true when slice {@code sliceIndex} holds the middle frame of the fyuse
     */
    public static boolean isMainFrame(Fyuse fyuse, int sliceIndex) {
        int middle = (fyuse.getStartFrame() + Math.min(fyuse.getFrameCount() - 1, fyuse.getEndFrame())) / 2;
        return (middle - fyuse.getStartFrame()) / FRAMES_PER_SLICE == sliceIndex;
    }
}
