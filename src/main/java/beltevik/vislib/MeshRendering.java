/*
 * Owns a native mesh-rendering handle created from a fyuse path and produces MeshData for
 * individual frame indexes. The handle stays in cPtr until delete or finalize releases it.
 */
package beltevik.vislib;

import proguard.KeepNative;

@KeepNative
public class MeshRendering {
    private transient long cPtr;

    private MeshRendering(long cPtr) {
        this.cPtr = cPtr;
    }

    public MeshRendering(String fyusePath) {
        this(createNative(fyusePath));
    }


    private static native long computeMeshDataForFrameId(long cPtr, int frameIndex);

    private static native long createNative(String fyusePath);

    private static native void deleteNative(long cPtr);


    public MeshData computeMeshDataForFrameIndex(int frameIndex) {
        return new MeshData(computeMeshDataForFrameId(cPtr, frameIndex), true);
    }

    /**
     * Being synchronized and zeroing cPtr means repeated calls, including the later finalize, free
     * the handle at most once.
     */
    public synchronized void delete() {
        if (this.cPtr != 0) {
            deleteNative(cPtr);
            this.cPtr = 0;
        }
    }

    @Override
    protected void finalize() {
        delete();
    }
}
