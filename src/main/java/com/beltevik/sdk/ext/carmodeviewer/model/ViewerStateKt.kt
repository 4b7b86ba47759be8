package com.beltevik.sdk.ext.carmodeviewer.model

/**
 * Returns the total count of all tag annotations.
 */
fun ViewerState.sumTagCounts() = tagsCount.map {
    // An empty map sums to 0; missing keys in the getters below also give 0.
    it.value
}.sum()

/**
 * Returns amount of damages.
 */
fun ViewerState.getDamagesCount() = tagsCount["damages"] ?: 0

/**
 * Returns amount of features.
 */
fun ViewerState.getFeaturesCount() = tagsCount["features"] ?: 0
