/*
 * Shows a Material alert dialog configured from navigation arguments and reports how it was
 * closed. onCreateDialog reads the title, message, buttons, cancelability and result key from
 * navArgs, and the request code and extra data from the raw arguments bundle. Each button both
 * calls forwardResult and publishes a fragment result under navArgs.key. The dismiss listener also
 * publishes under the same key, so a button press is followed by a dismiss result.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.activity.OnBackPressedCallback
import androidx.annotation.RestrictTo
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import androidx.navigation.fragment.navArgs

import com.beltevik.sdk.ext.taggingcapture.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.newrelic.agent.android.instrumentation.Instrumented

import proguard.KeepName

/**
 * Fragment that hosts an AlertDialog built from its [AlertDialogFragmentArgs].
 *
 * Button results are forwarded to the target fragment or, without one, to the hosting
 * [ResultingActivity], and are also published as a fragment result under the key from the arguments.
 */
@KeepName
@Instrumented
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class AlertDialogFragment : DialogFragment() {

  private val navArgs: AlertDialogFragmentArgs by navArgs()

  /**
   * Runs at construction so the style is in place before the dialog is created.
   */
  init {
    setStyle(STYLE_NORMAL, R.style.FyuTheme_Light_DialogFragment)
  }

  override fun onStart() {
    super.onStart()
  }

  override fun onStop() {
    super.onStop()
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // Read from the raw arguments, so a missing request code gives 0.
    val requestCode = requireArguments().getInt(REQUEST_CODE_KEY)
    val titleRes = navArgs.title
    val messageRes = navArgs.message
    val positiveButton = navArgs.positive
    val negativeButton = navArgs.negative
    val cancelable = navArgs.cancelable
    // A missing data bundle becomes an empty one, so the intent is never null, just without
    // extras.
    val extraData = requireArguments().getBundle(DATA_KEY) ?: Bundle()
    val intentResult = Intent().putExtras(extraData)

    val builder = MaterialAlertDialogBuilder(requireActivity())
      .setTitle(titleRes)
      .setPositiveButton(positiveButton) { _, _ ->
        forwardResult(requestCode, DialogInterface.BUTTON_POSITIVE, intentResult)
        // BUTTON_POSITIVE is -1, the same value as Activity.RESULT_OK, so activity-style receivers
        // see a success code.
        setFragmentResult(navArgs.key, bundleOf(RESULT_KEY to DialogInterface.BUTTON_POSITIVE))
      }

    // Both -1 and 0 mean no message, so setMessage is skipped for either.
    if (messageRes != -1 && messageRes != 0) {
      builder.setMessage(messageRes)
    }

    // With -1 or 0 no negative button is added, and the dialog can only return the positive or
    // dismiss result.
    if (negativeButton != -1 && negativeButton != 0) {
      builder.setNegativeButton(negativeButton) { _, _ ->
        forwardResult(requestCode, Activity.RESULT_CANCELED, intentResult)
        setFragmentResult(navArgs.key, bundleOf(RESULT_KEY to Activity.RESULT_CANCELED))
      }
    }

    builder.setCancelable(cancelable)

    // Int.MIN_VALUE matches neither branch in DelayedDismissHandler or DelayedResultHandler, so
    // they ignore this result.
    builder.setOnDismissListener {
      setFragmentResult(navArgs.key, bundleOf(RESULT_KEY to Int.MIN_VALUE))
    }

    // Applies the same flag to the fragment, which governs back-press cancellation of the shown
    // dialog.
    isCancelable = if (navArgs.cancelable) true else false

    return builder.create().apply {
      setCanceledOnTouchOutside(cancelable)
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(!navArgs.cancelable) {
      override fun handleOnBackPressed() {
        // Swallows back presses while the dialog is not cancelable
      }
    })
  }

  /**
   * Forwards the dialog result to the target fragment.
   * If no target fragment exists, the result is forwarded to the ResultingActivity
   */
  private fun forwardResult(requestCode: Int, resultCode: Int, intent: Intent?) {
    val activity = requireActivity() as? ResultingActivity
    // A target fragment takes precedence; otherwise the host gets the result only if it is a
    // ResultingActivity.
    if (targetFragment != null) {
      targetFragment?.onActivityResult(requestCode, resultCode, intent)
    } else {
      activity?.onActivityResult(requestCode, resultCode, intent)
    }
  }

  companion object {
    /**
     * Public because the result handlers read the button code from the bundle under this key.
     */
    const val RESULT_KEY: String = "result"
    private const val REQUEST_CODE_KEY = "ARG_REQUEST_CODE"
    private const val DATA_KEY = "ARG_DATA"
  }

}
