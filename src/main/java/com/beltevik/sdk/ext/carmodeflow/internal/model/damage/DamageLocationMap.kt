package com.beltevik.sdk.ext.carmodeflow.internal.model.damage

import androidx.annotation.RestrictTo

import java.io.Serializable

import proguard.KeepName

/**
 * The map between image and car parts for damage tagging.
 *
 */
@KeepName
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal open class DamageLocationMap(
    @get:JvmName("getGuideDrawable")
    val guideDrawable: Int,
    @get:JvmName("getGuideRatio")
    val guideRatio: Float,
    @get:JvmName("getLocations")
    val locations: Set<DamageLocation>,
    @get:JvmName("getTagSize")
    val tagSize: Float
) : Serializable
