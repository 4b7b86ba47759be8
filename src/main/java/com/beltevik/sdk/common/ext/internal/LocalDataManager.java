package com.beltevik.sdk.common.ext.internal;

import static androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.internal.coroutines.FileUtils;

import beltevik.vislib.FyuseContainerType;
import beltevik.vislib.FyuseDataBundle;

import java.io.File;

import proguard.KeepLib;

@RestrictTo(LIBRARY_GROUP_PREFIX)
public class LocalDataManager {

    private static final String TAG = "LDM";

    protected final File file;
    protected final String path;

    // loaded in lazily
    protected FyuseDataBundle bundle;


    public LocalDataManager(File file) {
        if(file == null) throw new IllegalArgumentException("File is null.");

        // The display path comes from the file as passed, before it is resolved. getPath and
        // getFile can therefore name different entries, such as a directory and the fyuse file
        // inside it.
        this.path = FileUtils.getDisplayName(file);
        this.file = FileUtils.resolveFyuseFile(file);
    }

    /**
     * Retrieve the File from this Fyuse entity.
     *
     * @return the fyuse.fyu file.
     */
    public File getFile() {
        return file;
    }

    /**
     * Retrieve the FyuseDataBundle that belong to this Fyuse entity.
     *
     * @return The inner FyuseDataBundle. The instance should be shared but read/write access isn't
     *      thread safe.
     */
    @NonNull
    public FyuseDataBundle getBundle() {
        // The bundle is loaded once and then cached. This is not synchronized, so concurrent first
        // calls may each build a bundle, and the last assignment wins.
        if(bundle == null) {
            FyuseDataBundle tmpBundle = createFyuseDataBundle();

            // only load the contents when the file exists
            if(file.exists()) {
                tmpBundle = FyuseFileHelper.saveBundle(file, tmpBundle);
            } else {
                // An empty bundle is cached here too, so a file that appears later is not picked
                // up by this instance.
                DLog.error(TAG, "File not found. " + file);
            }

            bundle = tmpBundle;
        }
        return bundle;
    }

    /**
     * Retrieves the path to this fyuse entity.
     *
     * @return The path to the entity.
     */
    public String getPath() {
        return path;
    }

    /**
     * Create the correct DataBundle instance.
     *
     * @return A valid FyuseDataBundle instance.
     */
    @KeepLib
    protected FyuseDataBundle createFyuseDataBundle() {
        // Subclasses override this to supply another bundle type; getBundle fills whatever
        // instance comes back.
        return FyuseFileHelper.createEmptyBundle();
    }

    /**
     * @return true if this Fyuse is stabilized or processed.
     */
    public boolean isStabilizedOrProcessed() {
        // This triggers the lazy load, so the first call can block on file IO.
        FyuseContainerType containerType = getBundle().getContainerType();
        return containerType == FyuseContainerType.SEQ_STABILIZED
                || containerType == FyuseContainerType.PROCESSED;
    }

    /**
     * The primary id is the raw scene model.
     *
     * @return The raw scene model string of the bundle.
     */
    public String getPrimaryId() {
        return getBundle().getRawSceneModelStr();
    }

    /**
     * The secondary id is the scene model of the resulting 3D content.
     *
     * @return The scene model string of the bundle.
     */
    public String getSecondaryId() {
        return getBundle().getSceneModelStr();
    }
}
