package com.beltevik.sdk.ext.carmodeflow.internal.ui.guide

import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.internal.model.Guide
import com.beltevik.sdk.ext.carmodeflow.internal.model.GuideConfig

/**
 * Single-step guide shown from the additional photos header. It is also set as the guide config before
 * capture or preview.
 */
internal object AdditionalPhotoGuides {

    val guideConfig = GuideConfig(
        key = "additionalPhoto",
        title = R.string.fyu_add_photo,
        guides = listOf(
            Guide(
                R.string.fyu_tutorial_additional_photos_description,
                R.drawable.fyu_ico_keys,
                false
            )
        )
    )
}
