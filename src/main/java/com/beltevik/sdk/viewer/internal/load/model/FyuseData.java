/*
 * Tracks the loaded frames of one capture at one resolution: which frame files exist, the
 * contiguous range grown around a pivot frame, and the backing DataSource2 file. The constructor
 * takes the frame window from Magic, narrows it to the thumbnail slice for low resolution, and
 * sets the pivot. markNewFrameAvailable then records each frame, widens the range and notifies
 * listeners once enough frames are in. Frame lookups fall back to a linked instance, which
 * createFrom uses to chain a new resolution onto an existing one. clear resets the range and
 * closes the data source, then reports the cache key to the clear listener.
 */
package com.beltevik.sdk.viewer.internal.load.model;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.filter.ImageFilter;
import com.beltevik.sdk.common.internal.DataSource2;
import com.beltevik.sdk.common.internal.Descriptor;
import com.beltevik.sdk.common.internal.IFrameBlender;
import com.beltevik.sdk.common.internal.Magic;
import com.beltevik.sdk.common.internal.coroutines.MathUtil;
import com.beltevik.sdk.common.internal.coroutines.UdiUtil;
import com.beltevik.sdk.viewer.internal.codec.Flow;
import com.beltevik.sdk.viewer.internal.load.Key;
import com.beltevik.sdk.viewer.internal.tags.json.TagRepository;
import com.beltevik.sdk.viewer.internal.util.Preconditions;

import app.codec.core.CacheFile;

import java.io.File;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import proguard.KeepLib;

