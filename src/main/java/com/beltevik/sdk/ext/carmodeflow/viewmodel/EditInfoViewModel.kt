/*
 * Builds the text fields for the edit-info screen, each a TextFieldSpec read from and written back
 * to the session held by CarModeFlowViewModel. The edit mode picks the inspection set (VIN,
 * feature set, mileage) or the session set (VIN, session id, name). Editable fields trim their
 * text before saving and are disabled once the session is uploaded. The VIN field sits at index 0
 * in both sets, which refreshVin depends on.
 */
package com.beltevik.sdk.ext.carmodeflow.viewmodel

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import androidx.annotation.RestrictTo
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.damagetags.featureSet
import com.beltevik.sdk.ext.carmodeflow.damagetags.mileage
import com.beltevik.sdk.ext.carmodeflow.internal.model.TextFieldSpec
import com.beltevik.sdk.ext.carmodeflow.internal.ui.EditInfoFragment

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class EditInfoViewModel(
    val savedState: SavedStateHandle,
    val sessionViewModel: CarModeFlowViewModel,
    val mode: EditInfoFragment.EditMode,
) : ViewModel() {

    /**
     * Read once from integer resources; the VIN validator, its error text and the field's
     * maxLength all use these bounds.
     */
    private val minVinLength = FyuseSDK.getContext().resources.getInteger(R.integer.fyu_vin_min_length)
    private val maxVinLength = FyuseSDK.getContext().resources.getInteger(R.integer.fyu_vin_max_length)

    // An empty VIN is accepted; otherwise it must fit the length bounds and be alphanumeric.
    private val vinValidator: (TextFieldSpec, String?) -> Boolean =
        { _, value ->
            if (value.isNullOrEmpty()) true
            else value.length in minVinLength..maxVinLength && value != null && value.matches(
                alphanumericRegex
            )
        }

    /**
     * The message is filled in with minVinLength only.
     */
    private val errorMessageProvider: (TextFieldSpec, Context) -> String = { _, ctx ->
        ctx.getString(R.string.fyu_min_length_alphanumerical_required, minVinLength)
    }

    /**
     * VIN edits are stored, trimmed, as the session's cid. A null value stores null.
     */
    private val onValueChanged = { spec: TextFieldSpec ->
        sessionViewModel.session.setCid(spec.value?.trim()?.toString())
        Unit
    }

    /**
     * The hint joins the "tap to enter" text with the field's own title string, so each field gets
     * a hint naming itself.
     */
    private val hintProvider = { spec: TextFieldSpec, ctx: Context ->
        ctx.getString(R.string.fyu_tap_to_enter_x, ctx.getString(spec.title))
    }

    // Strips any whitespace from the entered text.
    private val whitespaceFilter = InputFilter { source, _, _, _, _, _ ->
        val noWhitespaces = source.replace("\\s+".toRegex(), "")
        // Gives back the source unchanged when it had no whitespace; otherwise the stripped text
        // is inserted, so pasting "AB 12" enters "AB12".
        if (noWhitespaces == source) source else noWhitespaces
    }

    /**
     * Built once when the view model is created, so each field's enabled flag reflects the upload
     * state at that moment.
     */
    internal var fields = createFieldList()

    private fun createFieldList(): List<TextFieldSpec> {
        // Any mode other than INSPECTION falls through to the session field set.
        return if (mode == EditInfoFragment.EditMode.INSPECTION) {
            buildInspectionFields()
        } else {
            buildSessionFields()
        }
    }

    private fun buildInspectionFields(): List<TextFieldSpec> {
        val vinSpec = buildVinField()

        val featureSetSpec = TextFieldSpec(
            R.string.fyu_feature_set,
            sessionViewModel.session.featureSet,
            enabled = !sessionViewModel.session.isUploaded(),
            hintString = hintProvider,
            saveBlock =  { spec ->
                sessionViewModel.session.featureSet = spec.value?.trim()?.toString()
                Unit
            }
        )

        val mileageSpec = TextFieldSpec(
            R.string.fyu_mileage,
            sessionViewModel.session.mileage,
            inputType = InputType.TYPE_CLASS_NUMBER,
            enabled = !sessionViewModel.session.isUploaded(),
            hintString = hintProvider,
            saveBlock =  { spec ->
                sessionViewModel.session.mileage = spec.value?.trim()?.toString()
                Unit
            }
        )

        // This order sets the display order, and the VIN must stay first because refreshVin writes
        // to index 0.
        return listOf(vinSpec, featureSetSpec,  mileageSpec)
    }

    private fun buildSessionFields(): List<TextFieldSpec> {
        val vinSpec = buildVinField()

        // The session id is never editable and its save block does nothing; its hint points the
        // user to publishing to obtain an id.
        val idSpec = TextFieldSpec(
            R.string.fyu_session_id,
            sessionViewModel.session.getSessionId(),
            enabled = false,
            hintString = { _, ctx -> ctx.getString(R.string.fyu_publish_for_id) },
            saveBlock = NoOpValueHandler
        )

        // Name edits are written, trimmed, as the session name, and length is capped by the
        // resource limit.
        val nameSpec = TextFieldSpec(
            R.string.fyu_name,
            sessionViewModel.session.getSessionName(),
            maxLength = FyuseSDK.getContext().resources.getInteger(R.integer.fyu_custom_field_session_name_length),
            enabled = !sessionViewModel.session.isUploaded(),
            hintString = hintProvider,
            saveBlock =  { spec ->
                sessionViewModel.session.setSessionName(spec.value?.trim()?.toString())
                Unit
            }
        )

        return listOf(vinSpec, idSpec, nameSpec)
    }

    /**
     * Ignores the spec it is given, so saving a read-only field changes nothing in the session.
     */
    private object NoOpValueHandler: (TextFieldSpec) -> Unit {
        override fun invoke(p1: TextFieldSpec) { }
    }

    private fun buildVinField(): TextFieldSpec {
        val vinSpec = TextFieldSpec(
            R.string.fyu_vin,
            sessionViewModel.session.getCid(),
            maxLength = maxVinLength,
            enabled = !sessionViewModel.session.isUploaded(),
            specialAction = if (null != sessionViewModel.barcodeIntent && !sessionViewModel.session.isUploaded()) R.drawable.fyu_ico_scan else null,
            inputFilters = arrayOf(whitespaceFilter),
            hintString = hintProvider,
            validateBlock = vinValidator,
            errorString = errorMessageProvider,
            saveBlock = onValueChanged
        )
        return vinSpec
    }

    private companion object {
        private val alphanumericRegex = "[A-Za-z0-9]+".toRegex()
    }

    /**
     * Copies the session's current cid into the first field, which both field sets keep as the VIN
     * field.
     */
    fun refreshVin() {
        fields[0].value = sessionViewModel.session.getCid()
    }
}
