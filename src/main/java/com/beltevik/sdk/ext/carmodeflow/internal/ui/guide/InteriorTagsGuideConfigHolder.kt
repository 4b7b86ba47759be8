/*
 * Builds the two-page guide config for the interior tags section, which InteriorTagsStep attaches
 * to its headers and sets on the view model before navigating.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui.guide

import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.internal.model.Guide
import com.beltevik.sdk.ext.carmodeflow.internal.model.GuideConfig

val interiorTagsConfig: GuideConfig = GuideConfig(
    "interiorTags",
    R.string.fyu_tutorial_add_tag_title,
    listOf(
        Guide(R.string.fyu_tutorial_drag_reticle_tag, R.drawable.fyu_ico_drag_reticle, false),
        Guide(R.string.fyu_tutorial_capture_tags_highlight, R.drawable.fyu_ico_interior_tag_position, false)
    )
)
