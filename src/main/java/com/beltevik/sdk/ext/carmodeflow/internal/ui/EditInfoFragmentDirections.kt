package com.beltevik.sdk.ext.carmodeflow.internal.ui

import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections

/**
 * Only a namespace. Every route delegates to CarModeFlowDirections, so this screen owns no action
 * of its own.
 */
class EditInfoFragmentDirections private constructor() {
  companion object {
    fun toDefault(): NavDirections = CarModeFlowDirections.toDefault()

    fun toSource(source: Int): NavDirections = CarModeFlowDirections.toSource(source)

    fun toChoice(
      key: String,
      items: Array<String>? = null,
      current: String? = null
    ): NavDirections = CarModeFlowDirections.toChoice(key, items, current)

    /**
     * Both flags default to false when the caller omits them.
     */
    fun toPreview(fullscreenOnly: Boolean = false, fyuseFullscreen: Boolean = false):
        NavDirections = CarModeFlowDirections.toPreview(fullscreenOnly, fyuseFullscreen)

    fun toSecondary(): NavDirections = CarModeFlowDirections.toSecondary()

    fun toTertiary(): NavDirections = CarModeFlowDirections.toTertiary()

    fun toQuaternary(): NavDirections = CarModeFlowDirections.toQuaternary()

    fun toQuinary(): NavDirections = CarModeFlowDirections.toQuinary()
  }
}
