/*
 * Camera overlay that inflates its layout, takes the root found by id inside it as the inherited
 * view, keeps its alignment widget and then inflates any child overlays into that root.
 */
package com.beltevik.sdk.ext.carmodeflow.overlay

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RestrictTo
import com.beltevik.sdk.camerax.ui.CameraOverlayImpl
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.ui.widget.AlignmentView
import proguard.KeepName

@RestrictTo(RestrictTo.Scope.LIBRARY)
@KeepName
internal class AlignmentOverlay : CameraOverlayImpl() {

    private val overlayId = "OVERLAY_ALIGNMENT_CAR_MODE_ID"
    private var alignmentView: AlignmentView? = null

    override fun createView(layoutInflater: LayoutInflater, root: ViewGroup, attachToRoot: Boolean): View {
        val layout = layoutInflater.inflate(R.layout.carmode_camera_alignment_overlay, root, attachToRoot)
        view = layout.findViewById(R.id.carMode_alignmentOverlayRoot)

        alignmentView = view.findViewById(R.id.carMode_alignmentView)
        // Children attach to the found root rather than the passed-in parent, so they nest inside
        // this overlay; the cast requires that root to be a ViewGroup.
        createChildOverlays(layoutInflater, view as ViewGroup, true)
        return view
    }

    override val identifier: String get() = overlayId
}
