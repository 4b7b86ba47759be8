/*
 * Fills a Material ChipGroup with one chip for each tag in the chosen category and reports taps
 * through a callback. populate clears the group first, so calling it again replaces the chips
 * instead of appending to them. Each chip gets its own click listener that holds the tag the chip
 * stands for.
 */
package com.beltevik.sdk.ext.taggingcapture.internal.util

import android.view.View
import androidx.annotation.RestrictTo
import com.beltevik.sdk.ext.taggingcapture.R
import com.beltevik.sdk.ext.taggingcapture.internal.model.Tag2
import com.beltevik.sdk.ext.taggingcapture.internal.model.TagCategory
import com.beltevik.sdk.ext.utils.applyAutoTransition
import com.beltevik.sdk.ext.utils.setTextSizeRes
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
object ChipGroupPopulator {

    fun populate(chipGroup: ChipGroup, tagCategory: TagCategory, listener: (Tag2) -> Unit) {
        chipGroup.applyAutoTransition()
        chipGroup.removeAllViews()

        for (tag2 in Tag2.listForCategory(tagCategory)) {
            Chip(chipGroup.context).apply {
                // Turning off the minimum touch target keeps each chip at its natural size, so the
                // chips pack more tightly in the group.
                setEnsureMinTouchTargetSize(false)
                setText(tag2.nameRes)
                setTextSizeRes(R.dimen.fyu_text_size_chip)
                setOnClickListener(ChipClickListener(tag2, chipGroup, listener))
            }.also { chipGroup.addView(it) }
        }
    }

    private class ChipClickListener(
        private val tag: Tag2,
        private val chipGroup: ChipGroup,
        private val onSelected: (Tag2) -> Unit
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Passes the tag bound when the chip was created, not the clicked view, so the caller
            // needs no view lookup.
            onSelected(tag)
        }
    }
}
