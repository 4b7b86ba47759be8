/*
 * Wraps a native data bundle held as the raw pointer cPtr, which each getter and setter passes to
 * a static native function. The public constructor allocates the native object and owns it, and
 * releaseNative or finalize frees it once, after which cPtr is zero. The frame blender and fyuse
 * wrappers are kept on the Java side when they are linked. The legacy flag makes the container
 * type come from the kept fyuse instead of native data.
 */
package beltevik.vislib;

import com.beltevik.sdk.common.DLog;

public class FyuseDataBundle {
    /**
     * When true, releaseNative deletes the native object; a bundle built with owner false only
     * drops its pointer.
     */
    protected transient boolean cMemOwn;
    private transient long cPtr;
    private FrameBlender frameBlender = null;
    private Fyuse fyuse = null;
    private boolean legacy = false;

    public FyuseDataBundle() {
        this(new_FyuseDataBundle(), true);
    }

    protected static long getNativePtr(FyuseDataBundle data) {
        return data == null ? 0 : data.cPtr;
    }

    protected FyuseDataBundle(long ptr, boolean owner) {
        cMemOwn = owner;
        cPtr = ptr;
    }

    /**
     * Synchronized so two releases cannot both delete: ownership is cleared before the delete, and
     * the pointer is zeroed even for non-owners, so later calls do nothing.
     */
    public synchronized void releaseNative() {
        if (cPtr != 0) {
            if (cMemOwn) {
                cMemOwn = false;
                delete_FyuseDataBundle(cPtr);
            }
            cPtr = 0;
        }
    }

    /**
     * The wrapper is kept so getFrameBlender returns the object handed to native code; null links
     * a zero pointer.
     */
    public void setFrameBlender(FrameBlender frameBlender) {
        setFrameBlender(cPtr, FrameBlender.getNativePtr(frameBlender));
        this.frameBlender = frameBlender;
    }

    public void setFyuse(Fyuse fyuse) {
        setFyuse(cPtr, Fyuse.getNativePtr(fyuse));
        this.fyuse = fyuse;
    }

    /**
     * Example: a legacy bundle whose fyuse has processing level 0 yields RECORDED, and level 2
     * yields PROCESSED; non-legacy bundles map the native integer instead.
     */
    public FyuseContainerType getContainerType() {
        if (legacy) {
            // legacy bundles derive the container type from the fyuse itself
            if (fyuse.getProcessingLevel() < 1) {
                return FyuseContainerType.RECORDED;
            } else {
                return FyuseContainerType.PROCESSED;
            }
        } else {
            int ordinal = getContainerType(cPtr);
            try {
                return FyuseContainerType.swigToEnum(ordinal);
            } catch (IllegalArgumentException e) {
                DLog.d("FyuseDataBundle", "Failed to convert swig to enum in FyuseContainerType!");
                return null;
            }
        }
    }

    public FrameBlender getFrameBlender() {
        return frameBlender;
    }

    public Fyuse getFyuse() {
        return fyuse;
    }

    /**
     * The offsets, the size and the scene strings are read from the native bundle on each call and
     * are not cached in Java.
     */
    public int getIbrasDataOffset() {
        return getIbrasDataOffset(cPtr);
    }

    public int getImageDataOffset() {
        return getImageDataOffset(cPtr);
    }

    public int getImageDataSize() {
        return getImageDataSize(cPtr);
    }

    public String getRawSceneModelStr() {
        return getRawSceneModelStr(cPtr);
    }

    public String getSceneModelStr() {
        return getSceneModelStr(cPtr);
    }

    @Override
    protected void finalize() {
        // Frees owned native memory at collection if releaseNative was not called first.
        releaseNative();
    }

    public boolean isLegacy() {
        return legacy;
    }

    public void markLegacy() {
        // Only the Java side sees this flag, and it makes getContainerType read the fyuse's
        // processing level.
        legacy = true;
    }

    private static native long new_FyuseDataBundle();

    private static native void delete_FyuseDataBundle(long ptr);

    private static native void setFrameBlender(long ptr, long blender);

    private static native void setFyuse(long ptr, long fyuse);

    private static native int getContainerType(long handle);

    private static native long getFrameBlender(long handle);

    private static native long getFyuse(long handle);

    private static native int getIbrasDataOffset(long handle);

    private static native int getImageDataOffset(long handle);

    private static native int getImageDataSize(long handle);

    private static native String getRawSceneModelStr(long handle);

    private static native String getSceneModelStr(long handle);
}
