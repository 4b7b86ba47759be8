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

import org.json.JSONException;
import org.json.JSONObject;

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
    private final JSONObject metadata = new JSONObject();
    /** The type close() packs the container as, once processing has set it. */
    @Nullable private FyuseContainerType containerType;

    public FyuseDataManager(File file) {
        super(file);
        temporaryWorkspace = !file.isDirectory();
        workspace = temporaryWorkspace ? FileUtils.createTempDir("update") : file;
    }

    /** The manager of a fyuse as its validators open it (mode 1: to read its metadata). */
    public FyuseDataManager(File file, int mode) {
        this(file);
    }

    /** Another manager of the same fyuse, working in its workspace. */
    protected FyuseDataManager(FyuseDataManager other) {
        super(other.file);
        temporaryWorkspace = false;
        workspace = other.workspace;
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

    /** The recorded video (fyuse_raw.mp4). */
    public File getRawFile() {
        return videoFile();
    }

    public File thumbnailFile() {
        return new File(workspace, Constants.THUMBNAIL_FILE_NAME);
    }

    /** Starts changing an existing fyuse; close() packs the changes into its container. */
    public void beginUpdate() {
        if (!updating && temporaryWorkspace && file.exists()) {
            workspace.mkdirs();
            if (!FyuseContainerHelper.decompose(file.getAbsolutePath(), workspace.getAbsolutePath())) {
                DLog.e(TAG, "Cannot unpack " + file);
                return;
            }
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

    /** A value for the fyuse's debug metadata (debug.json), written by saveMetadata. */
    public void putMetadata(String key, Object value) {
        try {
            metadata.put(key, value);
        } catch (JSONException e) {
            DLog.e(TAG, "Cannot keep metadata " + key);
        }
    }

    public void saveMetadata() {
        workspace.mkdirs();
        FileUtils.writeText(new File(workspace, Constants.DEBUG_FILE_NAME), metadata.toString());
    }

    public void setSceneModel(String sceneModel) {
        workspace.mkdirs();
        FileUtils.writeText(new File(workspace, Constants.SCENE_MODEL_FILE_NAME), sceneModel);
    }

    /**
     * Unpacks the container into the workspace for processing.
     *
     * @return 0 when ready, 2 without the space for it, 3 without a container, 4 when it can't be read
     */
    public int prepareWorkspace() {
        if (!file.exists()) return 3;
        workspace.mkdirs();
        if (!FileUtils.hasEnoughSpace(file, workspace)) return 2;
        return FyuseContainerHelper.decompose(file.getAbsolutePath(), workspace.getAbsolutePath()) ? 0 : 4;
    }

    /** The workspace is packed into the container as this type when the manager closes. */
    public void setContainerType(FyuseContainerType type) {
        containerType = type;
        updating = true;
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

    /** Reads the container: 0 when it holds a fyuse, 3 without a container, 4 when it can't be read. */
    public int parse() {
        if (!file.exists()) return 3;
        return getBundle().getFyuse() != null ? 0 : 4;
    }

    /** The car detections of the fyuse's scene model (JSON). */
    @Nullable
    public String getCarMetaInfo() {
        return getBundle().getSceneModelStr();
    }

    /** The car detections of the raw scene model recorded with the capture (JSON). */
    @Nullable
    public String getFallbackCarMetaInfo() {
        return getBundle().getRawSceneModelStr();
    }

    public MetaInfo getMetaInfo() {
        final Fyuse fyuse = getBundle().getFyuse();
        return new MetaInfo(new LoopClosureInfo(fyuse != null && fyuse.isLoopClosed()));
    }

    /** The parts of the fyuse's metadata that its validators read. */
    public static final class MetaInfo {
        private final LoopClosureInfo loopClosureInfo;

        MetaInfo(LoopClosureInfo loopClosureInfo) {
            this.loopClosureInfo = loopClosureInfo;
        }

        public LoopClosureInfo getLoopClosureInfo() {
            return loopClosureInfo;
        }
    }

    public static final class LoopClosureInfo {
        private final boolean loopClosed;

        LoopClosureInfo(boolean loopClosed) {
            this.loopClosed = loopClosed;
        }

        public boolean isLoopClosed() {
            return loopClosed;
        }
    }

    /** Ends an update (packing it into the container) and drops a temporary workspace. */
    @Override
    public void close() {
        if (updating) {
            updating = false;
            final FyuseContainerType type = containerType != null ? containerType : getBundle().getContainerType();
            if (type != null) saveAs(type);
        }
        if (temporaryWorkspace) FileUtils.deleteRecursively(workspace);
    }

    public void release() {
        close();
    }
}
