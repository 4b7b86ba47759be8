/*
 * Sets the contract for one section of a guided list. buildElements appends that section's models
 * to a shared list. onItemClick returns true only when the tapped model belongs to the step and
 * the step acted on it, usually by navigating. The default helpers check the session for a main
 * capture, match add-item values and supply the session directory path.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui.guide

import android.content.Context
import android.view.View
import androidx.navigation.NavController
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.ProcessViewModel
import com.beltevik.sdk.ext.carmodeflow.internal.model.IdentifiedValue

interface GuideStep {

    suspend fun buildElements(
        ctx: Context,
        vm: CarModeFlowViewModel,
        procVm: ProcessViewModel,
        navController: NavController,
        elements: MutableList<IdentifiedValue<*>>
    )

    fun onItemClick(
        vm: CarModeFlowViewModel,
        procVm: ProcessViewModel,
        navController: NavController,
        view: View,
        position: Int,
        data: IdentifiedValue<*>
    ): Boolean

    fun hasSession(vm: CarModeFlowViewModel): Boolean {
        return false
    }

    // only add-item elements (types 9 and 10) carry the requested type as their value
    fun matchesType(element: IdentifiedValue<*>, type: Int): Boolean {
        return (element.getType() == 9 ||
                element.getType() == 10) && element.value == type
    }

    /**
     * The result is passed as the session path argument in the navigation directions that the
     * steps build.
     */
    fun getSessionPath(vm: CarModeFlowViewModel): String {
        return vm.session.directory.absolutePath
            ?: throw RuntimeException("Session is not allowed to be null")
    }

    fun hasMainFyuse(vm: CarModeFlowViewModel): Boolean {
        return vm.session.mainCapture != null
    }
}
