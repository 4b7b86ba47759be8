/*
 * Shows a car info card at the top of the list when the flow uses session names, and opens the
 * edit-info screen when that card is tapped. Nothing is added and no taps are handled unless
 * isSessionNameFlow is true.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui.guide

import android.content.Context
import android.view.View
import androidx.navigation.NavController
import com.beltevik.sdk.ext.carmodeflow.internal.model.IdentifiedValue
import com.beltevik.sdk.ext.carmodeflow.internal.ui.EditInfoFragment
import com.beltevik.sdk.ext.carmodeflow.internal.ui.ImageManagementFragmentDirections
import com.beltevik.sdk.ext.carmodeflow.list.CarInfoViewHolder
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.ProcessViewModel
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely

internal object CarSessionSection : GuideStep {

    /**
     * A single card is appended, built from the session's VIN, id and name.
     */
    override suspend fun buildElements(
        ctx: Context,
        vm: CarModeFlowViewModel,
        procVm: ProcessViewModel,
        navController: NavController,
        elements: MutableList<IdentifiedValue<*>>
    ) {

        // CAR INFO CARD
        if (vm.isSessionNameFlow) {
            // VIN, session id and name are read from the session each time the list is
            // built.
            elements.add(
                CarInfoViewHolder
                    .newModel()
                    .withValue(
                        CarInfoViewHolder.CarInfo(
                            vm.session.getCid(),
                            vm.session.getSessionId(),
                            vm.session.getSessionName()
                        )
                    )
            )
        }
    }

    override fun onItemClick(
        vm: CarModeFlowViewModel,
        procVm: ProcessViewModel,
        navController: NavController,
        v: View,
        pos: Int,
        item: IdentifiedValue<*>
    ): Boolean {
        // Any item whose type is 695 counts as a match, whatever its value. The edit screen gets
        // the CAR_SESSION mode as its enum name string, not as the enum itself.
        return if (item.getType() == 695) {
            navController.navigateSafely(ImageManagementFragmentDirections.toEditInfo(EditInfoFragment.EditMode.CAR_SESSION.name)
            )
            true
        } else false
    }
}
