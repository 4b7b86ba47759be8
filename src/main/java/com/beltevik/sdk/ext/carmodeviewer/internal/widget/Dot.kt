package com.beltevik.sdk.ext.carmodeviewer.internal.widget

/**
 * A class containing all attributes the dot indicator needs to know about a dot model.
 *
 * @param x The x coordinate of the center.
 * @param y The y coordinate of the center.
 * @param color The color of the dot. The proximity will define the alpha value.
 * @param radius The radius of the dot.
 * @param proximity A value between 0 and 1 defining the opacity (from 0 | transparent -> 1 | opaque).
 */
internal class Dot(
    val x: Float,
    val y: Float,
    val color: Int,
    val radius: Float,
    val proximity: Float
)
