/*
 * Declares extra uploadable photos, each with an optional name, image file and category, plus
 * shared category constants.
 */
package com.beltevik.sdk.ext.sessionshare.model

import java.io.File

import proguard.KeepLib

/**
 * Interface that defines additional uploadable photos
 */
@KeepLib
interface IAdditionalPhoto {
    fun name(): String?

    fun key(): File?

    fun category(): String?

    companion object {

        const val MISCELLANEOUS_CATEGORY = "miscellaneous"
        // Holds the same string as MISCELLANEOUS_CATEGORY.
        const val ADDITIONAL_KEY = "miscellaneous"
    }
}
