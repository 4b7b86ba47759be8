package stubs.media;

import android.graphics.SurfaceTexture;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceTexture;

/**
 * Stand-in for the frames of a SurfaceTexture (its native buffer queue): a frame rendered into a
 * Surface made from it (a decoder's output, {@link ShadowSurfaceCodec}) makes it call its
 * frame-available listener, on the listener's handler if it was given one, else at once on the
 * rendering thread (the platform calls it on an arbitrary thread then). Registered for every test
 * in robolectric.properties.
 */
@Implements(SurfaceTexture.class)
public class ShadowFrameTexture extends ShadowSurfaceTexture {
    @RealObject
    private SurfaceTexture texture;
    private SurfaceTexture.OnFrameAvailableListener listener;
    private Handler handler;

    @Implementation
    protected void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
    }

    /** A frame was rendered into the texture's surface. */
    void frameAvailable() {
        SurfaceTexture.OnFrameAvailableListener listener = this.listener;
        if (listener == null) return;
        if (handler != null) {
            handler.post(() -> listener.onFrameAvailable(texture));
        } else {
            listener.onFrameAvailable(texture);
        }
    }
}
