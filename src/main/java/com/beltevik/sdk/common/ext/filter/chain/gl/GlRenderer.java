/*
 * Draws bitmaps through a filter pipeline onto an EGL surface, using a context and display that
 * the caller supplies. The constructor makes that context current, creates the input texture,
 * initializes the pipeline and sets the viewport once. Each public method makes the context
 * current first and throws RuntimeException if eglMakeCurrent fails. The expected order is to
 * construct, call applyFilters, call drawBitmap as needed, and then call release. The EGL objects
 * themselves are neither created nor destroyed here, and no buffer swap is done.
 */
package com.beltevik.sdk.common.ext.filter.chain.gl;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.Matrix;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.ext.filter.TextureContainer;
import com.beltevik.sdk.common.ext.filter.internal.impl.FilterList;
import com.beltevik.sdk.common.ext.filter.internal.impl.FilterPipeline;
import com.beltevik.sdk.common.filter.ImageFilter;

import java.util.Collection;

/**
 * @hide
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class GlRenderer {

    private EGLContext eglContext = null;

    private EGLDisplay eglDisplay = null;

    private EGLSurface eglSurface = null;

    private FilterPipeline filterChain = new FilterPipeline();

    private TextureContainer textureInput = new TextureContainer();

    private float[] transform = new float[16];

    public GlRenderer(EGLContext eglContext, EGLDisplay eglDisplay, EGLSurface eglSurface, int width, int height) {

        this.eglContext = eglContext;
        this.eglDisplay = eglDisplay;
        this.eglSurface = eglSurface;

        makeCurrent();

        textureInput.initTexture();

        filterChain.initialize();

        // The viewport is set only here, so later changes to the surface size are not applied.
        GLES20.glViewport(0, 0, width, height);

        Matrix.setIdentityM(transform, 0);
    }

    private void makeCurrent() {
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public void drawBitmap(Bitmap bmp) {

        makeCurrent();

        // Each draw uploads the bitmap into the same input texture with an identity transform.
        textureInput.setBitmap(bmp);

        textureInput.setTransform(transform);

        filterChain.setInputTextureId(textureInput.getTextureId());

        filterChain.setInput(textureInput);

        filterChain.draw();
    }

    public void applyFilters(Collection<ImageFilter> filters) {

        makeCurrent();

        // A new list is built on every call, replacing the filters set previously rather than
        // adding to them.
        FilterList list = new FilterList();
        list.addFilters(filters);

        filterChain.setFilters(list);
    }

    public void release() {
        makeCurrent();
        // Frees only the texture and the pipeline. The EGL context, display and surface stay the
        // caller's to destroy.
        textureInput.releaseTexture();
        filterChain.release();
    }

}
