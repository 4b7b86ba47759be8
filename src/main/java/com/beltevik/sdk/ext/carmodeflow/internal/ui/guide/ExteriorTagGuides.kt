package com.beltevik.sdk.ext.carmodeflow.internal.ui.guide

import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.internal.model.Guide
import com.beltevik.sdk.ext.carmodeflow.internal.model.GuideConfig

/**
 * Two-step guide for placing exterior tags, shown in list order. It is set as the guide config before
 * tag preview and tag placement.
 */
internal object ExteriorTagGuides {

    val guideConfig = GuideConfig(
        key = "exteriorTags",
        title = R.string.fyu_tutorial_add_tag_title,
        guides = listOf(
            Guide(R.string.fyu_tutorial_drag_reticle_tag, R.drawable.fyu_ico_drag_reticle, false),
            Guide(R.string.fyu_tutorial_capture_tags_highlight, R.drawable.fyu_ico_exterior_tag_position, false)
        )
    )
}
