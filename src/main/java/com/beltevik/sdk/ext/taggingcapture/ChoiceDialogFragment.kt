package com.beltevik.sdk.ext.taggingcapture

import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.taggingcapture.internal.model.Choice
import java.io.Serializable

/**
 * Opens the action dialog (a list of choices) through the navigation graph; the pick answers as a
 * fragment result under [key].
 */
class ChoiceDialogFragment private constructor() {
    companion object {
        fun newInstance(key: String, items: Serializable, action: Choice? = null, actionColor: Int = 0): NavDirections =
            ActionToActionDialogFragmentDirections.actionToActionDialogFragment(key, items, action, actionColor)
    }
}
