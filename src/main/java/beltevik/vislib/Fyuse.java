/*
 * Keeps a fyuse's metadata as named values in one JSON object, with setters for most values,
 * getters for some, and alias methods under other names. Setters write through put, which stores a
 * Java null as JSON null and turns JSONException into IllegalArgumentException, while getters read
 * with opt* and a default, so an absent key gives a default rather than an exception. readFromFile
 * swaps in the whole parsed object and writeToFile saves it. Each instance also gets a long handle
 * and a weak registry entry, so fromCPtr can map a handle back to its live object.
 */
package beltevik.vislib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The metadata of one fyuse (what was recorded, how, and how to show it). Plain-Java stand-in for
 * the native vislib object: the values live in a JSON object, which readFromFile/writeToFile keep
 * in the fyuse's magic file (fyuse.magic). Its handle (getCPtr) lets the container code find it.
 */
public class Fyuse {
    /**
     * Handles start at 1 so that 0 is left to mean no Fyuse, which is what getCPtr returns for
     * null; getAndIncrement gives each construction a distinct value even across threads.
     */
    private static final AtomicLong NEXT_PTR = new AtomicLong(1);
    /**
     * Maps handle to weak reference so the registry never keeps a Fyuse from being collected; a
     * concurrent map lets constructors and fromCPtr run on different threads.
     */
    private static final Map<Long, WeakReference<Fyuse>> LIVE = new ConcurrentHashMap<>();

    /**
     * Assigned once at construction and kept for the object's life, so a handle handed out earlier
     * stays valid for as long as the object lives.
     */
    private final long cPtr = NEXT_PTR.getAndIncrement();
    /**
     * Every value lives here; reset and readFromFile replace the whole object rather than editing
     * keys.
     */
    private JSONObject values = new JSONObject();

    public Fyuse() {
        // Sweeps entries whose Fyuse was already collected before registering, so dead handles do
        // not pile up in the map.
        LIVE.values().removeIf(ref -> ref.get() == null);
        LIVE.put(cPtr, new WeakReference<>(this));
    }

    /**
     * Returns the handle assigned at construction, which fromCPtr turns back into this object.
     */
    public static long getCPtr(Fyuse fyuse) {
        return fyuse == null ? 0 : fyuse.cPtr;
    }

    /**
     * Same value as getCPtr, under the name the other handle classes use.
     */
    public static long getNativePtr(Fyuse fyuse) {
        return getCPtr(fyuse);
    }

    /** The Fyuse a handle from getCPtr stands for, or null. */
    public static Fyuse fromCPtr(long ptr) {
        // An unknown handle gives null, and so does a handle whose Fyuse was collected, because
        // ref.get() then returns null.
        final WeakReference<Fyuse> ref = LIVE.get(ptr);
        return ref == null ? null : ref.get();
    }

    /**
     * Drops every value so all getters fall back to their defaults; the handle and registry entry
     * stay as they were.
     */
    public void reset() {
        values = new JSONObject();
    }

