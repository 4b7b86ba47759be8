package com.beltevik.sdk.ext.sessionshare.model

import androidx.annotation.StringRes

import proguard.KeepLib

@KeepLib
interface IStaticPhoto {
    /**
     * The annotation targets the property getter, so lint treats the returned Int as a string
     * resource ID.
     */
    @get:StringRes
    val title: Int
    val key: String
    val categoryKey: String
    val group: String
    /**
     * Whether or not the photo guide should be flippable, if false
     * opens just a regular photo guide.
     */
    val flippableGuide: Boolean
    val skipable: Boolean
    /**
     * Shows the photo only in the two dimensional flow.
     */
    val twoDFlowOnly: Boolean
    /**
     * Drawable resource for the visual guide.
     */
    val guideDrawable: Int

    val fileKey: String
}
