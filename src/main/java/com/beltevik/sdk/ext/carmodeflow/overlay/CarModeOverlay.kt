/*
 * Car-mode camera overlay that inflates a layout holding an alignment widget and a plus marker,
 * then nests any child overlays inside that root. The simple flag and the aspect property push
 * their values into the inflated views; simple is also reapplied in createView, while aspect is
 * not.
 */
package com.beltevik.sdk.ext.carmodeflow.overlay

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RestrictTo
import androidx.constraintlayout.widget.ConstraintLayout
import com.beltevik.sdk.camerax.camera.ImageAspect
import com.beltevik.sdk.camerax.ui.CameraOverlayImpl
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.overlay.widget.CarAlignmentView
import com.beltevik.sdk.ext.ui.applyConstraintSet
import proguard.KeepLib

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class CarModeOverlay @JvmOverloads constructor(simple: Boolean = false) : CameraOverlayImpl() {

    private val overlayId = "OVERLAY_CAR_MODE_ID"
    private var alignmentView: CarAlignmentView? = null
    private var plusView: View? = null

    /**
     * A non-null aspect rewrites the alignment view's dimension ratio, e.g. x=16, y=9 gives
     * "16:9"; null is stored but leaves the current ratio as it was, and the layout is untouched
     * if the root is not a ConstraintLayout.
     */
    var aspect: ImageAspect? = null
        set(value) {
            if (value != null) {
                (view as? ConstraintLayout)?.applyConstraintSet {
                    it.setDimensionRatio(R.id.fyu_car_alignment_view, "${value.x}:${value.y}")
                }
            }
            field = value
        }

    @KeepLib
    var simple: Boolean = simple
        set(value) {
            field = value
            alignmentView?.drawGuidelines = !value
        }

    override fun createView(layoutInflater: LayoutInflater, root: ViewGroup, attachToRoot: Boolean): View {
        val layout = layoutInflater.inflate(R.layout.fyu_camera_carmode_alignment_overlay, root, attachToRoot)
        view = layout.findViewById(R.id.fyuse_camera_carmode_overlay_root)

        plusView = view.findViewById(R.id.fyuse_camera_plus)
        alignmentView = view.findViewById(R.id.fyu_car_alignment_view)
        // The simple setter's safe call does nothing before the alignment view exists, so the flag
        // is applied here; simple true turns guidelines off.
        alignmentView?.drawGuidelines = !simple

        createChildOverlays(layoutInflater, view as ViewGroup, true)

        return view
    }

    override val identifier: String get() = overlayId

    @KeepLib
    fun showInnerGuide(visible: Boolean) {
        alignmentView?.showInnerGuideline = visible
    }

    @KeepLib
    fun showPlus(visible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden plus marker takes no layout space.
        saveVisibility(plusView, if (visible) View.VISIBLE else View.GONE)
    }
}
