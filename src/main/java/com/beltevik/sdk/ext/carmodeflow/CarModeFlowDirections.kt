/*
 * Builds the NavDirections objects for this flow's navigation actions. Actions without arguments
 * wrap a fixed action id in ActionOnlyNavDirections. Actions with arguments use private data
 * classes that pair an action id with a Bundle built from constructor values. Callers only ever
 * receive the NavDirections interface, so the argument classes stay hidden behind the companion
 * factories.
 */
package com.beltevik.sdk.ext.carmodeflow

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

/**
 * The private constructor means the class is only reached through its companion, never
 * instantiated.
 */
class CarModeFlowDirections private constructor() {
    companion object {
        fun actionToActionDialog(): NavDirections =
                ActionOnlyNavDirections(R.id.action_to_action_dialog_fragment)

        fun actionRotateScreen(source: Int): NavDirections = RotateScreenDirections(source)

        /**
         * items and current default to null, and getArguments still puts those null values under
         * their keys rather than leaving the keys out.
         */
        fun actionToSelectionDialog(key: String, items: Array<String>? = null, current: String? = null): NavDirections = SelectionDialogDirections(key, items, current)

        fun actionToPreview(fullscreenOnly: Boolean = false, fyuseFullscreen: Boolean = false): NavDirections =
                PreviewDirections(fullscreenOnly, fyuseFullscreen)

        fun actionToAlertDialog(): NavDirections =
                ActionOnlyNavDirections(R.id.action_to_alert_dialog_fragment)

        fun actionToCapture360(): NavDirections =
                ActionOnlyNavDirections(R.id.action_to_capture_360)

        fun actionToImageManagement(): NavDirections =
                ActionOnlyNavDirections(R.id.action_to_image_management)

        fun actionToMissingPermission(): NavDirections =
                ActionOnlyNavDirections(R.id.action_to_missing_permission_fragment)
    }

    /**
     * As a data class it compares by value, so two instances with the same source are equal.
     */
    private data class RotateScreenDirections(
            private val source: Int
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_rotate_screen

        /**
         * Each call builds a fresh Bundle, so changing a returned Bundle does not affect later
         * calls.
         */
        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putInt("source", this.source)
            return result
        }

        fun getSourceValue(): Int = source
    }

    private data class SelectionDialogDirections(
            private val key: String,
            private val items: Array<String>? = null,
            private val current: String? = null
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_to_selection_dialog_fragment

        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("key", this.key)
            // A null array is stored as a null entry under "items".
            result.putStringArray("items", this.items)
            result.putString("current", this.current)
            return result
        }

        fun getKeyValue(): String = key

        fun getItemsValue(): Array<String>? = items

        fun getCurrentValue(): String? = current
    }

    /**
     * Both flags default to false, the same as the defaults in actionToPreview.
     */
    private data class PreviewDirections(
            private val fullscreenOnly: Boolean = false,
            private val fyuseFullscreen: Boolean = false
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_to_preview

        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putBoolean("fullscreenOnly", this.fullscreenOnly)
            result.putBoolean("fyuseFullscreen", this.fyuseFullscreen)
            return result
        }

        fun isFullscreenOnly(): Boolean = fullscreenOnly

        fun isFyuseFullscreen(): Boolean = fyuseFullscreen
    }
}
