/*
 * Wraps native transform parameters of scale, theta, x and y. They are created as identity, built
 * from given values, or adopted from an existing pointer. Getters read each value from native code
 * on every call, getTransformForParameters builds a CVTransform from the handle, and cMemOwn
 * decides whether delete frees the native object.
 */
package beltevik.vislib;

import proguard.KeepNative;

@KeepNative
public class TransformationParameters {
    protected transient boolean cMemOwn;
    private transient long cPtr;

    public TransformationParameters() {
        this(createNativeIdentity(), true);
    }

    public TransformationParameters(double scale, double theta, double x, double y) {
        this(createNative(scale, theta, x, y), true);
    }

    /**
     * Adopts an existing pointer; passing false for cMemoryOwn makes delete only drop the
     * reference without freeing it.
     */
    public TransformationParameters(long cPtr, boolean cMemoryOwn) {
        this.cMemOwn = cMemoryOwn;
        this.cPtr = cPtr;
    }


    private static native long createNative(double scale, double theta, double x, double y);

    private static native long createNativeIdentity();

    private static native void deleteNative(long cPtr);

    /**
     * Returns 0 for null, so a missing object travels as a zero pointer.
     */
    protected static long getCPtr(TransformationParameters params) {
        return params == null ? 0 : params.cPtr;
    }

    private static native double getScale(long cPtr);

    private static native double getTheta(long cPtr);

    private static native long getTransformForParameters(long cPtr);

    private static native double getX(long cPtr);

    private static native double getY(long cPtr);


    public synchronized void delete() {
        if (this.cPtr != 0) {
            if (this.cMemOwn) {
                // The flag is cleared before freeing, and cPtr is zeroed even when not owned, so
                // any later delete or finalize does nothing.
                this.cMemOwn = false;
                deleteNative(this.cPtr);
            }
            this.cPtr = 0;
        }
    }

    @Override
    protected void finalize() {
        delete();
    }

    public double getScale() {
        return getScale(this.cPtr);
    }

    public double getTheta() {
        return getTheta(this.cPtr);
    }

    public CVTransform getTransformForParameters() {
        return new CVTransform(getTransformForParameters(this.cPtr), true);
    }

    public double getX() {
        return getX(this.cPtr);
    }

    public double getY() {
        return getY(this.cPtr);
    }
}
