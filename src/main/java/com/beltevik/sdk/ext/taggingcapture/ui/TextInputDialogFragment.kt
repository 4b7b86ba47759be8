/*
 * Asks for one line of text in a dialog whose title and result key come from newInstance. Save
 * trims the input, shows an error when the input is empty, and otherwise sends the text and
 * closes. Cancel only dismisses.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import com.beltevik.sdk.ext.taggingcapture.R
import com.beltevik.sdk.ext.taggingcapture.internal.util.viewBinding
import proguard.KeepName

/**
 * Asks for one line of text (a link or a fyuse id). Save answers with the text
 * ([RESULT_TEXT]) as a fragment result under the key it was opened with; cancel answers nothing.
 */
@KeepName
class TextInputDialogFragment : DialogFragment(R.layout.fyu_tagging_text_input_dialog) {

    private val binding by viewBinding(TextInputBinder)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws when the dialog wasn't built with newInstance and so has no arguments.
        val args = requireArguments()
        binding.fyuTaggingTitle.setText(args.getInt(ARG_TITLE))
        binding.fyuTaggingNegative.setOnClickListener { dismiss() }
        binding.fyuTaggingPositive.setOnClickListener {
            // Input of only spaces trims to empty, so it shows the error instead of answering.
            val text = binding.fyuTaggingEditText.text?.toString()?.trim().orEmpty()
            if (text.isEmpty()) {
                binding.fyuTaggingTextInputLayout.error = getString(R.string.fyu_tag_name_hint)
            } else {
                // The key is always present when the dialog comes from newInstance. The result
                // goes to the parent fragment manager, so the listener registered there under that
                // key receives it.
                setFragmentResult(args.getString(ARG_KEY)!!, bundleOf(RESULT_TEXT to text))
                dismiss()
            }
        }
    }

    companion object {
        const val RESULT_TEXT = "text"
        private const val ARG_KEY = "key"
        private const val ARG_TITLE = "title"

        /**
         * Always use this to create the dialog: onViewCreated reads both arguments from it.
         */
        fun newInstance(key: String, @StringRes title: Int) = TextInputDialogFragment().apply {
            arguments = bundleOf(ARG_KEY to key, ARG_TITLE to title)
        }
    }
}
