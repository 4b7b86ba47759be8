package stubs.vislib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import beltevik.vislib.FyuseDataBundle;

/**
 * Stand-in for the native side of FyuseDataBundle (vislib_jni can't be had): each bundle handle
 * names a State that ShadowFyuseContainerUtils.loadData fills from a container.
 */
@Implements(value = FyuseDataBundle.class, isInAndroidSdk = false)
public class ShadowFyuseDataBundle {
    static final class State {
        long fyuse;
        long frameBlender;
        int containerType = ShadowFyuseContainerUtils.INVALID;
        int imageDataOffset;
        int imageDataSize;
        String sceneModel = "";
        String rawSceneModel = "";
    }

    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, State> STATES = new ConcurrentHashMap<>();

    static State state(long handle) {
        return STATES.get(handle);
    }

    @Implementation
    protected static long new_FyuseDataBundle() {
        final long handle = NEXT.getAndIncrement();
        STATES.put(handle, new State());
        return handle;
    }

    @Implementation
    protected static void delete_FyuseDataBundle(long ptr) {
        STATES.remove(ptr);
    }

    @Implementation
    protected static void setFrameBlender(long ptr, long blender) {
        final State state = STATES.get(ptr);
        if (state != null) state.frameBlender = blender;
    }

    @Implementation
    protected static void setFyuse(long ptr, long fyuse) {
        final State state = STATES.get(ptr);
        if (state != null) state.fyuse = fyuse;
    }

    @Implementation
    protected static int getContainerType(long handle) {
        final State state = STATES.get(handle);
        return state == null ? ShadowFyuseContainerUtils.INVALID : state.containerType;
    }

    @Implementation
    protected static long getFrameBlender(long handle) {
        final State state = STATES.get(handle);
        return state == null ? 0 : state.frameBlender;
    }

    @Implementation
    protected static long getFyuse(long handle) {
        final State state = STATES.get(handle);
        return state == null ? 0 : state.fyuse;
    }

    @Implementation
    protected static int getIbrasDataOffset(long handle) {
        return 0;
    }

    @Implementation
    protected static int getImageDataOffset(long handle) {
        final State state = STATES.get(handle);
        return state == null ? 0 : state.imageDataOffset;
    }

    @Implementation
    protected static int getImageDataSize(long handle) {
        final State state = STATES.get(handle);
        return state == null ? 0 : state.imageDataSize;
    }

    @Implementation
    protected static String getRawSceneModelStr(long handle) {
        final State state = STATES.get(handle);
        return state == null ? "" : state.rawSceneModel;
    }

    @Implementation
    protected static String getSceneModelStr(long handle) {
        final State state = STATES.get(handle);
        return state == null ? "" : state.sceneModel;
    }
}
