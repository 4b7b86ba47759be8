/*
 * Filters tags down to the enabled set and wires up a discard-changes confirmation. One function
 * opens the alert dialog under a shared result key, and the other listens on that same key and
 * runs the callback.
 */
package com.beltevik.sdk.ext.taggingcapture.internal.util

import androidx.annotation.RestrictTo
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.navigation.fragment.findNavController
import com.beltevik.sdk.ext.taggingcapture.ActionToAlertDialogFragmentDirections
import com.beltevik.sdk.ext.taggingcapture.R
import com.beltevik.sdk.ext.taggingcapture.model.TagType
import kotlinx.coroutines.delay

private const val discardChangesKey = "discardChanges"

/**
 * Keeps the receiver's order and duplicates and drops any tag not in TagType.enabled, so an empty
 * list stays empty.
 */
internal fun List<TagType>.filterEnabledTags(): List<TagType> {
    val enabled = TagType.enabled
    return filter { it in enabled }
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Fragment.showDiscardChangesDialog() {
    findNavController().navigateRequiringKey(
        ActionToAlertDialogFragmentDirections.actionToAlertDialogFragment(
            discardChangesKey,
            R.string.fyu_discard_changes_title,
            R.string.fyu_discard_changes_description,
            R.string.fyu_cancel,
            R.string.fyu_discard
        )
    )
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Fragment.listenForDiscardChanges(callback: () -> Unit) =
    setFragmentResultListener(discardChangesKey) { _, result ->
        launchIfViewCreated {
            // Waits briefly before handling the dialog result
            delay(50)
            // If the result bundle has no "result" entry, this yields Int.MIN_VALUE, so the
            // callback does not run.
            val alertResult = result.getInt("result", Int.MIN_VALUE)
            // Only a result of exactly 0 triggers the callback, and every other value is ignored.
            if (alertResult != -1 && alertResult == 0) {
                callback()
            }
        }
    }
