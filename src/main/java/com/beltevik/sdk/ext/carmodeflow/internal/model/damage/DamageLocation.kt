/*
 * Holds one damage location: a string key, an integer name and a center point given by centerX and
 * centerY, and is Java-serializable.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.model.damage

import androidx.annotation.RestrictTo

import java.io.Serializable

import proguard.KeepName

/**
 * Serializable data class for car [key] and damage [name].
 *
 */
@KeepName
@RestrictTo(RestrictTo.Scope.LIBRARY)
data class DamageLocation(
    @get:JvmName("getKey")
    internal val key: String,
    @get:JvmName("getName")
    internal val name: Int,
    @get:JvmName("getCenterX")
    internal val centerX: Float,
    @get:JvmName("getCenterY")
    internal val centerY: Float
) : Serializable {
    internal fun readCenterX() = centerX
    internal fun readCenterY() = centerY
}
