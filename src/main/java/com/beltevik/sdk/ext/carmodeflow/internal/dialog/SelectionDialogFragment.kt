/*
 * Shows a bottom sheet list of strings taken from navigation arguments and hands the tapped row
 * back to the caller. navArgs supplies key, items and current. onViewCreated builds an adapter
 * that highlights the row equal to current, and each row's click listener posts its position under
 * key and then closes the sheet. The receiver gets an index, not the text, so it must look the
 * value up in the same array it passed in.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.RestrictTo
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.ui.setOnProtectedSingleClickListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import proguard.KeepName

/**
 * Generic single-choice selection dialog (bottom sheet).
 *
 * Displays a list of items from [SelectionDialogFragmentArgs.items]. When the user selects
 * an item, the index of the chosen item is delivered via the fragment
 * result API (key = [SelectionDialogFragmentArgs.key], bundle entry `"result"` → `Int` index).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
@KeepName
internal class SelectionDialogFragment : BottomSheetDialogFragment() {

    init {
        // setStyle only takes effect before onCreateDialog runs, which is why it is called during
        // construction.
        setStyle(STYLE_NORMAL, R.style.FyuTheme_Light_DialogFragment)
    }

    /**
     * The value is read lazily from the fragment's arguments, so it should be accessed only once
     * they are attached, as in onViewCreated or in click handlers.
     */
    private val args: SelectionDialogFragmentArgs by navArgs()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return (super.onCreateDialog(savedInstanceState)).also { dialog ->
            (dialog as BottomSheetDialog).setOnShowListener {
                dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fyu_dialog_fragment_selection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (view as RecyclerView).also {
            it.layoutManager = LinearLayoutManager(context)
            // Missing items give an empty list, and a missing current becomes an empty string,
            // which highlights only a row whose text is empty.
            it.adapter = OptionsAdapter(args.items ?: emptyArray(), args.current ?: "")
        }
    }

    private inner class OptionsAdapter(
        private val items: Array<String>,
        private val selected: String,
    ) : RecyclerView.Adapter<ItemViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ItemViewHolder(LayoutInflater.from(parent.context), parent)

        /**
         * Both branches set a color because recycled holders keep the color of their previous row.
         * For example, with items a, b, c and current b, only position 1 gets the selected color
         * and the rest get the defaults back.
         */
        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            holder.textView.text = items[position]
            if (selected == items[position]) {
                holder.textView.setTextColor(
                    ContextCompat.getColor(
                        holder.itemView.context,
                        R.color.fyu_color_selected_choice
                    )
                )
            } else {
                holder.textView.setTextColor(holder.defaultColors)
            }
        }

        override fun getItemCount() = items.size
    }

    private inner class ItemViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.carmode_item_selection, parent, false)) {

        val textView: TextView = itemView.findViewById(R.id.text)

        /**
         * This is captured at creation, before any highlight is applied, so it holds the layout's
         * original colors for onBindViewHolder to restore.
         */
        val defaultColors = textView.textColors

        init {
            textView.setOnProtectedSingleClickListener {
                // NO_POSITION means the holder is not bound to a row at the moment, as during a
                // removal; in that case no result is sent, but the sheet is still dismissed.
                adapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                    ?.also {
                        setFragmentResult(args.key, bundleOf(RESULT_KEY to it))
                    }
                dismiss()
            }
        }
    }

    internal companion object {
        /**
         * The bundle entry under which the chosen index is posted; receivers should read it with
         * this constant.
         */
        const val RESULT_KEY = "result"
    }
}
