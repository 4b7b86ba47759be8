package com.beltevik.sdk.share.upload

import android.view.Surface
import com.beltevik.sdk.common.internal.opengl.EglCore

/**
 *
 * Class holding the output surface to draw onto; the surface is released together with the EGL core.
 */
internal class SurfaceOutput(private val surface: Surface) : EglCore<Surface>() {

    /**
     * The surface is marked recordable before the EGL core is initialized.
     */
    init {
        setSurface(surface)
            .setRecordable(true)
            .initialize()
    }

    /**
     * The EGL core is released first, then the surface it drew onto.
     */
    override fun release() {
        super.release()
        surface.release()
    }

}
