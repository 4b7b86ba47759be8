package com.beltevik.sdk.processor.internal;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.ext.internal.Constants;
import com.beltevik.sdk.common.ext.internal.FyuseDataManager;
import com.beltevik.sdk.common.ext.internal.FyuseDataUtil;
import com.beltevik.sdk.common.internal.coroutines.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Handles locations of and operations on the backup directory.
 *
 * @hide
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class FyuseBackup extends FyuseDataManager {
    private static final String TAG = "l";

    private static final String BACKUP_DIR_NAME = "FyuseBackup";

    FyuseBackup(FyuseDataManager dataManager) {
        super(dataManager);
    }

    /**
     * Moves the given file into the base directory, replacing a file of the same name.
     */
    public void moveIntoDir(File fyuseBackupDir) {
        // The destination keeps the source's name in the fyuse folder. A file of the same name is
        // deleted first. Nothing happens when the source is missing, and the results of delete and
        // renameTo are not checked.
        File destinationFile = new File(getFyuseDirectory(), fyuseBackupDir.getName());
        if (fyuseBackupDir.exists()) {
            if (destinationFile.exists()) {
                destinationFile.delete();
            }
            fyuseBackupDir.renameTo(destinationFile);
        }
    }

    /**
     * Clears file hierarchy by cleaning the underlying directory.
     */
    public void clearDirectory() throws IOException {
        FyuseDataUtil.restoreFromTemp(getFyuseDirectory());
    }

    /**
     * Creates a temporary directory as data path.
     */
    public File getTempDir() throws IOException {
        return FyuseDataUtil.prepareTempDir(getFyuseDirectory());
    }

    /**
     * Copies the Fyuse data into a single backup file below the external files directory.
     */
    public File backupToExternal() throws IOException {
        // For example: EXTERNAL_FILES_DIR/FyuseBackup/<fyuseId>/fyuse.fyu.
        File backupFile = new File(Constants.EXTERNAL_FILES_DIR,
                BACKUP_DIR_NAME + File.separator + getPath() + File.separator + "fyuse.fyu");
        try {
            // Copy errors are only logged. The path is returned either way, so the file may be
            // missing or partial.
            backupFile.getParentFile().mkdirs();
            FileUtils.copyRecursively(getFyuseDirectory(), backupFile);
        } catch (Exception ex) {
            DLog.error(TAG, "Could not backup file", ex);
        }
        return backupFile;
    }

    /**
     * Where processing encodes the stabilized video before it moves into the fyuse folder.
     */
    public File getStabilizedFile() {
        return FyuseDataUtil.getTempFile(getFyuseDirectory().getPath(), Constants.STABILIZED_VIDEO_FILE_NAME);
    }

    /**
     * Where processing writes the processed frames before they move into the fyuse folder.
     */
    public File getProcessedFile() {
        return FyuseDataUtil.getTempFile(getFyuseDirectory().getPath(), Constants.STABILIZED_FRAMES_FILE_NAME);
    }

    /**
     * Copies data file to temp and also returns that file.
     */
    public File exportFile() throws IOException {
        // Unlike backupToExternal, an IOException from the copy reaches the caller.
        File to = new File(getTempDir(), Constants.BACKUP_VIDEO_FILE_NAME);
        FileUtils.copyFile(videoFile(), to);

        return to;
    }
}
