/*
 * Routes a choice made in the action dialog to the matching BaseTagFragment operation. It is
 * invoked with a result key and bundle, launches a coroutine through launchIfViewCreated, waits 50
 * ms and reads the Choice stored under "RESULT_CHOICE". Retake goes to capture, the three
 * edit-type choices share onTagEdit, and move goes to onTagMove. Delete opens an
 * AlertDialogFragment with "delete" and Delete/Cancel labels for confirmation.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.beltevik.sdk.ext.taggingcapture.ActionToAlertDialogFragmentDirections
import com.beltevik.sdk.ext.taggingcapture.R
import com.beltevik.sdk.ext.taggingcapture.internal.model.ActionChoice
import com.beltevik.sdk.ext.taggingcapture.internal.model.Choice
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateRequiringKey
import kotlinx.coroutines.delay

/**
 * Handles choice results from the action dialog.
 */
internal class ChoiceResultHandler(
  private val fragment: Fragment,
  private val baseTagFragment: BaseTagFragment
) : (String, Bundle) -> Unit {

  override fun invoke(key: String, bundle: Bundle) {
    handleChoice(key, bundle)
  }

  private fun handleChoice(key: String, bundle: Bundle) {
    fragment.launchIfViewCreated {
      // This is the same 50 ms wait used by DelayedDismissHandler and DelayedResultHandler before
      // they act on a result.
      val delayMillis = 50L
      delay(delayMillis)
      // A missing value or one that is not a Choice becomes null and falls through to the no-op
      // branch.
      val choice = bundle.getSerializable("RESULT_CHOICE") as? Choice
      when {
        choice == ActionChoice.RetakeAction -> baseTagFragment.navigateToCapture(baseTagFragment.tagWithData)
        choice == ActionChoice.EditUrlAction || choice == ActionChoice.EditFyuseIdAction || choice == ActionChoice.ReselectPhotoAction -> {
          baseTagFragment.onTagEdit(baseTagFragment.tagWithData)
        }

        choice == ActionChoice.MoveAction -> baseTagFragment.onTagMove(baseTagFragment.tagWithData)
        choice == ActionChoice.DeleteAction -> {
          // The confirmation's buttons publish BUTTON_POSITIVE or RESULT_CANCELED through
          // AlertDialogFragment, so a handler registered for that result decides whether the tag
          // is deleted.
          baseTagFragment.findNavController().navigateRequiringKey(
            ActionToAlertDialogFragmentDirections.actionToAlertDialogFragment(
              "delete",
              baseTagFragment.deleteTagTitle(),
              baseTagFragment.deleteTagMessage(),
              R.string.fyu_delete,
              R.string.fyu_cancel
            )
          )
        }

        else -> Unit
      }
    }
  }
}
