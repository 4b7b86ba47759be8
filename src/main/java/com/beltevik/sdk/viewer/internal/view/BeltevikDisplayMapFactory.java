package com.beltevik.sdk.viewer.internal.view;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.FyuseSDK;
import com.beltevik.sdk.common.internal.Magic;
import com.beltevik.sdk.common.internal.coroutines.MathUtil;
import com.beltevik.sdk.viewer.internal.load.model.FyuseData;

/**
 * Creates DisplayMapBackend instances
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class BeltevikDisplayMapFactory {
    /**
     * Whether the native display map is used
     */
    public static boolean useNative;
    private static final String TAG = "BeltevikDisplayMap";

    /**
     * create DisplayMapBackend for the viewable range of given FyuseData
     *
     * @param fyuseData an instance of FyuseData
     * @param perspective takes a value between 0 and 1(reversed). A negative perspective uses the thumbnail index
     * @return the backend, or null when the native display map is not available
     */
    public static DisplayMapBackend createDisplayMap(FyuseData fyuseData, float perspective) {
        // The viewable range is taken from the data's own start and end frames.
        return createDisplayMapInRange(fyuseData, fyuseData.getStartFrame(), fyuseData.getEndFrame(), perspective);
    }

    /**
     * create DisplayMapBackend with given range and a perspective value
     *
     *
     * @param fyuseData FyuseData to use
     * @param startFrame start Frame Number
     * @param endFrame end Frame Number
     * @param perspective takes a value between 0 and 1(reversed). A negative perspective uses the thumbnail index
     * @return the backend, or null when the native display map is not available
     */
    public static DisplayMapBackend createDisplayMapInRange(FyuseData fyuseData, int startFrame, int endFrame, float perspective) {
        // The target is bounded by the viewable frames of the data, not by the startFrame and
        // endFrame passed here.
        if (fyuseData == null || fyuseData.getMagic() == null) return null;
        int target = mapPerspectiveToFrame(fyuseData, perspective);

        return createDisplayMapForFrames(fyuseData, startFrame, endFrame, target);
    }

    /**
     * create DisplayMapBackend with given range and a target frame number
     *
     * @param fyuseData FyuseData to use
     * @param startFrame start Frame Number
     * @param endFrame end Frame Number
     * @param target target frame number
     * @return the backend, or null when the native display map is not available or the data has no Magic
     */
    public static DisplayMapBackend createDisplayMapForFrames(FyuseData fyuseData, int startFrame, int endFrame, int target) {
        // Only the static useNative flag is checked here; isNativeSupported is not consulted.
        if (!useNative) return null;
        DisplayMapBackend backend = newNativeDisplayMap();
        // Null data or data without Magic yields null, even when the native class exists.
        if (backend == null || fyuseData == null || fyuseData.getMagic() == null) return null;
        Magic magic = fyuseData.getMagic();
        backend.initialize(target,
                magic.getSwipeDirectionX(),
                magic.getSwipeDirectionY(),
                startFrame,
                endFrame,
                magic.isLoopClosed(),
                magic.getCurvature());
        return backend;
    }

    /**
     * @return true if SDK is enabled and Native DisplayMap Class is found
     */
    public static boolean isNativeSupported() {
        // A support level of 0 returns false without looking up the class.
        if (FyuseSDK.getSdkSupport() == 0) return false;
        try {
            Class.forName("com.beltevik.sdk.viewer.view.NativeDisplayMap");
            return true;
        } catch (ClassNotFoundException e) {
            DLog.debug(TAG, "NativeDisplayMap not found, use legacy logic");
            return false;
        }
    }



    /**
     * return largest viewable frame number, limited by the endFrameNumber in Magic
     */
    private static int clampEndFrame(FyuseData fyuseData) {
        int last = fyuseData.getLastFrameNumber();
        // A negative end frame in Magic means no limit beyond the last frame number.
        if (fyuseData.getMagic().getEndFrame() >= 0)
            last = Math.min(last, fyuseData.getMagic().getEndFrame());
        return last;
    }
    /* map Perspective to Frame number, limit the computed frame to the range[viewStartFrame, viewEndFrame] */
    private static int mapPerspectiveToFrame(FyuseData fyuseData, float perspective) {
        int index;
        if (perspective >= 0) {
            // For a non-forward Magic the perspective is inverted, e.g. 0.25 becomes 0.75.
            float progress = fyuseData.getMagic().isForward() ? perspective : 1 - perspective;
            // Progress is limited to [0, 1] and the product is truncated. With start 10, end 50
            // and progress 0.75: (int)(0.75 * 40) + 10 = 40, then bounded by the viewable start
            // and end frames.
            int next = (int) (Math.max(0, Math.min(1, progress))
                    * (fyuseData.getMagic().getEndFrame() - fyuseData.getMagic().getStartFrame()))
                    + fyuseData.getMagic().getStartFrame();
            index = MathUtil.clamp(next, clampStartFrame(fyuseData), clampEndFrame(fyuseData));
        } else {
            // Any negative perspective selects the thumbnail index, bounded the same way.
            index = MathUtil.clamp(fyuseData.getThumbnailIndex(), clampStartFrame(fyuseData), clampEndFrame(fyuseData));
        }
        return index;
    }
    /**
     * return larger frame number between smallest viewable frame number, limited by the startFrameNumber in Magic
     */
    private static int clampStartFrame(FyuseData fyuseData) {
        return Math.max(fyuseData.getFirstFrameNumber(), fyuseData.getMagic().getStartFrame());
    }

    /**
     * @return A instance of NativeDisplayMap if SDK is available, and NativeDisplayMap class is found.
     * Otherwise return null
     */
    private static DisplayMapBackend newNativeDisplayMap() {
        if (FyuseSDK.getSdkSupport() == 0) return null;
        Class<?> displayMapClass;
        try {
            displayMapClass = Class.forName("com.beltevik.sdk.viewer.view.NativeDisplayMap");
            DLog.debug(TAG, "Use NativeDisplayMap");
            // Needs an accessible no-argument constructor. A class that is not a DisplayMapBackend
            // throws ClassCastException, which is not caught here.
            return (DisplayMapBackend) displayMapClass.newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            DLog.debug(TAG, "NativeDisplayMap not found, use legacy logic");
            return null;
        }
    }
}
