/*
 * Holds the values shared across the SDK's internal code: file names inside a capture's working
 * directory, time-unit conversions, tuning numbers for processing, capture-mode names and standard
 * frame sizes. The three directories are resolved once, when the class is first loaded, from the
 * context that FyuseSDK returns at that moment.
 */
package com.beltevik.sdk.common.ext.internal;

import static androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX;

import android.os.Environment;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.FyuseSDK;
import com.beltevik.sdk.common.ext.Size;
import com.beltevik.sdk.common.internal.opengl.Point2D;

import java.io.File;

@RestrictTo(LIBRARY_GROUP_PREFIX)
public class Constants {
    /**
     * Primitive and String constants here are compile-time constants, so Java copies their values
     * into the classes that use them; after changing one, recompile every user.
     */
    public static final boolean VERBOSE_LOGGING = true;

    public static final int THREAD_COUNT = 4;

    /**
     * Android returns null from getExternalFilesDir when shared storage is unavailable, so these
     * three fields may be null; the null argument gives the app's root external-files folder.
     */
    public static final File EXTERNAL_FILES_DIR = FyuseSDK.getContext().getExternalFilesDir(null);
    public static final File PICTURES_DIR = FyuseSDK.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    public static final File MOVIES_DIR = FyuseSDK.getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES);

    /**
     * The names are relative to a capture's working directory. FyuseFileHelper.saveBundle appends
     * FYUSE_FILE_NAME when it is given a directory, and DebugInfoStore reads and writes
     * DEBUG_FILE_NAME.
     */
    public static final String FYUSE_FILE_NAME = "fyuse.fyu";
    public static final String MAGIC_FILE_NAME = "fyuse.magic";
    public static final String THUMBNAIL_FILE_NAME = "thumb.jpg";
    public static final String RAW_VIDEO_FILE_NAME = "fyuse_raw.mp4";
    public static final String MOTION_FILE_NAME = "motion.dat";
    public static final String SCENE_MODEL_FILE_NAME = "scenemodel.json";
    public static final String OFFSETS_FILE_NAME = "offsets.dat";
    public static final String SCENE_MODEL_MAGIC_FILE_NAME = "scenemodel.magic";
    public static final String ISD_MAGIC_FILE_NAME = "isd_magic.dat";
    public static final String SCENE_MODEL_RAW_FILE_NAME = "scenemodel_raw.json";
    public static final String TWEEN_MAGIC_FILE_NAME = "tween.magic";
    /**
     * FyuseDataUtil declares its own private "temp" name, so changing this constant alone does not
     * move the folder it creates and restores from.
     */
    public static final String TEMP_DIR_NAME = "temp";
    public static final String DEBUG_FILE_NAME = "debug.json";

    public static final String PROGRESS_FILE_NAME = "progress.dat";

    public static final String BACKUP_VIDEO_FILE_NAME = "backup.mp4";
    public static final String STABILIZED_VIDEO_FILE_NAME = "fyuse_stabilized.mp4";
    public static final String DROPPED_VIDEO_FILE_NAME = "fyuse_dropped.mp4";

    public static final String STABILIZED_FRAMES_FILE_NAME = "fyuse_stabilized.frm";
    public static final String DROPPED_FRAMES_FILE_NAME = "fyuse_dropped.frm";

    public static final String MJPEG_FILE_NAME = "fyuse_mjpeg.mp4";
    public static final String MJPEG_INDEX_FILE_NAME = "fyuse_mjpeg.idx";

    public static final String H264_SLICE_PREFIX = "fyuse_h264_slice";
    /**
     * The %d form takes an index, so 3 gives "fyuse_h264_slice3.mp4". The %s form accepts any text
     * in the same place.
     */
    public static final String H264_SLICE_FILE_FORMAT = H264_SLICE_PREFIX + "%d.mp4";
    public static final String H264_SLICE_STRING_FORMAT = H264_SLICE_PREFIX + "%s.mp4";

    public static final String IFF_EXTENSION = ".iff";
    /**
     * Takes a base name, so "frame7" becomes "frame7.jpg".
     */
    public static final String JPEG_FILE_FORMAT = "%s.jpg";

    public static final int HALF_SECOND_MS = 500;
    public static final long FRAME_INTERVAL_MS = 750;

    public static final int ONE_SECOND_MS = 1000;
    /**
     * One second is 1,000,000,000 ns, which is 1000 times ONE_MS_NS. The long type keeps
     * nanosecond arithmetic from overflowing int.
     */
    public static final long ONE_SECOND_NS = 1000000000L;
    public static final long ONE_MS_NS = 1000000L;

    public static final int STABILIZE_PASSES = 5;

    public static final int PARALLEL_JOBS = 6;

    public static final int TARGET_FPS = 40;

    public static final int LOOP_COUNT = 5;

    public static final int DEFAULT_COUNT = 5;

    public static final int MAX_RETRIES = 5;

    public static final int TIMEOUT_MS = 300;

    public static final int SAMPLE_STEP = 10;

    public static final int MIN_SAMPLES = 10;

    public static final int SMOOTHING_WINDOW = 5;

    public static final String TAGS_FILE_NAME = "tags.json";

    public static final String THETA_TAGS_FILE_NAME = "THETA_tags.json";

    public static final int MAX_QUALITY = 100;

    public static final int DEFAULT_QUALITY = 100;

    public static final int QUALITY_PERCENT = 75;

    public static final int FRAME_BATCH_SIZE = 10;

    public static final int ROTATION_DEGREES = 90;

    public static final boolean SKIP_PREVIEW = false;

    // 200 MB
    public static final int MAX_CACHE_BYTES = 200 * 1024 * 1024;

    /**
     * MAX_CACHE_BYTES above is 209,715,200, which still fits in an int.
     */
    public static final int QUANT_LEVELS = 3;

    public static final int PREVIEW_WIDTH = 320;
    public static final int PREVIEW_HEIGHT = 34;

    public static final float MOTION_THRESHOLD = 0.35f;
    /**
     * The int literal 15 is widened to 15.0f.
     */
    public static final float TILT_LIMIT = 15;
    public static final float ROTATION_LIMIT = 15;
    public static final float PITCH_LIMIT = 15;
    public static final float DROP_RATIO = 0.3f;
    public static final float BLUR_RATIO = 0.2f;
    public static final float SHARPNESS_THRESHOLD = 0.45f;

    public static final float EPSILON = 0.01f;

    public static final boolean ENABLED_BY_DEFAULT = true;

    /**
     * Together these give a scale range from 0.5 to 0.85.
     */
    public static final float MIN_SCALE = 0.5f;
    public static final float MAX_SCALE = 0.85f;

    /**
     * The mode identifiers are plain strings, so callers that compare them must match the exact
     * lowercase text.
     */
    public static final String MANUAL_MODE = "manual";
    public static final String CAR_MODE = "car";
    public static final String PORTRAIT_MODE = "portrait";
    public static final String TURNTABLE_MODE = "turntable";
    public static final String STAB3D_MODE = "stab3d";
    public static final String CAR_V2_MODE = "carv2";
    public static final String PERSON_V2_MODE = "personv2";

    public static final int CAPTURE_MODE = 1;
    public static final int PLAYBACK_MODE = 1;
    public static final int DEFAULT_MODE = 1;
    public static final String OS_MAGIC_FILE_NAME = "os_magic.dat";

    public static final boolean USE_ALT_CODEC = false;

    public static final boolean USE_LEGACY_PIPELINE = false;


    public static final int FRAME_BUFFER_SIZE = 4 * 570;

    public static final int THUMBNAIL_WIDTH = 320;
    public static final int THUMBNAIL_HEIGHT = 200;

    /**
     * These are shared single instances, ordered by pixel count from UHD (8,294,400) down to
     * LOW_RES (727,040).
     */
    public static final Size UHD_SIZE = new Size(3840, 2160);
    public static final Size QHD_SIZE = new Size(2560, 1440);
    public static final Size HD_SIZE = new Size(1280, 720);
    public static final Size LOW_RES_SIZE = new Size(1136, 640);

    /**
     * Holds the same 1280 and 720 values as HD_SIZE, stored as doubles for the OpenGL point type.
     */
    public static final Point2D DEFAULT_GL_SIZE = new Point2D(1280.0, 720.0);
}
