/*
 * Renders a bitmap offscreen through a filter pipeline and reads the pixels back into a new
 * ARGB_8888 bitmap. setSize must run first. It creates the EglCore context and makes it current,
 * allocates a direct buffer of width*height*4 bytes, and builds the framebuffer and input texture.
 * It rebuilds all of these when the size changes. applyFilter then binds the framebuffer, uploads
 * the bitmap with an identity transform, draws the filters and reads the RGBA result. Because the
 * context is made current only in setSize, applyFilter relies on running on that same thread.
 */
package com.beltevik.sdk.common.ext.filter.chain.bitmap;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.ext.filter.TextureContainer;
import com.beltevik.sdk.common.ext.filter.internal.impl.FilterList;
import com.beltevik.sdk.common.ext.filter.internal.impl.FilterPipeline;
import com.beltevik.sdk.common.internal.opengl.EglCore;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class GlBitmapProcessor {

    /**
     * Offscreen render target that the pipeline draws into and glReadPixels reads from.
     */
    private FrameBuffer framebuffer = new FrameBuffer();

    private FrameBuffer.FrameSize frameSize = new FrameBuffer.FrameSize();

    private FilterPipeline filterChain = new FilterPipeline();

    private TextureContainer textureInput = new TextureContainer();

    /**
     * Identity matrix set in the constructor and given unchanged to the input texture on every
     * call.
     */
    private float[] transform = new float[16];

    private EglCore renderSurface = new EglCore();

    /**
     * Stays null until setSize runs, which is what the guard in applyFilter checks for.
     */
    private ByteBuffer pixelBuffer;

    public GlBitmapProcessor() {
        Matrix.setIdentityM(transform, 0);
    }

    /**
     * setSize must run first: it allocates pixelBuffer and creates the context, framebuffer and
     * input texture.
     */
    public Bitmap applyFilter(Bitmap bitmap, FilterList filterList) {
        if (pixelBuffer == null) {
            throw new IllegalStateException("Please call setSize() first before applyFilter");
        }
        // Both copyPixelsFromBuffer and glReadPixels work from the buffer's position, so it is
        // reset to the start on each call.
        pixelBuffer.rewind();

        filterChain.setFilters(filterList);
        FrameBuffer.FrameSize size = frameSize;
        int width = size.width;
        int height = size.height;
        framebuffer.bind();
        // Clears to opaque black and sets the viewport to the whole frame before drawing.
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glViewport(0, 0, width, height);

        textureInput.setBitmap(bitmap);
        textureInput.setTransform(transform);

        // The pipeline is prepared again after every setFilters, before any input is set.
        filterChain.prepare();

        filterChain.setInputTextureId(textureInput.getTextureId());
        filterChain.setInput(textureInput);
        filterChain.draw();


        // Four bytes per pixel match the allocation in setSize. For example, a 100x50 frame needs
        // 20000 bytes.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        framebuffer.unbind();

        // The output takes the frame size, which equals the input's only when setSize was given
        // that bitmap's dimensions.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.copyPixelsFromBuffer(pixelBuffer);
        return result;

    }

    public void release() {
        renderSurface.release();
    }

    public void setSize(int width, int height) {
        // A new size releases the context so that the hasContext check below rebuilds everything.
        // Calling this again with the same size reuses the existing resources.
        if ((frameSize.width != width) || (frameSize.height != height)) {
            renderSurface.release();
        }
        if (!renderSurface.hasContext()) {
            pixelBuffer = ByteBuffer.allocateDirect(width * height * 4);
            pixelBuffer.order(ByteOrder.nativeOrder());
            renderSurface
                    .setSize(width, height)
                    .initialize()
                    .makeCurrent();
            frameSize.width = width;
            frameSize.height = height;
            // Resources sized for the previous frame are freed before being recreated at the new
            // size.
            if (framebuffer.isCreated()) {
                framebuffer.release();
                textureInput.releaseTexture();
            }
            framebuffer.create(frameSize);
            textureInput.initTexture();
            filterChain.prepare();
        }
    }

}
