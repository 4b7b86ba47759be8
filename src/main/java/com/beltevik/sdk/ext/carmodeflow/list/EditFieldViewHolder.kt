/*
 * Binds a TextFieldSpec to a label, an edit field and an error line, and writes each edit back
 * into spec.value before revalidating. The spec is kept in the edit field's tag, so the
 * TextWatcher callback always updates the spec bound most recently. bind registers the holder as
 * the watcher, and perform, which the adapter calls on detach and recycle, unregisters it.
 */
package com.beltevik.sdk.ext.carmodeflow.list

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.RestrictTo
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.internal.model.TextFieldSpec
import com.beltevik.sdk.ext.utils.animateInvisible
import com.beltevik.sdk.ext.utils.animateVisible

@RestrictTo(RestrictTo.Scope.LIBRARY)
class EditFieldViewHolder private constructor(itemView: View) : CoroutineViewHolder(itemView), PayloadBinder<TextFieldSpec>, TextWatcher {
    companion object {
        fun create(parent: ViewGroup): EditFieldViewHolder {
            return EditFieldViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.carmode_list_edit_info, parent, false)
            )
        }
    }

    private val labelView: TextView = itemView.findViewById(R.id.label)
    val editField: EditText = itemView.findViewById(R.id.editText)
    private val errorView: TextView = itemView.findViewById(R.id.error)

    private fun updateError(spec: TextFieldSpec) {
        // The error line shows the spec's message only while its own validator rejects the current
        // value. An accepted value clears the text and hides the line.
        if (!spec.isValidInput(spec.value)) {
            errorView.text = spec.getErrorMessage(errorView.context)
            errorView.animateVisible()
        } else {
            errorView.text = ""
            errorView.animateInvisible()
        }
    }

    override fun perform() {
        super.perform()
        editField.removeTextChangedListener(this)
    }

    override fun bind(data: TextFieldSpec, payloads: List<Any>) {
        labelView.setText(data.title)
        labelView.isEnabled = data.isEnabled()
        // The tag must be set before setText, so any watcher still attached writes to this spec
        // and not to the previous one.
        editField.tag = data
        // A null filter list becomes empty, which clears any filters left over from a previous
        // bind. Set before setText, so the value is filtered by this spec's filters only.
        editField.filters = data.inputFilters ?: arrayOf()
        editField.setText(data.value)
        editField.hint = data.getHintText(editField.context)
        editField.inputType = data.inputType
        // The listener is added only after the initial setText, so setting the bound value does
        // not by itself trigger a write-back.
        editField.addTextChangedListener(this)
        editField.isEnabled = data.isEnabled()
        updateError(data)
    }

    override fun afterTextChanged(text: Editable?) {
        // The safe cast leaves edits alone when the tag holds no TextFieldSpec.
        val spec = editField.tag as? TextFieldSpec
        if (spec != null) {
            spec.value = text.toString()
            updateError(spec)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
