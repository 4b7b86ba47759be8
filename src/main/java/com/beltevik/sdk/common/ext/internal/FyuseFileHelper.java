package com.beltevik.sdk.common.ext.internal;

import static androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.ext.internal.util.FyuseSetup;
import com.beltevik.sdk.common.ext.util.NativeLoader;
import com.beltevik.sdk.common.internal.coroutines.FileUtils;

import beltevik.vislib.FyuseContainerHelper;
import beltevik.vislib.FyuseContainerType;
import beltevik.vislib.FyuseDataBundle;

import java.io.File;

/**
 * Helpers to detect the container type of fyuse files and to create and load bundles.
 */
@RestrictTo(LIBRARY_GROUP_PREFIX)
public class FyuseFileHelper {

    private static final String TAG = "FCH";

    // this static call loads the native libraries
    static {
        // This runs on first use of this class, before any FyuseContainerHelper call made from
        // here.
        NativeLoader.load();
    }

    /**
     * Retrieve the container type from a file
     *
     * @param file The file either a Folder or a File RAW containing a known fyuse container.
     * @return Nullable when it failed to retrieve a type or found an unknown container.
     */
    @Nullable
    public static FyuseContainerType getContainerType(@Nullable File file) {
        File fyuseFile = FileUtils.resolveFyuseFile(file);

        if(fyuseFile != null && fyuseFile.exists()) {
            // retrieve this as int
            int containerType = FyuseContainerHelper.getContainerType(fyuseFile.getPath());
            try {
                return FyuseContainerType.fromValue(containerType);
            } catch(IllegalArgumentException e) {
                DLog.debug(TAG, "isFyuseFile. Unexpected exception.", e);
            }
        }
        // if unknown, null it
        return null;
    }

    /**
     * Create an empty bundle with newly created Fyuse2 data set.
     *
     * @return The bundle.
     */
    @NonNull
    public static FyuseDataBundle createEmptyBundle() {
        FyuseDataBundle bundle = new FyuseDataBundle();
        bundle.setFyuse(FyuseSetup.create());
        return bundle;
    }

    /**
     * Save the contents of the supplied file into the bundle. This file can be either the actual file
     * or the directory that holds this file.
     *
     * @param file    The file that holds the information for this bundle
     * @param bundle  The bundle that should be filled with the contents of this file
     * @return The filled bundle.
     */
    @NonNull
    public static FyuseDataBundle saveBundle(@NonNull File file, @NonNull FyuseDataBundle bundle) {
        // A directory is read through the fyuse.fyu inside it.
        File sourceFile = file.isDirectory() ? new File(file, Constants.FYUSE_FILE_NAME) : file;

        // Load the data into the instance
        FyuseContainerHelper.extractToBundle(sourceFile.getAbsolutePath(), bundle);
        // extractToBundle fills the passed bundle in place, so the returned object is the same
        // instance the caller supplied.
        return bundle;
    }

    /**
     * Checks if the provided file refers to a fyuse directory or container.
     *
     * @return True if and only if the parameter points to a valid fyuse
     */
    public static boolean isFyuseFile(@Nullable final File file) {
        // null is rejected
        if(file == null) return false;

        if(file.isDirectory()) {
            // A directory qualifies only through its resolved container type, never through the
            // tag check.
            return hasKnownContainerType(file);
        } else {
            // a plain file is accepted when it is tagged or has a known container type
            return isFyuseFileValid(file) || hasKnownContainerType(file);
        }
    }

    public static boolean isFyuseFileValid(@Nullable File potentialFyuseFile) {
        return potentialFyuseFile != null
                && potentialFyuseFile.exists()
                && FyuseContainerHelper.isTagged(potentialFyuseFile.getAbsolutePath());
    }

    private static boolean hasKnownContainerType(File file) {
        FyuseContainerType containerType = getContainerType(file);
        // INVALID counts as unknown, the same as null.
        return containerType != null && containerType != FyuseContainerType.INVALID;
    }

    /**
     * Open the fyuse file pointing to the supplied path. This is a Blocking IO operation,
     * please assure that this is executed in a background thread.
     *
     * @param fyuseFile The file pointing to the .fyu file to read in
     * @return The DataBundle filled with the contents found in the packed fyuse container
     */
    @NonNull
    public static FyuseDataBundle loadBundle(@NonNull File fyuseFile) {
        // The empty bundle already carries a Fyuse2 set, which extraction then fills. The call
        // blocks on file IO.
        FyuseDataBundle bundle = createEmptyBundle(); // has the FyuseData already set

        return saveBundle(fyuseFile, bundle);
    }
}
