/*
 * Makes a GLSurfaceView render only when redraw is called and lets its renderer know when the
 * surface goes away.
 */
package com.beltevik.sdk.ext.carmodeviewer.internal.theta.glview

import android.content.Context
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.view.SurfaceHolder
import androidx.annotation.RestrictTo
import javax.microedition.khronos.opengles.GL10

/**
 * A GL surface that draws on request ([redraw]) and tells its renderer when the surface goes away.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
open class GlView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    GLSurfaceView(context, attrs) {

    interface Renderer : GLSurfaceView.Renderer {
        fun onSurfaceDestroyed(gl: GL10?)
    }

    private var glRenderer: Renderer? = null

    fun setRenderer(renderer: Renderer) {
        glRenderer = renderer
        super.setRenderer(renderer)
        // Set after super.setRenderer, because GLSurfaceView creates its render thread there and
        // changing the mode before that fails.
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    fun redraw() = requestRender()

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // queueEvent runs the callback on the GL thread, where GL calls are valid, and it is
        // queued before the superclass tears the surface down.
        glRenderer?.let { renderer -> queueEvent { renderer.onSurfaceDestroyed(null) } }
        super.surfaceDestroyed(holder)
    }
}
