package stubs.vislib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import beltevik.vislib.TransformationParameters;

/**
 * Stand-in for TransformationParameters' natives (vislib_jni): each handle holds scale, rotation
 * (theta) and shift (x, y); the identity is scale 1 and no rotation or shift.
 */
@Implements(value = TransformationParameters.class, isInAndroidSdk = false)
public class ShadowTransformationParameters {
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, double[]> VALUES = new ConcurrentHashMap<>();

    @Implementation
    protected static long createNative(double scale, double theta, double x, double y) {
        final long handle = NEXT.getAndIncrement();
        VALUES.put(handle, new double[] {scale, theta, x, y});
        return handle;
    }

    @Implementation
    protected static long createNativeIdentity() {
        return createNative(1, 0, 0, 0);
    }

    @Implementation
    protected static void deleteNative(long cPtr) {
        VALUES.remove(cPtr);
    }

    private static double value(long cPtr, int index) {
        final double[] values = VALUES.get(cPtr);
        return values == null ? 0 : values[index];
    }

    @Implementation
    protected static double getScale(long cPtr) {
        return value(cPtr, 0);
    }

    @Implementation
    protected static double getTheta(long cPtr) {
        return value(cPtr, 1);
    }

    @Implementation
    protected static double getX(long cPtr) {
        return value(cPtr, 2);
    }

    @Implementation
    protected static double getY(long cPtr) {
        return value(cPtr, 3);
    }
}
