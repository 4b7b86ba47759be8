/*
 * Builds the navigation action that opens the action dialog by passing each argument on unchanged
 * to the generated directions class; every optional argument defaults to null or 0.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.taggingcapture.ActionToActionDialogFragmentDirections
import com.beltevik.sdk.ext.taggingcapture.internal.model.Choice
import java.io.Serializable

class ActionDialogDirections private constructor() {
    companion object {
        /**
         * The key is required, and it is the one value the caller must always give.
         */
        fun toDirections(
            key: String,
            items: Serializable? = null,
            action: Choice? = null,
            actionColor: Int = 0,
            title: Int = 0,
            disabled: Serializable? = null
        ): NavDirections = ActionToActionDialogFragmentDirections.actionToActionDialogFragment(
            key,
            items,
            action,
            actionColor,
            title,
            disabled
        )
    }
}
