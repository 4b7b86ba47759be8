package com.beltevik.sdk.common.internal.opengl;

import android.opengl.GLES20;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;

import java.util.HashMap;

/**
 * Wraps a GL framebuffer object that is created on the first attach call and tracks attached
 * textures by attachment point. All calls need the GL context to be current.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class Framebuffer implements GlResource<Framebuffer> {

    private static final String TAG = "FBO";

    /**
     * Class that helps retrieving the completion state of a framebuffer.
     */
    public class FramebufferStatus {

        /**
         * Filled in by configure() on every bind(). There is one instance per Framebuffer, so any
         * held reference reflects the latest bind.
         */
        private int target = 0;
        private int id = 0;
        private boolean released = false;

        /**
         * Checks the current framebuffer status passed and writes an error message on incompletion.
         *
         * @param status the current framebuffer status
         * @return true if complete, otherwise the configured framebuffer is not usable
         */
        private boolean checkStatus(int status) {

            switch (status) {
                case GLES20.GL_FRAMEBUFFER_COMPLETE:
                    return true;
                case GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT:
                    DLog.error(TAG, "FBO " + id + " on target " + target + " has incomplete attachments");
                    return false;
                case GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS:
                    DLog.error(TAG, "FBO " + id + " on target " + target + " has incomplete dimensions (attachments differ in size)");
                    return false;
                case GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT:
                    DLog.error(TAG, "FBO " + id + " on target " + target + " has no images attached");
                    return false;
                default:
                    DLog.error(TAG, "FBO " + id + " on target " + target + " caused unknown error");
                    return false;
            }
        }

        /**
         * Sets up the internal states to query the requested FBO state.
         *
         * @param id             the FBO id
         * @param target         the target on which the FBO is bound
         * @param isReleased     true if the FBO was released, false if not
         * @return self-reference for fluent configuration
         */
        FramebufferStatus configure(int id, int target, boolean isReleased) {
            this.id = id;
            this.target = target;
            this.released = isReleased;
            return this;
        }

        /**
         * Checks whether the framebuffer controlled by this instance is complete. A released
         * framebuffer is never complete.
         *
         * @return true if complete, false if not
         */
        public boolean isComplete() {
            if (released) {
                return false;
            }
            // glCheckFramebufferStatus checks whatever framebuffer is currently bound to target,
            // so call this right after bind().
            return checkStatus(GLES20.glCheckFramebufferStatus(target));
        }

        /**
         * Asserts that the framebuffer respectively this wrapper is usable.
         * Throws a {@link GlException} if the configured FBO is not usable.
         *
         * @return true if the framebuffer is usable
         */
        public boolean assertComplete() {

            // Throws instead of returning false, so a returned value is always true.
            boolean status = !released && checkStatus(GLES20.glCheckFramebufferStatus(target));
            if (!status) {
                throw new GlException("FBO not usable");
            }
            return status;
        }
    }

    /**
     * Map of texture and its location in the framebuffer
     */
    protected HashMap<Integer, Texture2D> textures;
    /**
     * The dimension of the framebuffer, used as size of newly created textures
     */
    protected int[] size;
    /**
     * Current completion status and configuration provider
     */
    protected FramebufferStatus status;
    /**
     * Release state
     */
    protected boolean released = false;
    /**
     * Listener notified when it is set and when it is cleared
     */
    protected GlResourceListener listener = null;
    /**
     * OpenGl framebuffer ID
     */
    protected int framebufferId = 0;

    /**
     * Makes no GL calls, so it can run without a context. The size only affects textures made by
     * attachNewTexture().
     */
    public Framebuffer(int width, int height) {
        textures = new HashMap<>();
        size = new int[]{0, 0};
        status = new FramebufferStatus();
        size[0] = width;
        size[1] = height;
    }

    /**
     * Allocates a new texture in this framebufferId. The texture size is equivalent to the
     * specified target size of the frame buffer. If the framebuffer was not generated beforehand,
     * it will be generated. The framebuffer is unbound afterwards.
     *
     * @param attachment the attachment point at which the colour buffer will be generated
     * @return the newly created and attached texture
     */
    public Texture2D attachNewTexture(int attachment) {
        return attachNewTexture(GLES20.GL_RGBA, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, attachment);
    }

    /**
     * Allocates a new texture in this framebufferId. The texture size is equivalent to the
     * specified target size of the framebufferId. If the framebuffer was not generated beforehand,
     * it will be generated. The framebuffer is unbound afterwards.
     * <p>
     * The texture will become the colour buffer of the framebufferId. hence only one texture may
     * exist at the specified position.
     *
     * @param internalFormat internal format of the buffer (not applied to the created texture)
     * @param imageFormat    image format of the buffer (not applied to the created texture)
     * @param imageDataType  image data type of the buffer (not applied to the created texture)
     * @param attachment     the attachment point at which the colour buffer will be generated
     * @return the newly created and attached texture
     */
    public Texture2D attachNewTexture(int internalFormat, int imageFormat, int imageDataType, int attachment) {
        // An id of 0 means nothing has been generated yet or the framebuffer was released; either
        // way a new framebuffer is generated.
        if (framebufferId == 0) {
            int[] buf = {0};
            GLES20.glGenFramebuffers(1, buf, 0);
            framebufferId = buf[0];
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);

        // The format arguments are not used; the texture is built from the framebuffer size alone.
        Texture2D texture = new Texture2D(size[0], size[1]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, attachment, GLES20.GL_TEXTURE_2D, texture.getId(), 0);
        // Keyed by attachment point, so attaching again at the same point replaces the entry; the
        // previous texture is not released.
        textures.put(attachment, texture);
        // This always leaves the default framebuffer 0 bound, whatever was bound before the call.
        unbind();
        return texture;
    }

    /**
     * Attaches an existing {@link Texture2D} to this framebufferId.
     *
     * @param texture    the texture to be attached
     * @param attachment the attachment point at which the colour buffer will be generated
     */
    public void attachTexture(Texture2D texture, int attachment) {
        if (framebufferId == 0) {
            int[] buf = {0};
            GLES20.glGenFramebuffers(1, buf, 0);
            framebufferId = buf[0];
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);

        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, attachment, GLES20.GL_TEXTURE_2D, texture.getId(), 0);
        textures.put(attachment, texture);
        unbind();
    }

    @Override
    public boolean isReleased() {
        return released;
    }

    /**
     * Binds this framebufferId to the current OpenGl context. All following rendering will be
     * directed into the framebufferId's buffer system.
     *
     * @return the current framebufferId's status
     */
    public FramebufferStatus bind() {
        // A released framebuffer is not bound, and the returned status reports it as never
        // complete.
        if (released) {
            DLog.error(TAG, "Trying to bind a released FBO");
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        }
        return status.configure(framebufferId, GLES20.GL_FRAMEBUFFER, released);
    }

    @Override
    public Framebuffer setListener(GlResourceListener listener) {
        this.listener = listener;
        if (listener != null) {
            listener.onBind(this);
        }
        return this;
    }

    @Override
    public void release() {
        // GL ignores deleting name 0, so release() before any attach makes no GL change.
        int[] buf = {framebufferId};
        GLES20.glDeleteFramebuffers(1, buf, 0);
        released = true;
        framebufferId = 0;
        // Only the references are dropped; the attached textures are not released.
        textures.clear();
    }

    @Override
    public boolean hasListener() {
        return listener != null;
    }

    @Override
    public void clearListener() {
        if (listener != null) {
            listener.onUnbind(this);
        }
        listener = null;
    }

    public int getId() {
        return framebufferId;
    }

    /**
     * Binds the default framebuffer, unbinding the currently enabled framebuffer.
     */
    public void unbind() {
        // Binds 0 even if a different framebuffer is currently bound.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

}