    /**
     * The assignment happens only after reading and parsing both succeed, so a missing or
     * unreadable file or invalid JSON returns false and leaves the previous values intact. On
     * success, every value set earlier is replaced.
     */
    public boolean readFromFile(String path) {
        try {
            values = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    /**
     * Writes the values as compact JSON in UTF-8, creating the file or overwriting it; any
     * IOException is reported as false.
     */
    public boolean writeToFile(String path) {
        try {
            Files.write(new File(path).toPath(), values.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Java null is stored as JSONObject.NULL, so the key stays present. A JSONException, such as
     * the one a NaN or infinite number causes, is rethrown unchecked with the key as its message.
     */
    private void put(String key, Object value) {
        try {
            values.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    /**
     * Getters rely on opt* defaults, so a missing key yields the default: on an empty object
     * getProcessingLevel returns 0 and getUdi returns "".
     */
    public int getProcessingLevel() { return values.optInt("processingLevel", 0); }
    public void setProcessingLevel(int value) { put("processingLevel", value); }
    public String getUdi() { return values.optString("udi", ""); }
    public void setUdi(String value) { put("udi", value); }
    /**
     * The key is numberOfFrames, written by setNumberOfFrames and setNumFrames; getEndFrame,
     * getSliceSettings and getNumProcessedFrames fall back on this count.
     */
    public int getFrameCount() { return values.optInt("numberOfFrames", 0); }
    public void setNumberOfFrames(int value) { put("numberOfFrames", value); }
    public int getThumbnailIndex() { return values.optInt("thumbnailIndex", 0); }
    public void setThumbnailIndex(int value) { put("thumbnailIndex", value); }
    public int getStartFrame() { return values.optInt("startFrame", 0); }
    public void setStartFrame(int value) { put("startFrame", value); }
    /**
     * Without an endFrame key, this is the last frame index: 120 frames give 119, and with no
     * frame count max(0, -1) gives 0 rather than -1.
     */
    public int getEndFrame() { return values.optInt("endFrame", Math.max(0, getFrameCount() - 1)); }
    public void setEndFrame(int value) { put("endFrame", value); }
    /** The filter settings; null while none were set. */
    public String getFilterChain() { return values.optString("filterChain", null); }
    /**
     * Like getFilterChain, these three pass null as the opt default, so an absent key reads as
     * null; no setter for them is in this class.
     */
    public String getFilterValues() { return values.optString("filterValues", null); }
    public String getGlobalFilters() { return values.optString("globalFilters", null); }
    public String getGlobalFilterValues() { return values.optString("globalFilterValues", null); }
    /**
     * Stored as a Float and read back as a double that is then narrowed; a float widened to double
     * narrows back to the same value.
     */
    public float getGravityX() { return (float) values.optDouble("gravityX", 0); }
    public void setGravityX(float value) { put("gravityX", value); }
    public float getGravityY() { return (float) values.optDouble("gravityY", 0); }
    public void setGravityY(float value) { put("gravityY", value); }
    /**
     * Reads the mirrored key, which setMirrored writes.
     */
    public boolean isFlipped() { return values.optBoolean("mirrored", false); }

    /**
     * Sizes are stored as a two-element JSON array [width, height], built by sizeJson and read
     * back by size.
     */
    public void setCaptureSize(FyuseSize size) { put("captureSize", sizeJson(size)); }
    /**
     * A missing key yields a 0 x 0 size.
     */
    public FyuseSize getProcessedSize() { return size("processedSize"); }
    public void setProcessedSize(FyuseSize size) { put("processedSize", sizeJson(size)); }
    public void setBlurScoreSize(FyuseSize size) { put("blurScoreSize", sizeJson(size)); }
    /**
     * A null array is stored as JSON null, not as an absent key.
     */
    public void setActiveValidators(String[] validators) {
        put("activeValidators", validators == null ? null : new JSONArray(Arrays.asList(validators)));
    }
    /**
     * Only the timestamp in seconds is stored, and a null date throws NullPointerException.
     */
    public void setCreatedAt(Date date) { put("createdAt", date.getTimestamp()); }

    /**
     * Rebuilds the whole array from frames on each call, replacing any earlier list. Each frame
     * becomes an object with the six keys getFrameInformation reads. A non-finite double, such as
     * a NaN blur score, makes put throw, and that is rethrown as IllegalArgumentException.
     */
    public void setFrameInformation(FyuseFrameInformationVec frames) {
        JSONArray array = new JSONArray();
        for (FyuseFrameInformation frame : frames) {
            JSONObject o = new JSONObject();
            try {
                o.put("timestamp", frame.getTimestamp()).put("offset", frame.getOffset()).put("iso", frame.getIso())
                        .put("exposure", frame.getExposure()).put("rotation", frame.getRotation()).put("blurScore", frame.getBlurScore());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            array.put(o);
        }
        put("frameInformation", array);
    }

    /**
     * Returns an empty vector when the key is absent; frames come back in array order.
     */
    public FyuseFrameInformationVec getFrameInformation() {
        FyuseFrameInformationVec frames = new FyuseFrameInformationVec();
        JSONArray array = values.optJSONArray("frameInformation");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            FyuseFrameInformation frame = new FyuseFrameInformation();
            // A field missing from an element falls back to the opt default: NaN for timestamp,
            // exposure, rotation and blurScore, and 0 for offset and iso.
            frame.setTimestamp(o.optDouble("timestamp"));
            frame.setOffset(o.optLong("offset"));
            frame.setIso(o.optInt("iso"));
            frame.setExposure(o.optDouble("exposure"));
            frame.setRotation((float) o.optDouble("rotation"));
            frame.setBlurScore(o.optDouble("blurScore"));
            frames.add(frame);
        }
        return frames;
    }

    /**
     * Index 0 is the width and index 1 the height, which is the order size() reads back. A NaN or
     * infinite dimension makes put throw, rethrown as IllegalArgumentException.
     */
    private static JSONArray sizeJson(FyuseSize size) {
        JSONArray array = new JSONArray();
        try {
            array.put(size.getWidth()).put(size.getHeight());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return array;
    }

    /**
     * A missing key or a non-array value yields 0 x 0, while a missing element reads as NaN: [640]
     * gives 640 x NaN.
     */
    private FyuseSize size(String key) {
        JSONArray array = values.optJSONArray(key);
        return array == null ? new FyuseSize(0, 0) : new FyuseSize(array.optDouble(0), array.optDouble(1));
    }

    /**
     * Each setter from here on writes one key through put as given, with no range or consistency
     * checks; the float ones reject NaN and infinity through put.
     */
    public void setTopPointIndex(int value) { put("topPointIndex", value); }
    public void setMaxFrameCount(int value) { put("maxFrameCount", value); }
    public void setMinFrameCount(int value) { put("minFrameCount", value); }
    public void setJpegQuality(int value) { put("jpegQuality", value); }
    public void setThumbnailWidth(int value) { put("thumbnailWidth", value); }
    public void setThumbnailHeight(int value) { put("thumbnailHeight", value); }
    public void setFrameStep(int value) { put("frameStep", value); }
    public void setKeyframeInterval(int value) { put("keyframeInterval", value); }
    public void setCompressionQuality(int value) { put("compressionQuality", value); }
    public void setPreviewWidth(int value) { put("previewWidth", value); }
    public void setPyramidLevels(int value) { put("pyramidLevels", value); }
    public void setFrameIntervalMs(int value) { put("frameIntervalMs", value); }
    public void setMinFeatureCount(int value) { put("minFeatureCount", value); }
    public void setCaptureFrameRate(int value) { put("captureFrameRate", value); }
    public void setPlaybackFrameRate(int value) { put("playbackFrameRate", value); }
    public void setOrientation(int value) { put("orientation", value); }
    public void setMotionDataEntries(int value) { put("motionDataEntries", value); }
    public void setMaxNumberOfFramesToKeep(int value) { put("maxNumberOfFramesToKeep", value); }
    public void setFrameSkip(int value) { put("frameSkip", value); }
    public void setStitchingMaxFeatures(int value) { put("stitchingMaxFeatures", value); }
    public void setStitchingImageWidth(int value) { put("stitchingImageWidth", value); }
    public void setStitchingMinInliers(int value) { put("stitchingMinInliers", value); }
    public void setStitchingLevels(int value) { put("stitchingLevels", value); }
    public void setStitchingWindowSize(int value) { put("stitchingWindowSize", value); }
    public void setInterpolationMaxFeatures(int value) { put("interpolationMaxFeatures", value); }
    public void setInterpolationImageWidth(int value) { put("interpolationImageWidth", value); }
    public void setInterpolationLevels(int value) { put("interpolationLevels", value); }
    public void setInterpolationWindowSize(int value) { put("interpolationWindowSize", value); }
    public void setBundlerIterations(int value) { put("bundlerIterations", value); }
    public void setBundlerMinTrackLength(int value) { put("bundlerMinTrackLength", value); }
    public void setBundlerMaxTrackLength(int value) { put("bundlerMaxTrackLength", value); }
    public void setMinFrameRate(int value) { put("minFrameRate", value); }
    public void setMaxFrameRate(int value) { put("maxFrameRate", value); }
    public void setMotionThreshold(float value) { put("motionThreshold", value); }
    public void setScaleFactor(float value) { put("scaleFactor", value); }
    public void setOverlapRatio(float value) { put("overlapRatio", value); }
    public void setStartAngle(float value) { put("startAngle", value); }
    public void setMotionDirectionX(float value) { put("motionDirectionX", value); }
    public void setMotionDirectionY(float value) { put("motionDirectionY", value); }
    public void setConvexity(float value) { put("convexity", value); }
    public void setStitchingThreshold(float value) { put("stitchingThreshold", value); }
    public void setBundlerTolerance(float value) { put("bundlerTolerance", value); }
    public void setMotionIntegrationWeight(float value) { put("motionIntegrationWeight", value); }
    public void setProcessed(boolean value) { put("processed", value); }
    public void setLoopClosed(boolean value) { put("loopClosed", value); }
    public void setHasMotionData(boolean value) { put("hasMotionData", value); }
    public void setFrontCamera(boolean value) { put("frontCamera", value); }
    public void setUploaded(boolean value) { put("uploaded", value); }
    public void setMirrored(boolean value) { put("mirrored", value); }
    public void setLoopClosureEnabled(boolean value) { put("loopClosureEnabled", value); }
    public void setStabilizationEnabled(boolean value) { put("stabilizationEnabled", value); }
    public void setDenseTrackingEnabled(boolean value) { put("denseTrackingEnabled", value); }
    public void setRawVideoFile(String value) { put("rawVideoFile", value); }
    public void setMjpegVideoFile(String value) { put("mjpegVideoFile", value); }
    public void setOffsetsFile(String value) { put("offsetsFile", value); }
    public void setMotionFile(String value) { put("motionFile", value); }
    public String getDeviceName() { return values.optString("deviceName", ""); }
    public void setDeviceName(String value) { put("deviceName", value); }
    /** The size the upload's slices are encoded at. */
    public void setProcessingSize(FyuseSize size) { put("processingSize", sizeJson(size)); }
    /** The number of frames the slices sample from. */
    public int getSliceSettings() { return values.optInt("sliceSettings", getFrameCount()); }
    public void setSliceSettings(int value) { put("sliceSettings", value); }
    public void setNumberOfUploadFrames(int value) { put("numberOfUploadFrames", value); }
    /** How often the fyuse was edited after recording (filters, trimming). */
    public int getModificationCount() { return values.optInt("modificationCount", 0); }

    /** The slices the fyuse is uploaded in, each [start frame, end frame, index]. */
    public int getHighResolutionSliceCount() {
        // Returns 0 while no slice was ever added or after the key was reset.
        final JSONArray slices = values.optJSONArray("slices");
        return slices == null ? 0 : slices.length();
    }

    /**
     * Creates the slices array on first use and registers it with put before appending. Because
     * the JSON object holds that same array, later appends through the local reference land in
     * values. Each entry is [start_frame, end_frame, index].
     */
    public void addSlice(FyuseSlice slice) {
        JSONArray slices = values.optJSONArray("slices");
        if (slices == null) {
            slices = new JSONArray();
            put("slices", slices);
        }
        slices.put(new JSONArray().put(slice.getStart_frame()).put(slice.getEnd_frame()).put(slice.getIndex()));
    }

    /**
     * Removes by position in the slices array, not by a slice's own index field. Nothing happens
     * when there is no slices key, and JSONArray.remove ignores an out-of-range position.
     */
    public void removeSlice(int index) {
        final JSONArray slices = values.optJSONArray("slices");
        if (slices != null) slices.remove(index);
    }
    public void setSdkVersion(String value) { put("sdkVersion", value); }
    public String getRecordingMode() { return values.optString("recordingMode", ""); }
    public void setRecordingMode(String value) { put("recordingMode", value); }
    public void setDeviceModel(String value) { put("deviceModel", value); }
    public void setMotionDataFileName(String value) { put("motionDataFileName", value); }
    public void setBlurScoreMode(String value) { put("blurScoreMode", value); }
    public void setRollingShutterSkew(double value) { put("rollingShutterSkew", value); }
    public void setHorizontalFieldOfView(double value) { put("horizontalFieldOfView", value); }

    // What the viewer reads and writes of a fyuse.
    public String getUniqueDeviceId() { return getUdi(); }
    /**
     * deviceId is a key separate from udi, which getUniqueDeviceId returns.
     */
    public String getDeviceId() { return values.optString("deviceId", ""); }
    /**
     * These direction aliases read and write the same motionDirectionX and motionDirectionY keys
     * as setMotionDirectionX and setMotionDirectionY.
     */
    public float getDirectionX() { return (float) values.optDouble("motionDirectionX", 0); }
    public void setDirectionX(float value) { setMotionDirectionX(value); }
    public float getDirectionY() { return (float) values.optDouble("motionDirectionY", 0); }
    public void setDirectionY(float value) { setMotionDirectionY(value); }
    /**
     * Falls back to the frame count while numProcessedFrames is unset.
     */
    public int getNumProcessedFrames() { return values.optInt("numProcessedFrames", getFrameCount()); }
    public void setNumProcessedFrames(int value) { put("numProcessedFrames", value); }
    public void setNumFrames(int value) { setNumberOfFrames(value); }
    public float getCurvature() { return (float) values.optDouble("curvature", 0); }
    public void setCurvature(float value) { put("curvature", value); }
    public boolean isFrontCamera() { return values.optBoolean("frontCamera", false); }
    public int getStabilizationDataFrameOffset() { return values.optInt("stabilizationDataFrameOffset", 0); }
    public void setStabilizationDataFrameOffset(int value) { put("stabilizationDataFrameOffset", value); }
    /**
     * Defaults to 1 when unset, unlike the numeric getters above, which default to 0.
     */
    public double getGlobalScale() { return values.optDouble("globalScale", 1); }
    public boolean isLoopClosed() { return values.optBoolean("loopClosed", false); }
    /**
     * The start falls back to getStartFrame, itself 0 when unset, but the end getter below falls
     * back to -1, not to getEndFrame.
     */
    public int getLoopClosedStartFrame() { return values.optInt("loopClosedStartFrame", getStartFrame()); }
    public int getLoopClosedEndFrame() { return values.optInt("loopClosedEndFrame", -1); }
    public void setLoopClosedEndFrame(int value) { put("loopClosedEndFrame", value); }
    public boolean isAlternateRotation() { return values.optBoolean("alternateRotation", false); }
    /** The size of the processed frames. */
    public FyuseSize getSize() { return getProcessedSize(); }
    /**
     * Writes processedSize, the same key getSize reads.
     */
    public void setSize(FyuseSize size) { setProcessedSize(size); }
    /** The size of the camera's frames. */
    public FyuseSize getCameraSize() { return size("captureSize"); }
    /**
     * Writes captureSize, the same key getCameraSize reads.
     */
    public void setCameraSize(FyuseSize size) { setCaptureSize(size); }
}
