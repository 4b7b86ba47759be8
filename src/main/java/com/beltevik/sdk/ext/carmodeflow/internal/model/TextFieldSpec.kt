/*
 * Describes one editable text field: a title resource, an initial value, an input type, a length
 * limit and filters. Its hint, validation, error message and save behaviour are supplied as
 * lambdas that receive the spec itself. The default maxLength is read from the SDK context's
 * resources when a spec is built, so that context must be ready first. The default validator and
 * error message both use that limit.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.model

import android.content.Context
import android.text.InputFilter
import android.text.InputType

import androidx.annotation.RestrictTo
import androidx.annotation.StringRes

import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.ext.carmodeflow.R

import java.io.Serializable

@RestrictTo(RestrictTo.Scope.LIBRARY)
class TextFieldSpec(
    @StringRes val title: Int,
    private val original: String? = null,
    val inputType: Int = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
    val maxLength: Int = FyuseSDK.getContext().resources.getInteger(R.integer.fyu_custom_field_length),
    private val enabled: Boolean = true,
    val specialAction: Int? = null,
    val inputFilters: Array<InputFilter>? = null,
    private val hintString: (TextFieldSpec, Context) -> String = { _, ctx -> ctx.getString(title) },
    private val validateBlock: (TextFieldSpec, String?) -> Boolean = { _, value -> (value?.length ?: 0) <= maxLength },
    private val errorString: (TextFieldSpec, Context) -> String = { _, ctx ->
        ctx.getString(R.string.fyu_max_length_required, maxLength)
    },
    private val saveBlock: (TextFieldSpec) -> Unit,
) : Serializable {
    // Starts as original and is edited by callers; isChanged compares the two, so typing the
    // initial text back reports no change.
    var value: String? = original
    val hintFunction: (TextFieldSpec, Context) -> String
        get() = hintString

    fun getErrorMessage(ctx: Context): String {
        return errorString.invoke(this, ctx)
    }

    fun getHintText(ctx: Context): String {
        return hintString.invoke(this, ctx)
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    // With the default block and maxLength 20, "abc" passes, null passes because it counts as
    // length 0, and a 21-character string fails.
    fun isValidInput(newValue: String?): Boolean = validateBlock.invoke(this, newValue)

    fun isChanged() = original != value

    // Runs the caller-supplied block with this spec so it can read value. Nothing is stored here,
    // and original is not updated afterwards.
    fun save() {
        saveBlock.invoke(this)
    }
}
