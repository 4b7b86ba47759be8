package com.beltevik.sdk.common.ext.internal;

import static androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.ext.internal.util.InternalFyuseUtils;
import com.beltevik.sdk.common.internal.coroutines.FileUtils;

import beltevik.vislib.Fyuse;
import beltevik.vislib.FyuseContainerHelper;
import beltevik.vislib.FyuseContainerType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a fyuse: its workspace folder (metadata fyuse.magic, thumb.jpg, the raw video, frames,
 * scene model) and the container packed from it (fyuse.fyu). Made for a workspace folder, its
 * files are written there and saveAs packs them into the folder's fyuse.fyu. Made for a
 * container file, beginUpdate unpacks it into a temporary workspace and close packs the changes
 * back into it, with its container type.
 */
@RestrictTo(LIBRARY_GROUP_PREFIX)
public class FyuseDataManager extends LocalDataManager implements AutoCloseable {

    private static final String TAG = "FDM";
    public static final String FYUSE_V3_MAGIC = "#FYUSEv3";

    private final File workspace;
    private final boolean temporaryWorkspace;
    private boolean updating;

    public FyuseDataManager(File file) {
        super(file);
        temporaryWorkspace = !file.isDirectory();
        workspace = temporaryWorkspace ? FileUtils.createTempDir("update") : file;
    }

    /** The workspace the fyuse's files are written to. */
    public File getFyuseDirectory() {
        return workspace;
    }

    /** The container file (fyuse.fyu). */
    public File getFyuse() {
        return file;
    }

    public File videoFile() {
        return new File(workspace, Constants.RAW_VIDEO_FILE_NAME);
    }

    public File thumbnailFile() {
        return new File(workspace, Constants.THUMBNAIL_FILE_NAME);
    }

    /** Starts changing an existing fyuse; close() packs the changes into its container. */
    public void beginUpdate() {
        if (!updating && temporaryWorkspace && file.exists()) {
            workspace.mkdirs();
            FyuseContainerHelper.decompose(file.getAbsolutePath(), workspace.getAbsolutePath());
        }
        updating = true;
    }

    /** Makes fyuse the metadata of this fyuse (written to the workspace). */
    public void attachFyuse(Fyuse fyuse) {
        workspace.mkdirs();
        if (!fyuse.writeToFile(new File(workspace, Constants.MAGIC_FILE_NAME).getPath())) {
            DLog.e(TAG, "Cannot write the fyuse metadata to " + workspace);
        }
    }

    public void updateFyuse(Fyuse fyuse) {
        attachFyuse(fyuse);
    }

    /** Writes bitmap as the fyuse's thumbnail (JPEG). */
    public void saveThumbnail(Bitmap bitmap, @Nullable Fyuse fyuse) throws IOException {
        workspace.mkdirs();
        try (OutputStream out = new FileOutputStream(thumbnailFile())) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Cannot encode the thumbnail");
            }
        }
        if (fyuse != null) attachFyuse(fyuse);
    }

    public void updateThumbnail(Bitmap bitmap, Fyuse fyuse) throws IOException {
        saveThumbnail(bitmap, fyuse);
    }

    public void setSceneModel(String sceneModel) {
        workspace.mkdirs();
        FileUtils.writeText(new File(workspace, Constants.SCENE_MODEL_FILE_NAME), sceneModel);
    }

    /** Packs the workspace into the container as the given type. */
    public boolean saveAs(FyuseContainerType type) {
        final boolean saved = InternalFyuseUtils.saveFyuseFile(workspace.getAbsolutePath(), file, type);
        bundle = null;
        if (!saved) DLog.e(TAG, "Cannot save " + file);
        return saved;
    }

    /** The container this manager writes. */
    public File getOutputFile() {
        return file;
    }

    /** The fyuse's frames (a DataSource2 store) in the workspace. */
    public File getDataFile() {
        return new File(workspace, Constants.STABILIZED_FRAMES_FILE_NAME);
    }

    /**
     * Writes a fyuse from its parts (metadata, thumbnail, tweening data, frames; missing ones are
     * left out) and packs it into the container as a processed fyuse.
     */
    public boolean write(Fyuse fyuse, @Nullable File thumbnail, @Nullable File tweening,
                         @Nullable File frames) throws IOException {
        attachFyuse(fyuse);
        copyIfExists(thumbnail, thumbnailFile());
        copyIfExists(tweening, new File(workspace, Constants.TWEEN_MAGIC_FILE_NAME));
        copyIfExists(frames, getDataFile());
        return saveAs(FyuseContainerType.PROCESSED);
    }

    private static void copyIfExists(@Nullable File source, File target) throws IOException {
        if (source != null && source.isFile()) {
            FileUtils.copyFile(source, target);
        }
    }

    /** Ends an update (packing it into the container) and drops a temporary workspace. */
    @Override
    public void close() {
        if (updating) {
            updating = false;
            final FyuseContainerType type = getBundle().getContainerType2();
            if (type != null) saveAs(type);
        }
        if (temporaryWorkspace) FileUtils.deleteRecursively(workspace);
    }

    public void release() {
        close();
    }
}
