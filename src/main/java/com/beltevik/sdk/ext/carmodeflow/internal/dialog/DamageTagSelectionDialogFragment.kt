/*
 * A dialog screen that lets the user pick one damage location on a map passed in through
 * navigation arguments. Tapping a location records it as the pending choice and enables the done
 * button. The done button posts that choice as a fragment result under the caller's key and
 * closes. Closing from the toolbar posts nothing.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RestrictTo
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import androidx.navigation.fragment.navArgs
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.databinding.FyuDialogFragmentDamageTagSelectionBinding
import com.beltevik.sdk.ext.carmodeflow.internal.model.damage.DamageLocation
import com.beltevik.sdk.ext.ui.setOnProtectedSingleClickListener
import com.beltevik.sdk.ext.ui.toCloseNavigationIcon
import proguard.KeepName

/**
 * Picks a damage location on the car's location map ([DamageTagSelectionDialogFragmentArgs.map]).
 * The chosen [DamageLocation] is delivered through the fragment result API (key =
 * [DamageTagSelectionDialogFragmentArgs.key], bundle entry `"result"`).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
@KeepName
internal class DamageTagSelectionDialogFragment : DialogFragment() {

    /**
     * The dialog style is set in init, before the dialog is created.
     */
    init {
        setStyle(STYLE_NORMAL, R.style.FyuTheme_Light_DialogFragment)
    }

    private val args: DamageTagSelectionDialogFragmentArgs by navArgs()

    /**
     * Stays null until the map reports a selection; it is the value sent on done.
     */
    private var choice: DamageLocation? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FyuDialogFragmentDamageTagSelectionBinding.inflate(inflater, container, false).root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = FyuDialogFragmentDamageTagSelectionBinding.bind(view)
        binding.toolbar.toCloseNavigationIcon()
        // Dismisses without setting a fragment result, so the caller receives nothing.
        binding.toolbar.setNavigationOnClickListener { dismiss() }
        binding.button.setText(R.string.fyu_done)
        binding.damageTagView.locationMap = args.map
        binding.damageTagView.allowSelection = true
        binding.damageTagView.locationSelectedListener = { location ->
            choice = location
            binding.choiceName.setText(location.name)
            binding.button.isEnabled = true
        }
        // The button is enabled only inside the listener above, so a click on done always sends a
        // non-null choice; the listener is attached before the preset choice is applied.
        binding.button.isEnabled = false
        binding.damageTagView.selectDamageLocation(args.choice)
        binding.button.setOnProtectedSingleClickListener {
            // The location is stored in the bundle under RESULT_KEY; receivers read it back with
            // the same key.
            setFragmentResult(args.key, bundleOf(RESULT_KEY to choice))
            dismiss()
        }
    }

    /**
     * Receivers of the fragment result use this key to read the location from the bundle.
     */
    internal companion object {
        const val RESULT_KEY = "result"
    }
}
