/*
 * Builds the guide config for the interior photo section, which ThetaInteriorStep uses for its
 * header and its item taps.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui.guide

import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.internal.model.Guide
import com.beltevik.sdk.ext.carmodeflow.internal.model.GuideConfig

val interiorConfig: GuideConfig = GuideConfig(
    "interior",
    R.string.fyu_list_flow_add_interior_tags,
    listOf(
        Guide(R.string.fyu_tutorial_add_interior_description, R.drawable.fyu_ico_theta_not_connected).also {
            it.dimension = 24
            it.overlayAlpha = 1.0f
        }
    )
)
