package com.beltevik.sdk.common.internal.opengl;

import android.opengl.GLES20;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;

import java.nio.Buffer;

/**
 * Abstraction of OpenGl buffer objects, including vertex objects, index objects.
 * This class represents a wrapper around an OpenGl buffer including
 * bind and unbind operations as well as tracking of the bound state. The class provides
 * a method for supplying clientside data to the GL ES buffer.
 *
 * @param <RTYPE> the concrete buffer type returned by fluent calls
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class GlBuffer<RTYPE> implements GlResource<RTYPE> {

    private static final String TAG = "GLBuffer";

    /**
     * A listener implementation, notified when it is set and when it is cleared
     */
    protected GlResourceListener listener;
    /**
     * The held buffer id
     */
    protected int id;
    /**
     * The type of this buffer
     */
    protected int type;
    /**
     * Bound state. Maintained by {@link #bind()} and {@link #unbind()}
     */
    protected boolean bound;
    /**
     * Release state of this object
     */
    protected boolean released;

    /**
     * Creates a new buffer with a pre-allocated buffer handle
     * @param type   the buffer type to create. For allocation use one of GLES20.GL_ARRAY_BUFFER, GLES20.GL_ELEMENT_ARRAY_BUFFER,
     *               see also official buffer documentation.
     * @param id     the buffer handle
     */
    public GlBuffer(int type, int id) {

        // A buffer given its id here is owned afterwards, because release() deletes it.
        bound = false;
        listener = null;
        released = false;
        this.type = type;
        this.id = id;
    }

    /**
     * Creates a new buffer and allocates its handle.
     * @param type   the buffer type to create. For allocation use one of GLES20.GL_ARRAY_BUFFER, GLES20.GL_ELEMENT_ARRAY_BUFFER,
     *               see also official buffer documentation.
     * @throws GlException on OpenGl buffer allocation failure
     */
    public GlBuffer(int type) throws GlException {

        bound = false;
        listener = null;
        released = false;
        this.type = type;
        allocate();
    }

    /**
     * Sets custom listener implementation to receive bind and unbind events
     * @param listener optional listener
     * @return self-reference for fluent config
     */
    @Override
    public RTYPE setListener(@Nullable GlResourceListener listener) {

        this.listener = listener;
        if (listener != null) {

            listener.onBind(this);
        }
        // Unchecked cast; RTYPE must be the concrete subclass, as in IndexBuffer.
        return (RTYPE)this;
    }

    /**
     * Copies the supplied buffer onto the backed GL resource if this buffer is bound. If the buffer
     * is not bound, this action is denied. It should be called from the thread holding the GL context.
     *
     * Supplied buffers must be direct buffers.
     *
     * @param data     the new buffer data to be submitted to the GL framework
     * @param size     the size of the data to submit
     * @param usage    the desired buffer usage pattern for further use of this buffer
     * @param <BUFTYPE> a compatible buffer type
     * @throws GlException on un-reported GL error.
     */
    public <BUFTYPE extends Buffer> void setBufferData(BUFTYPE data, int size, int usage) throws GlException {
        // bound reflects only this object's own calls; another buffer bound to the same target
        // later is not detected.
        if (!bound) {

            throw new GlException("Trying to set buffer data on unbound object");
        }
        if (!data.isDirect()) {

            throw  new GlException("Supplied buffer must be a direct buffer");
        }
        // Clears pending errors so that checkGlError reports only errors from glBufferData.
        GlUtil.clearError();
        // size is in bytes and must not exceed the data remaining in the buffer.
        GLES20.glBufferData(type, size, data, usage);
        GlUtil.checkGlError("GLBuffer.setBufferData()");
    }

    @Override
    public boolean isReleased() {
        return released;
    }

    /**
     * Binds this buffer to the enclosing OpenGl context state. This must be set prior any
     * 'Data' based operations, especially submission via {@link #setBufferData(Buffer, int, int)}
     */
    public void bind() {

        // Binding still happens after release; id is 0 then, which leaves no buffer bound to the
        // target.
        if (released) {

            DLog.error(TAG, "Trying to bind a released GL buffer");
        }
        GLES20.glBindBuffer(type, id);
        bound = true;
    }

    @Override
    public void release() {
        if (id != 0) {
            int[] buffer = {id};
            // unbind() binds 0 to this buffer's target, whichever buffer was bound there.
            unbind();
            GLES20.glDeleteBuffers(1, buffer, 0);
        }
        id = 0;
        released = true;
        bound = false;
        // The listener is dropped without onUnbind; call clearListener() first to get the
        // callback.
        listener = null;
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

    /**
     * Creates a new openGl buffer for held type, saving its identifier to the object.
     */
    protected final void allocate() throws GlException {

        int[] id = new int[] {0};
        GLES20.glGenBuffers(1, id, 0);
        // 0 is never a valid buffer name, so it signals that no buffer was generated.
        if (id[0] == 0) {

            throw new GlException("Cannot generate GL buffer");
        }
        this.id = id[0];
    }

    /**
     * Gets the held GL buffer identifier
     * @return the currently held buffer id
     */
    public int getId() {
        return id;
    }

    /**
     * Removes the buffer binding for this buffer's type on the current OpenGl context by binding buffer 0
     */
    public void unbind() {
        GLES20.glBindBuffer(type, 0);
        bound = false;
    }
}
