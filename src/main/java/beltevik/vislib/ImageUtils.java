/*
 * Static wrappers over one native enhance routine. It reads srcBuff and writes separate luma and
 * chroma buffers, and the TYPE constants choose the value passed as type.
 */
package beltevik.vislib;

import androidx.annotation.RestrictTo;

import java.nio.ByteBuffer;

import proguard.KeepNative;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class ImageUtils {
    public final static int TYPE_RGB= 2;
    public final static int TYPE_RGBA = 4;
    public final static int TYPE_YUV420SP = 6;

    @KeepNative
    private static native void enhance(int width, int height, ByteBuffer srcBuff, ByteBuffer destBuffLuma, ByteBuffer destBuffChroma, int compressionParameter, int type);
    public static void enhanceImage(int width, int height, ByteBuffer srcBuff, ByteBuffer destBuffLuma, ByteBuffer destBuffChroma) {
        // Evaluates to 40000. enhanceImage always pairs it with TYPE_YUV420SP, while
        // enhanceImageWithParams lets the caller set both.
        final int compressionParameter = (100 - 0) * 400;
        enhance(width, height, srcBuff, destBuffLuma, destBuffChroma, compressionParameter, TYPE_YUV420SP);
    }

    public static void enhanceImageWithParams(int width, int height, ByteBuffer srcBuff, ByteBuffer destBuffLuma, ByteBuffer destBuffChroma, int compressionParameter, int type) {
        enhance(width, height, srcBuff, destBuffLuma, destBuffChroma, compressionParameter, type);
    }
}
