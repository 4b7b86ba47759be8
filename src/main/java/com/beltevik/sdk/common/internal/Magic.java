/*
 * Holds a fyuse's capture and display settings as plain mutable fields with no checks between
 * them. Setters store values as given, so keeping them consistent (start before end, slices inside
 * the frame range) rests on whoever fills the object. Slices live in a list of {start, end, index}
 * triples. The slice lookups fall back to the whole fyuse's frame range for a slice number outside
 * the list. Unset frame numbers are -1, the strings start empty rather than null, and bounds stays
 * null until set.
 */
package com.beltevik.sdk.common.internal;

import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.List;

/**
 * How a fyuse was captured and is shown: its frame range and slices, frame and camera sizes,
 * direction of capture, gravity and rotation, loop and stabilization data. Filled from the
 * server's descriptor (DescriptorBuilder) or a local fyuse (DescriptorBuilder2).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class Magic {

    /**
     * -1 marks a frame number not yet set; the slice lookups return it unchanged for an unknown
     * slice.
     */
    private int startFrame = -1;
    private int endFrame = -1;
    /**
     * Each entry is {start frame, end frame, index} in the order addSlice was called; the list
     * position is the slice number.
     */
    private final List<int[]> slices = new ArrayList<>();
    private int thumbSlice = 0;
    private int thumbnailIndex = 0;
    private int numProcessedFrames = 0;
    private int width;
    private int height;
    private int cameraWidth;
    private int cameraHeight;
    private float directionX;
    private float directionY;
    private float gravityX;
    private float gravityY;
    private float curvature;
    /**
     * Starts at 1, unlike the other numeric fields, which start at 0.
     */
    private float globalScale = 1f;
    /**
     * Kept as an int; isFromFrontCamera counts any non-zero value as the front camera.
     */
    private int frontCamera;
    private boolean android;
    private boolean horiz;
    private int rotationMode;
    private int flags;
    /**
     * Null until setBounds; the array is stored and returned by reference, so a change made
     * through either side is seen by both.
     */
    private int[] bounds;
    private int stabilizationDataFrameOffset;
    private boolean loopClosed;
    /**
     * -1 until set, and kept apart from loopClosed, which setting it does not change.
     */
    private int loopClosedEndFrame = -1;
    private String deviceId = "";
    private String uniqueDeviceId = "";

    public int getStartFrame() { return startFrame; }
    public void setStartFrame(int startFrame) { this.startFrame = startFrame; }
    public int getEndFrame() { return endFrame; }
    public void setEndFrame(int endFrame) { this.endFrame = endFrame; }

    public int getSlicesLength() {
        return slices.size();
    }

    public void setSlicesLength(int length) {
        // Only empties the list; slices are then added one at a time with addSlice, so slice
        // numbers restart at 0.
        slices.clear();
    }

    public void addSlice(int start, int end, int index) {
        slices.add(new int[]{start, end, index});
    }

    /** The first frame of the slice; the fyuse's first frame when there is no such slice. */
    public int getSliceStartFrame(int slice) {
        // Example: with slices {0,30,0} and {31,60,1}, slice 1 gives 31, while slice 2 or -1 gives
        // startFrame.
        return slice >= 0 && slice < slices.size() ? slices.get(slice)[0] : startFrame;
    }

    /** The last frame of the slice; the fyuse's last frame when there is no such slice. */
    public int getSliceEndFrame(int slice) {
        return slice >= 0 && slice < slices.size() ? slices.get(slice)[1] : endFrame;
    }

    public int getThumbSlice() { return thumbSlice; }
    public void setThumbSlice(int thumbSlice) { this.thumbSlice = thumbSlice; }
    public int getThumbnailIndex() { return thumbnailIndex; }
    public void setThumbnailIndex(int thumbnailIndex) { this.thumbnailIndex = thumbnailIndex; }
    public int getNumProcessedFrames() { return numProcessedFrames; }
    public void setNumProcessedFrames(int numProcessedFrames) { this.numProcessedFrames = numProcessedFrames; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public int getCameraWidth() { return cameraWidth; }
    public void setCameraWidth(int cameraWidth) { this.cameraWidth = cameraWidth; }
    public int getCameraHeight() { return cameraHeight; }
    public void setCameraHeight(int cameraHeight) { this.cameraHeight = cameraHeight; }
    public float getDirectionX() { return directionX; }
    public void setDirectionX(float directionX) { this.directionX = directionX; }
    public float getDirectionY() { return directionY; }
    public void setDirectionY(float directionY) { this.directionY = directionY; }

    /** Swipes follow the direction of capture. */
    public float getSwipeDirectionX() { return directionX; }
    /**
     * Reads the same field as getDirectionY, so any setDirectionY call changes it too.
     */
    public float getSwipeDirectionY() { return directionY; }

    /** A capture that moved along its axes' positive direction. */
    public boolean isForward() { return directionX + directionY >= 0; }

    public float getGravityX() { return gravityX; }
    public void setGravityX(float gravityX) { this.gravityX = gravityX; }
    public float getGravityY() { return gravityY; }
    public void setGravityY(float gravityY) { this.gravityY = gravityY; }
    public float getCurvature() { return curvature; }
    public void setCurvature(float curvature) { this.curvature = curvature; }
    public float getGlobalScale() { return globalScale; }
    public void setGlobalScale(float globalScale) { this.globalScale = globalScale; }
    public boolean isFromFrontCamera() { return frontCamera != 0; }
    public void setFrontCamera(int frontCamera) { this.frontCamera = frontCamera; }
    public boolean isAndroid() { return android; }
    public void setAndroid(boolean android) { this.android = android; }
    public boolean getHoriz() { return horiz; }
    public void setHoriz(boolean horiz) { this.horiz = horiz; }
    public int getRotationMode() { return rotationMode; }
    /**
     * Same field as getRotationMode; setRotation_mode is the only setter for both.
     */
    public int getRotation_mode() { return rotationMode; }
    public void setRotation_mode(int rotationMode) { this.rotationMode = rotationMode; }
    public int getFlags() { return flags; }
    public void setFlags(int flags) { this.flags = flags; }
    public int[] getBounds() { return bounds; }
    public void setBounds(int[] bounds) { this.bounds = bounds; }
    public int getStabilizationDataFrameOffset() { return stabilizationDataFrameOffset; }
    public void setStabilizationDataFrameOffset(int offset) { this.stabilizationDataFrameOffset = offset; }
    public boolean isLoopClosed() { return loopClosed; }
    public void setLoopClosed(boolean loopClosed) { this.loopClosed = loopClosed; }
    public int getLoopClosedEndFrame() { return loopClosedEndFrame; }
    public void setLoopClosedEndFrame(int frame) { this.loopClosedEndFrame = frame; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getUniqueDeviceId() { return uniqueDeviceId; }
    public void setUniqueDeviceId(String uniqueDeviceId) { this.uniqueDeviceId = uniqueDeviceId; }
}
