/*
 * On each click, opens an ActionDialogFragment in the playlist activity's fragment manager that
 * offers left-hand and right-hand drive as its choices.
 */
package com.beltevik.sdk.ext.carmodeflow

import android.view.View
import com.beltevik.sdk.ext.carmodeflow.internal.model.DriverSide
import com.beltevik.sdk.ext.taggingcapture.ui.ActionDialogFragment
import com.beltevik.sdk.ext.taggingcapture.ui.ActionDialogFragmentArgs
import java.io.Serializable

internal class DriverSideClickListener(private val activity: CarSessionPlaylistActivity) :
    View.OnClickListener {

    override fun onClick(view: View) {
        ActionDialogFragment().apply {
            // The list is cast to Serializable to match the generated args. "DriverSideDialog" is
            // passed both as an argument and as the fragment tag.
            arguments = ActionDialogFragmentArgs(
                "DriverSideDialog",
                listOf(
                    DriverSide.LEFT_HAND_DRIVE,
                    DriverSide.RIGHT_HAND_DRIVE
                ) as Serializable
            ).toBundle().apply {
                // The request code goes in after toBundle because the generated args take only the
                // two values above.
                putInt("requestCode", 4572)
            }
        }.show(activity.supportFragmentManager, "DriverSideDialog")
    }
}
