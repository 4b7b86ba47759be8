package com.beltevik.sdk.ext.carmodeviewer.model2

import androidx.annotation.RestrictTo

/**
 * A set of zoom and frame stepping constants used by the viewer
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
interface ViewerConstants {

    companion object {
        const val MIN_ZOOM = 30f

        const val MAX_ZOOM = 110f

        const val FRAME_COUNT = 2

        const val FRAME_STEP = 40

        /**
         * The steps are not exact inverses: one step up then one down gives 1.05 × 0.95 = 0.9975
         * of the start.
         */
        const val ZOOM_STEP_UP = 1.05f

        const val ZOOM_STEP_DOWN = 0.95f
    }

}
