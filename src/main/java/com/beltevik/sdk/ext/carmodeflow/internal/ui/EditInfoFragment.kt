/*
 * Shows a list of editable text fields taken from the edit view model, lets the user fill in the
 * VIN from a barcode scan, and saves the fields only when every one of them is valid. The session
 * view model is shared at activity scope and built from the activity intent. The edit view model
 * belongs to this fragment and is built from that session plus a mode read from the navigation
 * argument. Leaving through the toolbar icon or the back button goes through closeEditor, which
 * asks before discarding edits. Scan results come back through onActivityResult, which writes the
 * VIN to the session and rebinds the first row.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.annotation.RestrictTo
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.databinding.CarmodeFragmentEditBinding
import com.beltevik.sdk.ext.carmodeflow.list.EditFieldViewHolder
import com.beltevik.sdk.ext.carmodeflow.list.EntryListAdapter
import com.beltevik.sdk.ext.carmodeflow.internal.model.IdentifiedValue
import com.beltevik.sdk.ext.carmodeflow.internal.model.TextFieldSpec
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.EditInfoViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.EditInfoViewModelFactory
import com.beltevik.sdk.ext.carmodeflow.viewmodel.SessionViewModelFactory
import com.beltevik.sdk.ext.carmodeflow.damagetags.stripLeadingI
import com.beltevik.sdk.ext.taggingcapture.internal.util.listenForDiscardChanges
import com.beltevik.sdk.ext.taggingcapture.internal.util.showDiscardChangesDialog
import com.beltevik.sdk.ext.taggingcapture.internal.util.viewBinding
import com.beltevik.sdk.ext.ui.addActionToEditText
import com.beltevik.sdk.ext.ui.applyLightEdgeSystemUi
import com.beltevik.sdk.ext.ui.doOnApplySystemWindowInsets
import com.beltevik.sdk.ext.ui.removeActionFromEditText
import com.beltevik.sdk.ext.ui.tintNavigationIcon
import com.beltevik.sdk.ext.ui.toCloseNavigationIcon
import com.beltevik.sdk.ext.utils.getThemeColor
import com.beltevik.sdk.ext.utils.hideKeyboard
import proguard.KeepName

@RestrictTo(RestrictTo.Scope.LIBRARY)
@KeepName
internal class EditInfoFragment : Fragment(R.layout.carmode_fragment_edit) {

    private val binding by viewBinding(CarmodeFragmentEditBinding::bind)

    /**
     * Activity scope lets other fragments of the flow see the same session; the factory reads the
     * activity's launch intent.
     */
    private val mainViewModel by activityViewModels<CarModeFlowViewModel> {
        SessionViewModelFactory(
            owner = this,
            arguments = requireActivity().intent
        )
    }

    private val navArgs by navArgs<EditInfoFragmentArgs>()
    /**
     * Created lazily on first access; EditMode.valueOf throws IllegalArgumentException unless
     * navArgs.type exactly matches CAR_SESSION or INSPECTION.
     */
    private val editViewModel by viewModels<EditInfoViewModel> {
        EditInfoViewModelFactory(
            owner = this,
            sessionViewModel = mainViewModel,
            mode = EditMode.valueOf(navArgs.type)
        )
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and cancelled scans fall through with no change.
        if (requestCode == BARCODE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Empty or missing barcode results are ignored, and a null from stripLeadingI leaves
            // the VIN unchanged.
            data?.getStringExtra("RESULT_EXTRA_BARCODE")?.takeIf { it.isNotEmpty() }?.let { vin ->
                vin.stripLeadingI()?.let { cleanVin ->
                    mainViewModel.session.setCid(cleanVin)
                    // Fields are refreshed before the rebind so row 0 shows the new VIN; only that
                    // first row is rebound.
                    editViewModel.refreshVin()
                    binding.recyclerView.adapter?.notifyItemChanged(0)
                }
            }
        }
    }

    /**
     * Runs on every return to the foreground, so the system UI style is set again after another
     * screen or the scanner changes it.
     */
    override fun onResume() {
        super.onResume()
        requireActivity().applyLightEdgeSystemUi()
    }

    @Suppress("DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.itemAnimator = DefaultItemAnimator()
        // The lambda runs when a field's trailing action icon is tapped; it starts the scanner,
        // and the result comes back to onActivityResult under BARCODE_REQUEST_CODE.
        val adapter = EditInfoAdapter {
            startActivityForResult(mainViewModel.barcodeIntent, BARCODE_REQUEST_CODE)
        }
        binding.recyclerView.adapter = adapter
        // Each field is wrapped with the id 0 before being handed to the adapter.
        adapter.setEntries(
            editViewModel.fields.map { field -> IdentifiedValue<TextFieldSpec>(0).withValue(field) })

        binding.carModeToolbar.apply {
            toCloseNavigationIcon()
            tintNavigationIcon(R.attr.colorOnBackground)
            setTitle(R.string.fyu_edit_info)
            setTitleTextColor(requireContext().getThemeColor(R.attr.colorOnBackground))

            setNavigationOnClickListener { closeEditor() }

            inflateMenu(R.menu.menu_list)
            menu.findItem(R.id.cm_action_done)
            setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.cm_action_done -> {
                        // Finds the first field whose current value fails its own check; if there
                        // is one, nothing is saved, the screen stays open, and the click is still
                        // consumed by returning true.
                        val firstInvalid = editViewModel.fields.firstOrNull { field ->
                            !field.isValidInput(field.value)
                        }
                        if (firstInvalid == null) {
                            // Saving happens only after every field has passed, so a failing field
                            // never leaves the other fields half saved.
                            editViewModel.fields.forEach { field ->
                                field.save()
                            }
                            requireActivity().hideKeyboard()
                            findNavController().popBackStack()
                        }
                        true
                    }
                    else -> true
                }
            }
        }

        binding.root.doOnApplySystemWindowInsets(Gravity.START, Gravity.END)
        binding.recyclerView.doOnApplySystemWindowInsets(Gravity.BOTTOM)
        // Tied to viewLifecycleOwner, so the callback is removed when the view is destroyed; it
        // sends system back through the same discard check as the toolbar icon.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    closeEditor()
                }
            }
        )

        // Navigating up is the action given to listenForDiscardChanges, the partner of
        // showDiscardChangesDialog in closeEditor.
        listenForDiscardChanges { findNavController().navigateUp() }
    }

    private fun closeEditor() {
        // The keyboard is hidden before either branch so it is not left open over the dialog or
        // the previous screen.
        requireActivity().hideKeyboard()
        if (hasSelectedItems()) {
            showDiscardChangesDialog()
        } else {
            findNavController().navigateUp()
        }
    }

    private fun hasSelectedItems(): Boolean {
        // True if at least one field reports a change; for example, three fields with one edited
        // give a count of 1, so the discard dialog is shown.
        return editViewModel.fields.count { field -> field.isChanged() } != 0
    }

    private class EditInfoAdapter(
        val actionClick: () -> Unit
    ) : EntryListAdapter() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            EditFieldViewHolder.create(parent)

        /**
         * The icon is added or removed on every bind because a recycled holder may still carry the
         * previous row's action; entries that are not TextFieldSpec and other holder types are
         * left as they are.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
            super.onBindViewHolder(holder, position, payloads)
            if (holder is EditFieldViewHolder) {
                val field = entries[position].value as? TextFieldSpec
                if (field != null) {
                    val icon = field.specialAction
                    if (icon != null) {
                        holder.editField.addActionToEditText(
                            icon = icon,
                            boundsDimen = R.dimen.keyline_5,
                            paddingDimen = R.dimen.keyline_2
                        ) { actionClick() }
                    } else {
                        holder.editField.removeActionFromEditText()
                    }
                }
            }
        }
    }

    private companion object {
        // Request code for the barcode scanner activity.
        private const val BARCODE_REQUEST_CODE = 913
    }

    /**
     * The constant is chosen by name from navArgs.type and passed to the edit view model factory.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    enum class EditMode {
        CAR_SESSION,
        INSPECTION,
    }
}
