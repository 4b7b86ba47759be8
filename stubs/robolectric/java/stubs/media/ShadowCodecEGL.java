package stubs.media;

import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Stand-in for EGL's window surfaces on an encoder's input surface: Robolectric's ShadowEGL14 (GL
 * draws nothing) that keeps the window each EGL surface was made on and the presentation time set
 * on it (eglPresentationTimeANDROID, {@link PresentationTime}); eglSwapBuffers on the window of an
 * encoder's input surface hands the encoder its frame at that time ({@link ShadowSurfaceCodec}).
 * Both registered for every test in robolectric.properties.
 */
@Implements(android.opengl.EGL14.class)
public class ShadowCodecEGL extends ShadowEGL14 {
    private static final Map<EGLSurface, Object> WINDOWS = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<EGLSurface, Long> TIMES = Collections.synchronizedMap(new IdentityHashMap<>());

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs, int offset) {
        EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attribs, offset);
        WINDOWS.put(surface, window);
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        ShadowSurfaceCodec encoder = ShadowSurfaceCodec.encoderOf(WINDOWS.get(surface));
        if (encoder != null) {
            Long time = TIMES.get(surface);
            encoder.frameDrawn(time == null ? System.nanoTime() : time);
        }
        return true;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        WINDOWS.remove(surface);
        TIMES.remove(surface);
        return true;
    }

    /** The presentation time of a surface's next swap. */
    @Implements(EGLExt.class)
    public static class PresentationTime {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
            TIMES.put(surface, timeNs);
            return true;
        }
    }
}
