/*
 * Declares what a tag view hands to its presenter: hiding, click handling, layout constraints,
 * loading and binding a Tag2, attaching views, card styling, state saving and reset.
 */
package com.beltevik.sdk.ext.taggingviewer.widget.internal.audio

import android.os.Bundle
import android.view.View

import androidx.annotation.RestrictTo
import androidx.constraintlayout.widget.ConstraintSet

import com.beltevik.sdk.viewer.internal.tags.model.Tag2

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal interface TagViewContract {

    fun hide()

    fun setClickListener(listener: View.OnClickListener?)

    fun applyHeightConstraint(cs: ConstraintSet)

    fun onTagBound(tag: Tag2)

    fun loadTag(tag: Tag2, path: String, targetPath: Any, savedInstanceState: Bundle?)

    fun attachViews(fillScreen: Boolean = false)

    fun setCardStyle(enabled: Boolean)

    /**
     * Has an empty default body, so implementers need not override it.
     */
    fun saveState(outState: Bundle) {}

    fun reset()
}
