/*
 * Declares only native methods for rolling-shutter compensation. initialize and initializeOffline
 * take sizes and doubles, the gridVertices variants and modelViewProjectionMatrix write into
 * FloatBuffers, and numberOfGridVertices and isInitialized report state. The ptr field starts at
 * zero and no Java code here reads it.
 */
package beltevik.vislib;

import java.nio.FloatBuffer;

import proguard.KeepNative;

@KeepNative
public class RollingShutterCompensation {
    private long ptr = 0;

    public native void deinitialize();

    public native boolean gridVertices(FloatBuffer floatBuffer1, double d, double[] dArr, double[] dArr2);

    public native boolean gridVerticesOffline(FloatBuffer floatBuffer, double d, boolean z);

    public native boolean initialize(int i, int i2, double d, double d2);

    public native boolean initializeOffline(int i, int i2, double d, double d2, long j);

    public native boolean isInitialized();

    public native boolean modelViewProjectionMatrix(FloatBuffer floatBuffer);

    public native int numberOfGridVertices();
}
