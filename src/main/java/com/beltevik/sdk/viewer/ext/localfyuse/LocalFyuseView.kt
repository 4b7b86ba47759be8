package com.beltevik.sdk.viewer.ext.localfyuse

import android.content.Context
import android.util.AttributeSet
import com.beltevik.sdk.viewer.view.FyuseView
import proguard.KeepPublic

/**
 * A [FyuseView] for the fyuses captured on this device (a session's captures, loaded from their
 * files); the tag screens switch its motion off while a tag is placed.
 */
@KeepPublic
open class LocalFyuseView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FyuseView(context, attrs) {

    fun enableMotion(enable: Boolean) = setEnableMotion(enable)
}
