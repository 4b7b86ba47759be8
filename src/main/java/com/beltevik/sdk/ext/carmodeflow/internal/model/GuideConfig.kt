/*
 * Groups an ordered list of guides under a key, with a title string resource that defaults to -1.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.model

import androidx.annotation.StringRes
import java.io.Serializable
import proguard.KeepName

@KeepName
data class GuideConfig(
    val key: String,
    @StringRes val title: Int = -1,
    val guides: List<Guide>
) : Serializable
