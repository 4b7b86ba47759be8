/*
 * Describes one capture guide, built from a title string resource, an overlay drawable, an
 * optional fyuse string and guide, grid and alignment settings, and is Java-serializable; the
 * secondary constructors fill tintOverlay and the unused fields with fixed values.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.model

import androidx.annotation.Dimension
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import java.io.Serializable
import proguard.KeepName

@KeepName
data class Guide(
    @StringRes val title: Int = 0,
    @DrawableRes val overlay: Int = 0,
    val tintOverlay: Boolean = true,
    val fyuse: String? = null,
    val innerGuide: Int = 0,
    val outerGuide: Int = 0,
    val grid: Boolean = false,
    val alignment: Boolean = false,
) : Serializable {

    /**
     * overlayAlpha and dimension sit outside the primary constructor, so equals, hashCode,
     * toString and copy ignore them, and a copy starts again at 0.8 and 0.
     */
    var overlayAlpha = .8f
    @Dimension(unit = Dimension.DP)
    var dimension: Int = 0

    constructor(
        @StringRes title: Int,
        @DrawableRes overlay: Int,
        innerGuide: Int = 0,
        outerGuide: Int = 0,
        grid: Boolean = false,
        alignment: Boolean = false
    ) : this(
        title,
        overlay,
        true,
        null,
        innerGuide,
        outerGuide,
        grid,
        alignment
    )

    /**
     * With a fyuse given, tintOverlay is forced to true and both guides, grid and alignment are
     * off.
     */
    constructor(
        @StringRes title: Int,
        @DrawableRes overlay: Int,
        fyuse: String
    ) : this(
        title,
        overlay,
        true,
        fyuse,
        0,
        0,
        false,
        false
    )

}
