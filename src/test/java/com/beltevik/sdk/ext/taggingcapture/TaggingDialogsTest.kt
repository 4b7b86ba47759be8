/*
 * Opens the host activity at dest_tagging_next and shows each dialog or screen on it, with
 * navigateRequiringKey or a generated direction. The test listens on the shown fragment for the
 * result under the key the dialog was given. The main looper is idled between showing, clicking
 * and asserting, so each dialog appears and its result is delivered. The second test checks that
 * one choice leaves exactly one (index, RESULT_OK) pair in activity.results, with no cancel entry.
 */
package com.beltevik.sdk.ext.taggingcapture

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.navigation.fragment.NavHostFragment
import org.robolectric.RuntimeEnvironment
import com.beltevik.sdk.ext.taggingcapture.internal.model.ActionChoice
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateRequiringKey
import com.beltevik.sdk.ext.taggingcapture.ui.MissingPermissionFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 7: the action dialog, the alert dialog and the missing-permission screen answer through fragment results under their keys. */
@RunWith(RobolectricTestRunner::class)
class TaggingDialogsTest {

    @org.junit.After fun close() = closeTagScreens()

    private fun host(): TaggingHostActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), TaggingHostActivity::class.java)
            .putExtra("start", R.id.dest_tagging_next)
        // setup takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(TaggingHostActivity::class.java, intent).setup().get()
    }

    /**
     * Listens on the fragment currently shown by the host, keeping every bundle delivered under
     * key, so tests can check both the value and that only one came.
     */
    private fun TaggingHostActivity.listen(key: String): MutableList<Bundle> {
        val got = mutableListOf<Bundle>()
        (shown as Fragment).setFragmentResultListener(key) { _, bundle -> got += bundle }
        return got
    }

    @Test
    fun dialogsAnswerUnderTheirKeys() {
        val activity = host()

        val picks = activity.listen("choice")
        activity.navController.navigateRequiringKey(
            ChoiceDialogFragment.newInstance("choice", arrayListOf(ActionChoice.RetakeAction, ActionChoice.DeleteAction))
        )
        idle()
        // Index 1 picks DeleteAction, which comes back serialized under RESULT_CHOICE.
        clickChoice(1)
        assertEquals(ActionChoice.DeleteAction, picks.single().getSerializable("RESULT_CHOICE"))

        val answers = activity.listen("confirm")
        activity.navController.navigateRequiringKey(
            ConfirmDialogFragment.newInstance("confirm", R.string.fyu_delete_tag_title, R.string.fyu_delete_tag_message, R.string.fyu_delete, R.string.fyu_cancel)
        )
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Activity.RESULT_OK, answers.first().getInt("result"))

        val granted = activity.listen(MissingPermissionFragment.RESULT_KEY)
        activity.navController.navigate(
            ActionToMissingPermissionFragmentDirections.actionToMissingPermissionFragment(arrayOf(Manifest.permission.RECORD_AUDIO))
        )
        shadowOf(Looper.getMainLooper()).idle()
        // Granted after the screen shows and before its button is pressed, so the button reports
        // granted = true.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.findViewById<android.view.View>(R.id.missing_permission_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, granted.single().getBoolean("granted"))
    }

    @Test
    fun aChoiceAnswersOnceWithoutACancel() {
        val activity = host()
        activity.navController.navigateRequiringKey(
            ChoiceDialogFragment.newInstance("choice", arrayListOf(ActionChoice.RetakeAction, ActionChoice.DeleteAction))
        )
        idle()
        clickChoice(0)
        // Index 0 with RESULT_OK, and no second entry from the dialog closing.
        assertEquals(listOf(0 to Activity.RESULT_OK), activity.results)
    }
}
