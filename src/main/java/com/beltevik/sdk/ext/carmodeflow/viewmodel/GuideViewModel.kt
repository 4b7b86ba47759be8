/*
 * Holds guide-screen state that is read once from the launching Intent: the show-only-once flag,
 * the skip-button flag, the current page and the GuideConfig to display. A serialized GuideConfig
 * extra takes precedence. Otherwise the guide type string picks one of the CarSessionGuideActivity
 * presets.
 */
package com.beltevik.sdk.ext.carmodeflow.viewmodel

import android.content.Intent
import androidx.annotation.RestrictTo
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.beltevik.sdk.ext.carmodeflow.CarSessionGuideActivity
import com.beltevik.sdk.ext.carmodeflow.internal.model.GuideConfig

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class GuideViewModel(
    val savedState: SavedStateHandle,
    arguments: Intent
) : ViewModel() {

    companion object {

        val TAG = GuideViewModel::class.java.simpleName
    }

    var showOnlyOnce: Boolean
    var showSkipButton: Boolean
    var pageIndex = 0
    private val guideType: String = arguments.getStringExtra("EXTRA_GUIDE_TYPE") ?: "MANUAL"
    private val guideExtra: GuideConfig? = arguments.getSerializableExtra("EXTRA_GUIDE") as? GuideConfig
    /**
     * An unrecognized type such as "ORBIT" falls through to manualGuide(), the same as a missing
     * type, which defaults to "MANUAL".
     */
    var guideConfig: GuideConfig = guideExtra ?: when (guideType) {
        "MANUAL" -> CarSessionGuideActivity.manualGuide()
        "TURNTABLE" -> CarSessionGuideActivity.turntableGuide()
        "FREESTYLE" -> CarSessionGuideActivity.freestyleGuide()
        else -> CarSessionGuideActivity.manualGuide()
    }

    init {
        showOnlyOnce = arguments.getBooleanExtra("EXTRA_SHOW_FYUSE_GUIDE_ONLY_ONCE", false)
        // Defaults to true, so the skip button shows unless the caller passes false.
        showSkipButton = arguments.getBooleanExtra("EXTRA_SKIP_BUTTON", true)
    }
}
