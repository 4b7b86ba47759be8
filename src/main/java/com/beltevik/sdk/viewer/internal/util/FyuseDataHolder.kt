/*
 * Holds at most one FyuseData: it reads as null until setFyuseData is called, and each later call
 * replaces the held value.
 */
package com.beltevik.sdk.viewer.internal.util

import com.beltevik.sdk.viewer.internal.load.model.FyuseData

internal class FyuseDataHolder {

    private var data: FyuseData? = null

    val fyuseData: FyuseData?
        get() = data

    fun setFyuseData(fyuseData: FyuseData) {
        this.data = fyuseData
    }
}
