package com.beltevik.sdk.ext.carmodeflow.internal.ui.guide

import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.internal.model.Guide
import com.beltevik.sdk.ext.carmodeflow.internal.model.GuideConfig

/**
 * Single-step guide set as the guide config before any damage tag capture, and shown from the damage
 * photo header.
 */
internal object DamagePhotoGuides {

    val guideConfig = GuideConfig(
        key = "damagePhoto",
        title = R.string.fyu_list_flow_damage_photos,
        guides = listOf(
            Guide(
                R.string.fyu_tutorial_capture_photos_of_damages,
                R.drawable.fyu_ico_warning_filled,
                false
            )
        )
    )

}
