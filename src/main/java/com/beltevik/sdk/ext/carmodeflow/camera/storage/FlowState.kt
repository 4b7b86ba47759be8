/*
 * Models the camera flow as a sealed state hierarchy: ActiveState groups most non-idle states,
 * RunningState narrows this to ready and stopping, and ConnectedState carries the device info with
 * its preview stream.
 */
package com.beltevik.sdk.ext.carmodeflow.camera.storage

import com.beltevik.sdk.ext.carmodeflow.internal.theta.view.LivePreviewStream

sealed class FlowState {

    object IdleState : FlowState()

    open class ActiveState protected constructor() : FlowState()

    open class RunningState protected constructor() : ActiveState()

    object PausedState : ActiveState()
    object ErrorState : ActiveState()
    object ReadyState : RunningState()
    object StoppingState : RunningState()

    /**
     * This is not an ActiveState, so a check for ActiveState does not match it.
     */
    class ConnectedState(
        val deviceInfo: DeviceInfo,
        val stream: LivePreviewStream
    ) : FlowState()

    object ConnectingState : ActiveState()
    object DisconnectedState : ActiveState()
    object CapturingState : ActiveState()
    object SavingState : ActiveState()
}
