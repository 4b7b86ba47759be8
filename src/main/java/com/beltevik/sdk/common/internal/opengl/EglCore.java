package com.beltevik.sdk.common.internal.opengl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.internal.EncoderSelector;

/**
 * Initializes EGL. Creates a rendering context for the highest supported OpenGL ES version and
 * either a window surface on a supplied surface object or an offscreen pixel buffer surface.
 * The configuration can optionally be made recordable (EGL_RECORDABLE_ANDROID).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class EglCore<Surface> {

    /**
     * Key of the recordable attribute pair sent to eglChooseConfig; when recordable is false,
     * initialize() overwrites the pair with EGL_NONE so it is never sent.
     */
    private static final int RECORDABLE_ATTRIB = 0x3142;

    /**
     * Minimum required OpenGL ES version, defaults to 2
     */
    private int glVersion = 2;
    /**
     * The current egl display to render onto
     */
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    /**
     * The currently used OpenGl context
     */
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    /**
     * The current egl surface to render into
     */
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    /**
     * The context to share data with
     */
    private EGLContext sharedContext = EGL14.EGL_NO_CONTEXT;
    /**
     * A surface hint that this surface will be written to a mediacodec recorder
     */
    private boolean recordable = false;
    /**
     * The currently provided surface. Is nulled when an off screen surface is requested
     */
    private Surface surface;
    /**
     * Desired surface width, only relevant for off screen surface
     */
    private int width = 32;
    /**
     * Desired surface height, only relevant for off screen surface
     */
    private int height = 32;
    /**
     * Custom surface attributes, may be null. Default attributes are used if not set.
     */
    private int[] attribs;


    /**
     * Creates an egl core with the default minimum OpenGl version (2.0)
     */
    public EglCore() {

    }

    /**
     * Creates an EGL-Core with a minimum required OpenGl version
     * @param glVersion minimum required GL version
     */
    public EglCore(int glVersion) {

        // No range check here; initialize() compares this value with the device's major version
        // and throws if the device reports less.
        this.glVersion = glVersion;
    }

    /**
     * Creates and binds an offscreen pixel buffer surface. See also {@link #setSize(int, int)}.
     * @param width  desired surface width
     * @param height desired surface height
     * @param configs possible egl configs
     */
    private void createPbufferSurface(int width, int height, EGLConfig[] configs) {

        // Default pbuffer attributes; used only when no custom attribs were set, in which case the
        // width and height fields are ignored.
        int[] attribs = {
                EGL14.EGL_WIDTH, width,
                EGL14.EGL_HEIGHT, height,
                EGL14.EGL_NONE
        };

        // Custom attribs replace this whole list, so a pbuffer size must be included in them if it
        // is needed.
        eglSurface = EGL14.eglCreatePbufferSurface(display, configs[0], this.attribs == null ? attribs : this.attribs, 0);
        checkEglError("eglCreatePbufferSurface");
        // checkEglError runs first and throws on any EGL failure; this null check covers a null
        // handle returned without an error.
        if (eglSurface == null) {

            throw new RuntimeException("surface was null");
        }
        // The pbuffer surface is made current here, while the window path leaves binding to
        // makeCurrent(); the result of this call is not checked.
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);
    }

    /**
     * Creates a new window surface on the supplied surface object
     * @param surface   surface to create a window on
     * @param configs   matching configs
     */
    private void createWindowSurface(Surface surface, EGLConfig[] configs) {

        // A window surface with no custom attribs gets a list holding only the terminator.
        int[] surfaceAttribs = {EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, attribs != null ? attribs : surfaceAttribs, 0);
        checkEglError("eglCreateWindowSurface");
        if (eglSurface == null) {

            throw new RuntimeException("surface was null");
        }
    }

    /**
     * Checks the current error status flag and throws an exception if the held flag is erroneous
     * @param msg message
     */
    public static void checkEglError(String msg) {
        int error;
        // eglGetError also resets the error flag to EGL_SUCCESS, so each check reports only errors
        // raised since the previous one.
        if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }

    /**
     * Releases the current surface and ensures no surface and rendering context are bound
     * @return self reference for fluent config
     */
    public EglCore<Surface> releaseCurrent() {
        // Unbinds on the calling thread only; the surface and context stay alive and can be bound
        // again with makeCurrent().
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        checkEglError("eglMakeCurrent");
        return this;
    }

    /**
     * Sets the desired size of a to-be-created new pixel buffer surface. This must be set prior to creation of the egl instance
     * by a call to {@link #initialize()}.
     *
     * Will override previously set surface.
     *
     * @param width desired surface width
     * @param height desired surface height
     * @return self reference for fluent config
     */
    public EglCore<Surface> setSize(int width, int height) {

        // A null surface switches initialize() to pbuffer mode; any attribs set earlier are kept
        // and will replace the default size attributes.
        surface = null;
        this.width = width;
        this.height = height;

        return this;
    }

    /**
     * Sets the context to share resources with when the new context is created. A null value
     * is treated as EGL14.EGL_NO_CONTEXT. This must be set prior to a call to {@link #initialize()}
     * @param context the context to share resources with
     * @return self reference for fluent config
     */
    public EglCore<Surface> setSharedContext(EGLContext context) {
        // Null is normalized so eglCreateContext always gets a valid handle and
        // getSharingContext() can fall back to the own context.
        sharedContext = context == null ? EGL14.EGL_NO_CONTEXT : context;
        return this;
    }

    /**
     * Sets the window surface to create a contextual rendering surface on. Must be called prior to calling
     * {@link #initialize()} for the changes to become effective.
     * @param surface contextual surface to render into
     * @return self reference for fluent config
     */
    public EglCore<Surface> setSurface(Surface surface) {

        // Passing null also clears attribs set earlier through setAttribs().
        return setSurface(surface, null);
    }

    /**
     * Sets the window surface to create a contextual rendering surface on. Must be called prior to calling
     * {@link #initialize()} for the changes to become effective.
     * @param surface contextual surface to render into
     * @param attribs additional egl attributes, must end on 'EGL_NONE'.
     * @return self reference for fluent config
     */
    public EglCore<Surface> setSurface(Surface surface, int[] attribs) {

        // setSurface and setAttribs undo each other, so call order matters:
        // setSurface(s).setAttribs(a) ends in pbuffer mode, while setAttribs(a).setSurface(s)
        // drops a.
        this.surface = surface;
        this.attribs = attribs;
        return this;
    }

    /**
     * Switches the creator to {@link android.media.MediaCodec} instance recordable surface creation
     * @param flag  true for recording, false else (default)
     * @return self reference for fluent config
     */
    public EglCore<Surface> setRecordable(boolean flag) {

        recordable = flag;
        return this;
    }

    /**
     * Sets custom egl surface attributes for surface creation, must be terminated with EGL_NONE. Clears a previously
     * set surface, so that an offscreen pixel buffer surface is created.
     *
     * @param attribs  egl specific attribute list of key/value pairs [key, value, ...EGL_NONE]
     * @return self reference for fluent config
     */
    public EglCore<Surface> setAttribs(int[] attribs) {

        // nullify surface when running in pbuffer mode
        surface = null;
        // In pbuffer mode these replace the default width/height list, so they must carry the size
        // themselves.
        this.attribs = attribs;
        return this;
    }

    /**
     * Sets the presentation time stamp for the current render surface. Use only if the current surface is a encoder surface
     * @param nsecs  presentation timestamp in nanoseconds
     */
    public void setPresentationTime(long nsecs) {
        // The timestamp applies to the next swapBuffers() on this surface.
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, nsecs);
        checkEglError("eglPresentationTimeANDROID");
    }

    /**
     * Creates the egl instances and stores them internally. Always call before attempting to bind a surface or rendering context
     * @return self reference for fluent config
     */
    public EglCore<Surface> initialize() {

        // create new display
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        // eglInitialize writes the major version to version[0] and the minor to version[1];
        // neither is used afterwards.
        int[] version = new int[2];
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            // display becomes null rather than EGL_NO_DISPLAY; release() checks for both and skips
            // EGL teardown in either case.
            display = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        // configure the opengl version request
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_SURFACE_TYPE, surface == null ? EGL14.EGL_PBUFFER_BIT : EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_RENDERABLE_TYPE, javax.microedition.khronos.egl.EGL10.EGL_DONT_CARE,
                RECORDABLE_ATTRIB, recordable ? EGL14.EGL_TRUE : javax.microedition.khronos.egl.EGL10.EGL_DONT_CARE,
                EGL14.EGL_NONE,
        };

        // check requested gl version
        int major = EncoderSelector.queryGlVersion();
        // This check uses the device's version: glVersion 3 on a device reporting 2 throws before
        // any config is chosen.
        if (major < glVersion) {

            throw new RuntimeException("This feature required OpenGLES " + glVersion + " or higher");
        }
        // Index 11 is the value of the EGL_RENDERABLE_TYPE pair, replacing EGL_DONT_CARE; adding
        // entries before it shifts this index.
        switch (major) {
            case 1:
                attribList[11] = EGL14.EGL_OPENGL_ES_BIT;
                break;
            case 2:
                attribList[11] = EGL14.EGL_OPENGL_ES2_BIT;
                break;
            case 3:
                attribList[11] = EGLExt.EGL_OPENGL_ES3_BIT_KHR;
                break;
            // Any major version other than 1, 2 or 3 is rejected.
            case 0:
            default:
                throw new RuntimeException("This feature required OpenGLES 2.0 or higher");
        }

        if (!recordable) {

            // Overwriting both slots of the pair ends the list at index 12 and keeps it aligned in
            // key/value pairs.
            attribList[12] = EGL14.EGL_NONE;
            attribList[13] = EGL14.EGL_NONE; // attrib pair is required
        }

        // Only one config is requested, and the first match is used for both the context and the
        // surface.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(display, attribList, 0, configs, 0,
                configs.length, numConfigs, 0)) {
            throw new RuntimeException("unable to find RGBA8888+recordable EGL config");
        }

        // The context is created with the device's major version, not glVersion: a device
        // reporting 3 gets a version 3 context even when 2 was requested.
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, major, EGL14.EGL_NONE};

        // With EGL_NO_CONTEXT as sharedContext, the new context shares no resources.
        context = EGL14.eglCreateContext(display, configs[0], sharedContext, contextAttribs, 0);
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {

            throw new RuntimeException("null context");
        }

        // create the concrete render surface
        if (surface == null) {

            // The surface kind must match the EGL_SURFACE_TYPE bit chosen above; both come from
            // the same surface field.
            createPbufferSurface(width, height, configs);
        } else {

            // Unlike the pbuffer path, the window surface is not made current here; call
            // makeCurrent() afterwards.
            createWindowSurface(this.surface, configs);
        }

        return this;
    }

    /**
     * Returns the currently held rendering context instance
     * @return the gl context currently held
     */
    public EGLContext getContext() {
        return context;
    }

    /**
     * Returns the held display instance
     * @return the display currently held
     */
    public EGLDisplay getDisplay() {
        return display;
    }

    /**
     * Gets the sharing context of this egl instance. This context will be the
     * provided context if supplied or the context created by this instance
     * @return the context holding this instances allocated data
     */
    public EGLContext getSharingContext() {

        // Returns the context other instances should share with, so that all of them join one
        // share group.
        return sharedContext != null && sharedContext != EGL14.EGL_NO_CONTEXT ? sharedContext : context;
    }

    /**
     * Returns the surface currently held
     * @return the current surface instance
     */
    public EGLSurface getSurface() {
        return eglSurface;
    }

    /**
     * Checks whether this egl core encapsulates a valid (non null) rendering context
     * @return true if matching requirements, false else
     */
    public boolean hasContext() {

        // False before initialize() and after release().
        return context != EGL14.EGL_NO_CONTEXT;
    }

    /**
     * Makes this egl instances surface and context current for
     * subsequent OpenGl calls.
     * @return self reference for fluent config
     */
    public EglCore<Surface> makeCurrent() {

        // ensure and bind render surface
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);
        checkEglError("eglMakeCurrent");
        return this;
    }

    /**
     * Discards all resources held by this class, notably the EGL context and associated surface, and resets
     * the configuration to its defaults. The egl core must be re-initialized before further use.
     */
    public void release() {

        // EGL teardown only runs after a successful initialize(); the configuration below is reset
        // in every case.
        if (display != null && display != EGL14.EGL_NO_DISPLAY) {
            // Unbinding first lets EGL free the surface and context at once, because destroying
            // them while current defers the release.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, eglSurface);
            EGL14.eglDestroyContext(display, context);
            // Releases EGL state of the calling thread only, so release() should run on the thread
            // that used this instance.
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }

        // Everything returns to defaults (32x32, not recordable, no shared context), so every
        // setter must be called again before the next initialize().
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        sharedContext = EGL14.EGL_NO_CONTEXT;
        recordable = false;
        // reset surface
        surface = null;
        width = 32;
        height = 32;
        attribs = null;
    }

    /**
     * Writes the current back buffer onto the screen/offscreen buffer backing the surface
     * @return true if successful, false else
     */
    public boolean swapBuffers() {

        // A failed swap sets an EGL error, so checkEglError throws before false can reach the
        // caller.
        boolean result = EGL14.eglSwapBuffers(display, eglSurface);
        checkEglError("eglSwapBuffers");
        return result;
    }
}
