/*
 * Builds Fyuse objects preset with fixed capture and processing defaults, and fills an existing
 * Fyuse from a metadata file on disk. create() constructs a Fyuse and passes it through
 * configure(). loadMagic() is separate and reads a "fyuse.magic" file from a directory. The static
 * block runs NativeLoader.load() when the class is first initialized, which is before any create()
 * call can run.
 */
package com.beltevik.sdk.common.ext.internal.util;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.FyuseSDK;
import com.beltevik.sdk.common.ext.util.NativeLoader;
import com.beltevik.sdk.common.internal.coroutines.FileUtils;
import com.beltevik.sdk.common.internal.coroutines.UdiUtil;

import beltevik.vislib.Fyuse;
import beltevik.vislib.FyuseFrameInformationVec;

import java.io.File;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class FyuseSetup {

    static {
        // Runs once, on first use of the class, so the loader has already run before create() or
        // loadMagic() touches a Fyuse.
        NativeLoader.load();
    }

    /**
     * Returns a new Fyuse that has been reset and then given the defaults in configure(); each
     * call builds a separate instance.
     */
    public static Fyuse create() {
        final Fyuse fyuse;
        fyuse = new Fyuse();


        configure(fyuse);

        return fyuse;
    }

    /**
     * Calls reset() first so the defaults below are applied over a cleared object. The file
     * settings are bare names with no directory part.
     */
    private static void configure(Fyuse fyuse) {
        fyuse.reset();

        fyuse.setRawVideoFile("fyuse_raw.mp4");
        fyuse.setTopPointIndex(0); // Top point index
        fyuse.setProcessed(false);
        fyuse.setFrameInformation(new FyuseFrameInformationVec());
        fyuse.setMjpegVideoFile("fyuse_mjpeg.mp4");
        fyuse.setOffsetsFile("offsets.dat");
        fyuse.setMotionFile("motion.dat");

        fyuse.setMaxFrameCount(300);
        fyuse.setMinFrameCount(5);
        fyuse.setJpegQuality(100);
        fyuse.setThumbnailWidth(320);
        fyuse.setThumbnailHeight(200);
        fyuse.setFrameStep(1);
        fyuse.setKeyframeInterval(40);
        fyuse.setCompressionQuality(100);
        fyuse.setPreviewWidth(320);
        fyuse.setPyramidLevels(3);
        fyuse.setFrameIntervalMs(34);
        fyuse.setMinFeatureCount(10);
        fyuse.setCaptureFrameRate(15);
        fyuse.setPlaybackFrameRate(15);
        fyuse.setMotionThreshold(0.01f);
        fyuse.setScaleFactor(0.5f);
        fyuse.setOverlapRatio(0.85f);
        fyuse.setStartAngle(0.0f);
        fyuse.setLoopClosed(false);
        fyuse.setHasMotionData(true);
        fyuse.setFrontCamera(false);
        fyuse.setUploaded(false);

        // The device name is set only when one is available; otherwise whatever reset() left in
        // place is kept.
        final String dn = FileUtils.getDeviceName();
        if (dn != null) {
            fyuse.setDeviceName(dn);
        }
        // Records the device identifier and SDK version on every Fyuse this class creates.
        fyuse.setUdi(UdiUtil.getUdi());

        fyuse.setSdkVersion(FyuseSDK.getVersion());
    }

    /**
     * Takes a directory path, not a file path. Returns false and logs a warning when "fyuse.magic"
     * is absent from it; otherwise returns whatever readFromFile reports.
     */
    public static boolean loadMagic(@NonNull Fyuse fyuse, @NonNull String path) {
        final String fyuseMagicPath = path + File.separator + "fyuse.magic";
        if (!new File(fyuseMagicPath).exists()) {
            DLog.warn("readFromFilePath", "No file found: " + fyuseMagicPath);
            return false;
        }
        return fyuse.readFromFile(fyuseMagicPath);
    }
}
