/*
 * Edits a ConstraintSet so that carMode_fyuseMainPreview has MATCH_PARENT width and height and
 * zero start and end margins. It can be called directly or used as a function value.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.START
import com.beltevik.sdk.ext.carmodeflow.R

internal object PreviewConstraintApplier : (ConstraintSet) -> Unit {
    /**
     * Changes the given set in place, and nothing changes on screen until that set is applied to a
     * layout.
     */
    fun applyConstraints(set: ConstraintSet) = with(set) {
        constrainWidth(R.id.carMode_fyuseMainPreview, MATCH_PARENT)
        constrainHeight(R.id.carMode_fyuseMainPreview, MATCH_PARENT)

        setMargin(R.id.carMode_fyuseMainPreview, START, 0)
        setMargin(R.id.carMode_fyuseMainPreview, END, 0)
    }

    override fun invoke(constraintSet: ConstraintSet) {
        applyConstraints(constraintSet)
    }
}
