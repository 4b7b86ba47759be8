/*
 * Defines a closed set of singleton menu options that implement Choice, each carrying a string key
 * and a string resource id for its label. Both values live in mutable private fields. Because
 * every option is an object, the nameRes setter and setKey change that option for every user for
 * the rest of the process.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.model

import androidx.annotation.RestrictTo
import androidx.annotation.StringRes

import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.taggingcapture.internal.model.Choice

/**
 * Class to represent generic single choice items.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
sealed class ChoiceOption private constructor(private var keyValue: String, @StringRes private var stringResId: Int) :
    Choice {
    @get:StringRes
    override var nameRes: Int
        get() = stringResId
        set(@StringRes nameRes) {
            stringResId = nameRes
        }

    /**
     * Read-only through Choice, and only setKey can change it.
     */
    override val key: String
        get() = keyValue

    fun setKey(key: String) {
        keyValue = key
    }

    /**
     * The key is a fixed string distinct from the object name. key returns it unless setKey has
     * replaced it.
     */
    object ImageManagementOption : ChoiceOption("ImageManagement", R.string.fyu_image_management)

    object ViewOnWebOption : ChoiceOption("ViewOnWeb", R.string.fyu_view_on_web)

    object CopyEmbedCodeOption : ChoiceOption("CopyEmbedCode", R.string.fyu_copy_embed_code)

    object ViewConditionReportOption : ChoiceOption("ViewConditionReport", R.string.fyu_view_condition_report)

    object ShareConditionReportOption : ChoiceOption("ShareConditionReport", R.string.fyu_share_condition_report)

    /**
     * Its default key, like every option's, is the object name without the Option suffix.
     */
    object DeleteOption : ChoiceOption("Delete", R.string.fyu_delete)

    object CaptureAgainOption : ChoiceOption("CaptureAgain", R.string.fyu_capture_again)
}
