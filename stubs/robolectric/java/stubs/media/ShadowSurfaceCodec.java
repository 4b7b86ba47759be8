package stubs.media;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the device's codecs where they meet surfaces (android.media.MediaCodec): Robolectric's
 * ShadowMediaCodec (its codecs as the tests' devices configure them) with what it lacks. A decoder
 * configured with an output Surface renders each buffer released with render=true into it, so
 * the SurfaceTexture behind it gets the frame ({@link ShadowFrameTexture}). An encoder's input
 * surface ({@code createInputSurface}) takes a frame at each eglSwapBuffers ({@link ShadowCodecEGL}),
 * which the encoder codes like a queued input buffer, at the presentation time set for it, and
 * {@code signalEndOfInputStream} ends the stream. An encoder makes its first frame and then one
 * frame each key frame interval (KEY_I_FRAME_INTERVAL seconds) a key frame.
 * Registered for every test in robolectric.properties.
 */
@Implements(MediaCodec.class)
public class ShadowSurfaceCodec extends ShadowMediaCodec {
    /** Input surfaces made by encoders, each with its encoder. */
    private static final Map<Surface, ShadowSurfaceCodec> INPUTS = Collections.synchronizedMap(new WeakHashMap<>());

    private boolean encoder;
    private Surface output;
    private long lastKeyUs = Long.MIN_VALUE;

    /** The encoder whose input surface this is, or null. */
    static ShadowSurfaceCodec encoderOf(Object surface) {
        return surface instanceof Surface ? INPUTS.get(surface) : null;
    }

    @Override
    @Implementation
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
            @ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
        output = surface;
        encoder = (flags & MediaCodec.CONFIGURE_FLAG_ENCODE) != 0;
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
    }

    @Override
    @Implementation
    protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        if (encoder && (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
            MediaFormat format = getInputFormat();
            long intervalUs = (long) (format.getNumber(MediaFormat.KEY_I_FRAME_INTERVAL, 1).floatValue() * 1_000_000L);
            if ((flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 || lastKeyUs == Long.MIN_VALUE
                    || presentationTimeUs - lastKeyUs >= intervalUs) {
                flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
                lastKeyUs = presentationTimeUs;
            }
        }
        super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    /** With render, the buffer's frame goes to the output surface's texture. */
    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        SurfaceTexture texture = render && output != null ? ((ShadowSurface) Shadow.extract(output)).getSurfaceTexture() : null;
        if (texture != null) ((ShadowFrameTexture) Shadow.extract(texture)).frameAvailable();
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface();
        INPUTS.put(surface, this);
        return surface;
    }

    /** The end of the input surface's stream: an empty input with the end-of-stream flag. */
    @Implementation
    protected void signalEndOfInputStream() {
        int index = native_dequeueInputBuffer(-1);
        if (index >= 0) native_queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /**
     * A frame swapped into the input surface: the surface's 4:2:0 picture of the configured size
     * (GL draws nothing into it, so it stays blank) is coded as an input buffer at timeNs.
     */
    void frameDrawn(long timeNs) {
        MediaFormat format = getInputFormat();
        int size = format.getInteger(MediaFormat.KEY_WIDTH) * format.getInteger(MediaFormat.KEY_HEIGHT) * 3 / 2;
        int index = native_dequeueInputBuffer(-1);
        if (index < 0) return;
        ByteBuffer input = getBuffer(true, index);
        input.clear();
        input.put(new byte[size]);
        native_queueInputBuffer(index, 0, size, timeNs / 1000L, 0);
    }
}
