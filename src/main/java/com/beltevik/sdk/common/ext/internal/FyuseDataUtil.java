package com.beltevik.sdk.common.ext.internal;

import static androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.internal.coroutines.FileUtils;

import beltevik.vislib.IMUData;

import java.io.File;
import java.io.IOException;

/**
 * Internally it's used to create a folder that can store intermediate data.
 */
@RestrictTo(LIBRARY_GROUP_PREFIX)
public class FyuseDataUtil {

    private static final String TAG = "FyuseDataUtil";

    private static final String TEMP_DIR_NAME = "temp";

    private FyuseDataUtil() {

    }

    /**
     * Returns a File handle pointing to 'tempName' located in 'dir'/TEMP_DIR_NAME. No
     * validation occurs.
     */
    public static File getTempFile(String dir, String tempName) {
        // The path is built by string concatenation, so "data" and "a.bin" give data/temp/a.bin,
        // and a null dir becomes the literal segment "null".
        return new File(dir + File.separator + TEMP_DIR_NAME, tempName);
    }

    /**
     * Get path to isd_magic.dat. No validation occurs.
     */
    public static String getIsdMagicPath(String workingDirectory) {
        // This uses the same layout as getTempFile, so "/w" gives "/w/temp/isd_magic.dat".
        return workingDirectory + File.separator + TEMP_DIR_NAME
                + File.separator + Constants.ISD_MAGIC_FILE_NAME;
    }

    /**
     * Restore files from TEMP_DIR_NAME sub-dir into working directory
     *
     * @throws IOException
     */
    public static void restoreFromTemp(File workingDir) throws IOException {
        File tempDir = new File(workingDir, TEMP_DIR_NAME);
        // copy these files back into the data directory
        FileUtils.copyChild(tempDir, workingDir, Constants.TWEEN_MAGIC_FILE_NAME);
        FileUtils.copyChild(tempDir, workingDir, Constants.MAGIC_FILE_NAME);
        if ((new File(tempDir, Constants.SCENE_MODEL_FILE_NAME)).exists()) {
            FileUtils.copyChild(tempDir, workingDir, Constants.SCENE_MODEL_FILE_NAME);
        }
        if ((new File(tempDir, Constants.SCENE_MODEL_MAGIC_FILE_NAME)).exists()) {
            FileUtils.copyChild(tempDir, workingDir, Constants.SCENE_MODEL_MAGIC_FILE_NAME);
        }
        FileUtils.copyChild(tempDir, workingDir, Constants.OFFSETS_FILE_NAME);
        FileUtils.copyChild(tempDir, workingDir, Constants.ISD_MAGIC_FILE_NAME);
    }

    /**
     * Create a local directory named TEMP_DIR_NAME inside workingDir. Constants.MAGIC_FILE_NAME,
     * Constants.ISD_MAGIC_FILE_NAME, Constants.MOTION_FILE_NAME and, when present,
     * Constants.SCENE_MODEL_RAW_FILE_NAME are copied into it.
     *
     * @param workingDir
     * @return directory object pointing to the directory
     * @throws IOException
     */
    public static File prepareTempDir(File workingDir) throws IOException {

        File[] filePaths = workingDir.listFiles();
        // listFiles returns null when workingDir is not a readable directory. Only an empty
        // listing is logged, and neither case stops the copies below.
        if (filePaths != null && filePaths.length <= 0) {
            DLog.error(TAG, "workingDir empty");
        }

        // create a temporary directory where we can dump files from ISD later on
        File tempDir = new File(workingDir, TEMP_DIR_NAME);
        // The mkdirs result is ignored; it is also false when temp already exists.
        tempDir.mkdirs();

        FileUtils.copyChild(workingDir, tempDir, Constants.MAGIC_FILE_NAME);
        FileUtils.copyChild(workingDir, tempDir, Constants.ISD_MAGIC_FILE_NAME);
        FileUtils.copyChild(workingDir, tempDir, Constants.MOTION_FILE_NAME);
        if ((new File(workingDir, Constants.SCENE_MODEL_RAW_FILE_NAME)).exists()) {
            FileUtils.copyChild(workingDir, tempDir, Constants.SCENE_MODEL_RAW_FILE_NAME);
        }

        return tempDir;
    }

    /**
     * Retrieves the file referencing the thumbnail of a fyuse.fyu
     *
     * @param path The path pointing to the directory containing a fyuse.fyu
     * @return the location of the thumbnail located in that same directory
     */
    public static File getThumbnailFile(String path) {
        // A null path is logged and returned as null. Any other path is not checked for existence.
        if (path == null) {
            DLog.warn(TAG, "Invalid path. Null is not valid (t)");
            return null;
        }

        return new File(path, Constants.THUMBNAIL_FILE_NAME);
    }

    /**
     * Retrieves the file referencing the raw video file of a fyuse.fyu
     *
     * @param path The path pointing to the directory containing a fyuse.fyu
     * @return the location of the raw video located in that same directory
     */
    public static File getRawVideoFile(String path) {
        if (path == null) {
            DLog.warn(TAG, "Invalid path. Null is not valid (v)");
            return null;
        }

        return new File(path, Constants.RAW_VIDEO_FILE_NAME);
    }

    /**
     * Reads in the IMUData file of a fyuse.fyu
     *
     * @param path The path pointing to the directory containing a fyuse.fyu
     * @return the IMU data loaded from that same directory
     */
    public static IMUData loadImuData(String path) {
        if (path == null) {
            DLog.warn(TAG, "Invalid path. Null is not valid (m)");
            return null;
        }

        IMUData data = new IMUData();
        // The outcome of loadFromFile is not checked here, so a non-null result does not prove the
        // file was read.
        data.loadFromFile(path + File.separator + Constants.MOTION_FILE_NAME);
        return data;
    }
}
