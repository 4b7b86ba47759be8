package com.beltevik.sdk.common.ext.internal;

import static androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.ar.impl.ARAndroidFrameModel;
import com.beltevik.sdk.ar.impl.ARAndroidImageSource;
import com.beltevik.sdk.common.ext.FyuseCameraFrame;

import java.util.HashMap;

/** A map of values that belongs to an AR frame model and its camera frame. */
@RestrictTo(LIBRARY_GROUP_PREFIX)
public class ArFrameMap extends HashMap<String, Object> {

    private static final String TAG = "ARFM";

    private ARAndroidFrameModel frameModel;
    private FyuseCameraFrame cameraFrame;

    public ArFrameMap(ARAndroidFrameModel frameModel) {
        this.frameModel = frameModel;

        // unpack the camera image
        ARAndroidImageSource image = frameModel.getImage();
        if(image != null) {
            // The image's parent must be a FyuseCameraFrame, or this cast throws
            // ClassCastException. Without an image, the map carries only the frame model.
            this.cameraFrame = (FyuseCameraFrame)image.getParent();
        }
    }

    /**
     * A map built this way has no frame model, so getFrameModel returns null and finalize deletes
     * nothing.
     */
    public ArFrameMap(FyuseCameraFrame cameraFrame) {
        this.cameraFrame = cameraFrame;
    }

    /**
     * Retrieve the FrameModel from this map.
     *
     * @return A FrameModel if it was present at creation of this instance.
     */
    public ARAndroidFrameModel getFrameModel() {
        return frameModel;
    }

    /**
     * Cast the value from this map. This is an unsafe operation.
     *
     *
     * @param name The name of the key
     * @param defaultVal The default value
     * @param <T> The type that the casted value must have.
     * @return The casted value or the default when no value is present.
     */
    public  <T> T getValue(String name, T defaultVal) {
        Object ref = get(name);
        if(ref != null) {
            // The cast is unchecked, so a wrong T fails with ClassCastException where the caller
            // uses the result. A key mapped to null also yields defaultVal.
            return (T)ref;
        }
        return defaultVal;
    }

    // -- FyuseCameraFrame things

    public FyuseCameraFrame getCameraFrame() {
        return cameraFrame;
    }

    // releases the camera frame, if any

    public void release() {
        // Retain and release are only forwarded; this map keeps no count of its own.
        if(cameraFrame != null) {
            cameraFrame.release();
        }
    }

    // retains the camera frame, if any

    public void retain() {
        if(cameraFrame != null) {
            cameraFrame.retain();
        }
    }

    @Override
    protected void finalize() {
        // finalize deletes the native frame model but never releases the camera frame.
        clear();

        cameraFrame = null;

        if(frameModel != null) {
            frameModel.delete();
        }
        frameModel = null;
    }
}
