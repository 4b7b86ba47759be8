/*
 * Shows a screen for permissions another screen lacks and reports back through a fragment result
 * once they are settled. The button first re-requests the permissions through the system, and
 * after that opens the app's system settings. A granted request, or a return from settings, both
 * end up in answer(true), and back ends up in answer(false) unless exitOnBack finishes the
 * activity. answer sends the result under RESULT_KEY and navigates up, at most once.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.beltevik.sdk.ext.taggingcapture.R
import com.beltevik.sdk.ext.taggingcapture.internal.util.viewBinding
import com.beltevik.sdk.ext.ui.toBackNavigationIcon
import proguard.KeepName

/**
 * Says which permissions a screen lacks and asks for them again. Once all are granted it answers
 * under [RESULT_KEY] (`granted` true) and closes; refused again, the button opens the app's
 * settings. Back closes the screen, or the activity when `exitOnBack` is set.
 */
@KeepName
class MissingPermissionFragment : Fragment(R.layout.fyu_tagging_fragment_permission) {

    private val args by navArgs<MissingPermissionFragmentArgs>()

    private val binding by viewBinding(PermissionBindingFactory)

    /**
     * Set after the first re-request returns. From then on the button opens the settings instead.
     */
    private var askedAgain = false

    /**
     * Both the launcher callback and onResume can call answer. For example, a grant in the dialog
     * answers in the callback, and the onResume that follows also sees everything granted. This
     * flag makes the second call return.
     */
    private var answered = false

    private val launcher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        askedAgain = true
        if (allGranted()) answer(true)
    }

    /**
     * True for an empty permission array, so such a screen answers at the first onResume.
     */
    private fun allGranted() = args.permissions.all {
        ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED
    }

    private fun answer(granted: Boolean) {
        if (answered) return
        answered = true
        // The result is sent through this fragment's parent fragment manager under RESULT_KEY,
        // with `granted` as the only value.
        setFragmentResult(RESULT_KEY, bundleOf("granted" to granted))
        findNavController().navigateUp()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.carModeToolbar.carModeToolbar.apply {
            toBackNavigationIcon()
            setNavigationOnClickListener { onBack() }
        }
        binding.missingPermissionButton.setOnClickListener {
            if (!askedAgain) {
                launcher.launch(args.permissions)
            } else {
                startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", requireContext().packageName, null))
                )
            }
        }
        // Tied to the view lifecycle, so the callback is removed with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = onBack()
        })
    }

    override fun onResume() {
        // This also runs on first display, so permissions already granted on arrival answer at
        // once.
        super.onResume()
        // Back from the settings with everything granted.
        if (allGranted()) answer(true)
    }

    private fun onBack() {
        if (args.exitOnBack) {
            requireActivity().finish()
        } else {
            answer(false)
        }
    }

    companion object {
        const val RESULT_KEY = "missingPermission"
    }
}