@KeepLib
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class FyuseData implements Key {
    private static final String TAG = "FyuseData";

    /**
     * Number of missing frames each side of the range may step over while widening in
     * markNewFrameAvailable.
     */
    private static final int MAX_ALLOWED_SKIP_FRAME = 1;
    /**
     * Default minimum; applyPivot compares against it to choose how the pivot is picked.
     */
    private static final int MIN_LOADED_FRAMES = 3;

    private final String id;
    private CacheKey cacheKey;

    protected Descriptor descriptor;
    protected Magic magic;
    protected String dataDirectory;

    protected int resolution;
    protected boolean highRes = false;
    protected int thumbnailIndex = 0;

    /**
     * Window of frames this instance covers; markNewFrameAvailable never widens the range past it.
     */
    protected int startFrame;
    protected int endFrame;

    /**
     * Loaded contiguous range; setPivot moves both ends back to the pivot.
     */
    protected int firstFrameNumber = 0;
    protected int lastFrameNumber = 0;

    /**
     * Maps frame number to file. It is a ConcurrentHashMap so getFile can read it without the
     * object lock that writers hold.
     */
    protected final Map<Integer, CacheFile> frameFilesMap;

    protected DataSource2 dataSource = null;
    protected DataSource2 flowSource = null;
    protected boolean isLocal = false;
    protected boolean isSequential = true;
    protected boolean isStabilized = true;

    protected boolean isCached = false;
    /**
     * Fallback instance that getFile searches for frames not held here.
     */
    protected FyuseData other;
    protected final CopyOnWriteArrayList<Listener> listeners;

    private IFrameBlender frameBlender;
    private TagRepository tagRepository;
    private OnDataClearedListener dataClearedListener;
    /**
     * Frame count at which markNewFrameAvailable flushes the data source; fixed at construction.
     */
    private final int targetFrames;
    private int minLoadedFrames = MIN_LOADED_FRAMES;
    /**
     * Set by setPivot and never cleared, so it holds from the constructor onward.
     */
    private boolean isPivotSet = false;
    private File tweeningFile;

    public FyuseData(Descriptor descriptor, boolean highRes, OnDataClearedListener listener) {
        this.id = descriptor.getId();
        this.descriptor = descriptor;
        this.magic = descriptor.getMagic();
        this.resolution = descriptor.getResolution(highRes);

        this.highRes = highRes;
        this.dataClearedListener = listener;

        startFrame = magic.getStartFrame();
        endFrame = magic.getEndFrame();

        if (!highRes) {
            startFrame = Math.max(startFrame, magic.getSliceStartFrame(magic.getThumbSlice()));
            endFrame = Math.min(endFrame, magic.getSliceEndFrame(magic.getThumbSlice()));
        }
        // Example: start 10 and end 40 give 31 frames, and with 25 processed frames targetFrames
        // is 25. A one-frame window is raised to 3 unless fewer frames were processed.
        targetFrames = Math.min(Math.max(MIN_LOADED_FRAMES, endFrame - startFrame + 1),
                magic.getNumProcessedFrames());
        listeners = new CopyOnWriteArrayList<>();
        frameFilesMap = new ConcurrentHashMap<>();

        applyPivot();
    }

    public static FyuseData createFrom(FyuseData src, boolean highRes,
                                       OnDataClearedListener listener) {
        if (src.getOther() != null) {
            // Cutting src's own link keeps the chain one level deep: the new instance falls back
            // to src, and src falls back to nothing.
            src.other = null; // Reverse the reference between src and the original
        }
        FyuseData newFyuse = new FyuseData(src.getDescriptor(), highRes, listener);
        // Copied after the constructor has set the pivot, so src's loaded range carries over while
        // thumbnailIndex stays at the new pivot.
        newFyuse.firstFrameNumber = src.getFirstFrameNumber();
        newFyuse.lastFrameNumber = src.getLastFrameNumber();
        newFyuse.other = src;
        return newFyuse;
    }

    private void applyPivot() {
        // With the default minimum, the pivot is the first frame of the thumbnail slice; otherwise
        // it is half the minimum, so a minimum of 10 gives frame 5.
        int index = MIN_LOADED_FRAMES == minLoadedFrames
                ? magic.getSliceStartFrame(magic.getThumbSlice()) : minLoadedFrames / 2;
        setPivot(index);
    }

    private void setPivot(int index) {
        this.thumbnailIndex = index;
        this.firstFrameNumber = index;
        this.lastFrameNumber = index;
        this.isPivotSet = true;
    }

    public void addListener(Listener listener) {
        if (listener == null) {
            return;
        } else if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        // Fires at once, for a new or an already registered listener, when the span (last minus
        // first) already reaches the minimum. For example, frames 4 to 7 give a span of 3, which
        // is enough for the default of 3.
        if (lastFrameNumber - firstFrameNumber >= minLoadedFrames) {
            listener.onMinimumFramesAvailable();
        }
    }

    public synchronized void clear() {
        DLog.debug(TAG, "clear data: " + getId() + "_" + resolution);
        // Frames and listeners are dropped and the range is reset before the source closes, so the
        // clear listener runs last, with the same cache key the instance had.
        frameFilesMap.clear();
        listeners.clear();
        applyPivot();
        closeDataSources();
        if (dataClearedListener != null) {
            dataClearedListener.onCleared(getCacheKey());
        }
    }

    protected synchronized void closeDataSources() {
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
        }
    }

    public synchronized void establishDataSource(File file) {
        // dataDirectory keeps the path even when opening fails and dataSource ends up null.
        dataDirectory = file.getAbsolutePath();
        dataSource = new DataSource2(file);
        if (!dataSource.open(DataSource2.AccessMode.READ_WRITE,
                DataSource2.LockMode.TRUNCATE)) {
            // After a failed open the source is dropped, so getDataSource tries to open again on
            // its next call that has a folder.
            DLog.errorFormatted(TAG, "Error creating IO for %s", file.getAbsolutePath(), null);
            dataSource = null;
        }
    }

    public synchronized void establishReadOnlyDataSource(File file) {
        dataDirectory = file.getAbsolutePath();
        dataSource = new DataSource2(file);
        if (!dataSource.open(DataSource2.AccessMode.READ_ONLY, DataSource2.LockMode.NONE)) {
            dataSource = null;
        }
    }

    @Nullable
    public String getCacheFile() {
        return dataSource != null ? dataSource.getFile().getAbsolutePath() : null;
    }

    public synchronized Key getCacheKey() {
        if (cacheKey == null) {
            // Built once from this instance and its resolution, then reused.
            cacheKey = new CacheKey(this, String.valueOf(resolution));
        }
        return cacheKey;
    }

    public OnDataClearedListener getDataClearedListener() {
        return dataClearedListener;
    }

    @Nullable
    public File getDataFile() {
        return null;
    }

    public synchronized DataSource2 getDataSource(@Nullable File cacheFolder) {
        // Opens lazily; with no existing source and no folder, the result is null.
        if (dataSource == null) {
            if (cacheFolder == null) {
                return null;
            }
            establishDataSource(cacheFolder);
        }
        return dataSource;
    }

    public synchronized DataSource2 getDataSourceForCaching(@Nullable File cacheFolder,
                                                            @Nullable String name) {
        DataSource2 dataSource = getDataSource(cacheFolder);
        if (dataSource != null) {
            // The suffix is applied on every call, including to a source opened earlier.
            dataSource.setCacheSuffix(name);
        }
        return dataSource;
    }

    public Descriptor getDescriptor() {
        return descriptor;
    }

    public int getEndFrame() {
        return endFrame;
    }

    public CacheFile getFile(int frameNumber) {
        // Frames held here win; only absent frame numbers are looked up in the linked instance.
        if (frameFilesMap.containsKey(frameNumber)) {
            return frameFilesMap.get(frameNumber);
        } else if (other != null) {
            return other.getFile(frameNumber);
        } else {
            return null;
        }
    }

    public int getFirstFrameNumber() {
        return firstFrameNumber;
    }

    @Nullable
    public Flow getFlow(int index) {
        return null;
    }

    public IFrameBlender getFrameBlender() {
        return frameBlender;
    }

    @Override
    public String getId() {
        return id;
    }

    @Nullable
    public List<ImageFilter> getImageFilters() {
        return null;
    }

    public long getImageOffset() {
        return 0;
    }

    public long getImageSize() {
        return -1;
    }

    public int getLastFrameNumber() {
        return lastFrameNumber;
    }

    public Magic getMagic() {
        return magic;
    }

    public FyuseData getOther() {
        return other;
    }

    public int getResolution() {
        return resolution;
    }

    public int getStartFrame() {
        return startFrame;
    }

    public TagRepository getTagRepository() {
        return tagRepository;
    }

    public int getThumbnailIndex() {
        return thumbnailIndex;
    }

    public File getTweeningFile() {
        return tweeningFile;
    }

    public String getUniqueId() {
        String udi = getDescriptor().getMagic().getUniqueDeviceId();
        // Falls back to the id when the UDI is empty or when its third part, as
        // UdiUtil.getThirdPart returns it, is empty.
        return ("".equals(udi) || "".equals(UdiUtil.getThirdPart(udi))) ? id :
                UdiUtil.getThirdPart(udi);
    }

    public boolean hasFlow() {
        return false;
    }

    /**
     * @return true if all processed frames or at least the minimum number of frames are loaded
     */
    public boolean hasMinimumFrames() {
        if (magic == null || magic.getNumProcessedFrames() <= 0) {
            return false;
        }

        // Counts both ends, so frames 2 to 4 are 3 frames; the listener checks use last minus
        // first instead.
        final int loadedFramesNum = lastFrameNumber - firstFrameNumber + 1;
        return magic.getNumProcessedFrames() == loadedFramesNum ||
                loadedFramesNum >= minLoadedFrames;
    }

    public boolean isCached() {
        return isCached;
    }

    public boolean isDataSourceOpen() {
        return dataSource != null && dataSource.isOpen();
    }

    public boolean isHighRes() {
        return highRes;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public boolean isSequential() {
        return isSequential;
    }

    public boolean isStabilized() {
        return isStabilized;
    }

    public synchronized void markNewFrameAvailable(int frameNumber, CacheFile file) {
        // Holds once the constructor has run, since applyPivot always sets the pivot.
        Preconditions.checkArgument(isPivotSet, "Pivot has not been set");
        // Span before this frame; used below so listeners fire only when the span crosses the
        // minimum.
        final int previousSpan = lastFrameNumber - firstFrameNumber;
        frameFilesMap.put(frameNumber, file);

        // Widen the loaded range outwards, tolerating a single missing frame on each side
        if (firstFrameNumber != 0 || lastFrameNumber != 0) {
            // skippedNum is not reset when a frame is found, so each side crosses at most one gap
            // in total. Example: with first at 5, frames 4 and 2 present, and frames 3 and 1
            // missing, first ends at 2. The range starts at the pivot whether or not the pivot
            // frame is loaded, and a new frame beyond a second gap waits until that gap fills.
            int skippedNum = 0;
            for (int i = firstFrameNumber - 1; i >= startFrame; --i) {
                if (frameFilesMap.get(i) == null) {
                    if (skippedNum < MAX_ALLOWED_SKIP_FRAME) {
                        ++skippedNum;
                    } else {
                        break;
                    }
                } else {
                    firstFrameNumber = i;
                }
            }
            skippedNum = 0;
            for (int i = lastFrameNumber + 1; i <= endFrame; ++i) {
                if (frameFilesMap.get(i) == null) {
                    if (skippedNum < MAX_ALLOWED_SKIP_FRAME) {
                        ++skippedNum;
                    } else {
                        break;
                    }
                } else {
                    lastFrameNumber = i;
                }
            }
        } else {
            // A range of 0 to 0 is treated as empty and restarts at the new frame.
            firstFrameNumber = frameNumber;
            lastFrameNumber = frameNumber;
        }

        if (dataSource != null) {
            // Flushes once the source holds targetFrames frames, and again on every later frame.
            if (dataSource.getFrameCount() >= targetFrames) {
                dataSource.flush();
            }
        }

        // Fires when this call brings the span from below minLoadedFrames to at least that value,
        // even if the range widens past it in one step.
        if (previousSpan < minLoadedFrames
                && lastFrameNumber - firstFrameNumber >= minLoadedFrames) {
            for (Listener listener : listeners) {
                listener.onMinimumFramesAvailable();
            }
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void setCached(boolean isCached) {
        this.isCached = isCached;
    }

    public void setFrameBlender(IFrameBlender frameBlender) {
        this.frameBlender = frameBlender;
    }

    /**
     * Sets the minimum number of loaded frames, clamped to the start and end frame.
     *
     * @param numFrames the requested minimum number of frames
     */
    public void setMinLoadedFrames(int numFrames) {
        // Re-pivots afterwards, which moves first and last back to the new pivot but keeps the
        // stored frames. For example, 20 within frames 0 to 60 stays 20 and sets the pivot to 10.
        minLoadedFrames = MathUtil.clamp(numFrames, getStartFrame(), getEndFrame());
        applyPivot();
    }

    void setOther(FyuseData other) {
        this.other = other;
    }

    public void setTagRepository(TagRepository tagRepository) {
        this.tagRepository = tagRepository;
    }

    public void setTweeningFile(File tweeningFile) {
        this.tweeningFile = tweeningFile;
    }

    public void updateDescriptor(Descriptor descriptor) {
    }

    @Override
    public void updateDiskCacheKey(MessageDigest digest) {
        // Throws, so SafeKeyGenerator.getSafeKey fails for an instance of this class; getCacheKey
        // returns a separate key object.
        throw new UnsupportedOperationException();
    }

    @KeepLib
    public interface Listener {
        void onDataInvalidated(FyuseData fyuse);

        void onMinimumFramesAvailable();
    }

    @KeepLib
    public interface OnDataClearedListener {
        void onCleared(Key key);
    }
}
