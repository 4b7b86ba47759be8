package com.beltevik.sdk.ext.taggingcapture.internal.util

import android.view.View
import androidx.annotation.RestrictTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.ext.taggingcapture.camera.CameraStateHolder
import com.beltevik.sdk.ext.taggingcapture.camera.OverheatingStatus
import com.beltevik.sdk.ext.taggingcapture.tags.ThermalTag
import com.beltevik.sdk.ext.taggingcapture.internal.model.OverheatLevel

/**
 * [LifecycleObserver] that manages the thermal state of the device with
 * respect to its impact on camera operation.
 *
 * This relay takes the [enableOverheatWarnings] flag through its constructor, which dictates
 * whether it should higher the device's overheat warnings to the controller user.
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal class OverheatingLifecycleRelay(
    private val lifecycle: Lifecycle,
    private val overheatingViewModel: CameraStateHolder,
    private val enableOverheatWarnings: Boolean = true,
    private val currentlyRecording: () -> Boolean
) : LifecycleObserver {

    //the lifecycleOwner will return a custom lifecycle
    private val lifecycleOwner = object : LifecycleOwner {
        // The registry is read only when called, so this owner can be handed to the registry
        // created below.
        override fun getLifecycle(): Lifecycle {
            return lifecycleRegistry
        }
    }

    /**
     * Starts INITIALIZED and only moves through the events sent by this relay.
     */
    private var lifecycleRegistry: LifecycleRegistry = LifecycleRegistry(lifecycleOwner)


    private val heatLevelLiveData: LiveData<OverheatLevel> = overheatingViewModel.overheating
    private val uiStateLiveData: MutableLiveData<OverheatingStatus> =
        overheatingViewModel.cameraEvents


    //this is only triggered on heat level transitions. eg, from None to Critical, or Critical to None
    private var currentHeatLevel: OverheatLevel = OverheatLevel.NoneLevel
    /**
     * Acts only on a change from the last seen level, but the level is recorded either way.
     */
    private val heatLevelObserver = Observer { heatLevel: OverheatLevel ->
        DLog.debug("BaseCameraController", "We hit a different heat level: ${heatLevel.name}")
        if (heatLevel != currentHeatLevel) {

            //if we're moving to a non normal heatlevel, report this ThermalTag
            if (heatLevel != OverheatLevel.NoneLevel) {
                // Reported on every change to a raised level, even when warnings are disabled.
                ThermalTag.record(heatLevel)
            }

            if (enableOverheatWarnings) {
                // LimitLevel is treated as normal: the UI shows NoneLevel and the camera lifecycle
                // resumes.
                if (heatLevel == OverheatLevel.NoneLevel || heatLevel == OverheatLevel.LimitLevel) {
                    // If the overheating level goes down to "none", update the UI to update with this change
                    // and also remove/hide the blocker so the user can interact normally with is
                    overheatingViewModel.overheatingMutable.postValue(OverheatLevel.NoneLevel)
                    // Resumes directly instead of through updateLifecycle.
                    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
                } else if (heatLevel == OverheatLevel.BlockLevel) {
                    // block the user from actually interacting with the camera unless recording
                    if (!currentlyRecording()) {
                        // updateLifecycle reads the LiveData value, which is BlockLevel here, so
                        // it publishes BlockLevel and stops.
                        updateLifecycle(Lifecycle.Event.ON_STOP)
                        uiStateLiveData.postValue(OverheatingStatus.Ready)
                    }
                } else if (heatLevel == OverheatLevel.CriticalLevel) {
                    overheatingViewModel.overheatingMutable.postValue(heatLevel)

                    // Stops the camera lifecycle and switches the UI to cooling.
                    updateLifecycle(Lifecycle.Event.ON_STOP)
                    uiStateLiveData.postValue(OverheatingStatus.Cooling)
                }
            }
        }
        currentHeatLevel = heatLevel
    }

    //Custom lifecycle owner
    private val heatLevelOwner = object : LifecycleOwner {
        override fun getLifecycle(): Lifecycle {
            return this@OverheatingLifecycleRelay.lifecycle
        }
    }

    init {
        // Observed against the outer lifecycle, not this relay's registry, so updates keep
        // arriving while the camera lifecycle is stopped.
        heatLevelLiveData.observe(
            heatLevelOwner,
            heatLevelObserver
        )
    }

    /**
     * Forwards [targetState] to the custom lifecycle while the current heat level is normal or limited;
     * otherwise publishes the blocking heat level and keeps the custom lifecycle stopped.
     */
    private fun updateLifecycle(targetState: Lifecycle.Event) {
        // Uses the LiveData's current value, not the event; a null value falls to the else branch
        // and is handled as critical.
        when (heatLevelLiveData.value) {
            // Only normal or limited heat lets the requested event through.
            OverheatLevel.NoneLevel, OverheatLevel.LimitLevel -> {
                overheatingViewModel.overheatingMutable.postValue(OverheatLevel.NoneLevel)
                lifecycleRegistry.handleLifecycleEvent(targetState)
            }
            OverheatLevel.BlockLevel -> {
                overheatingViewModel.overheatingMutable.postValue(OverheatLevel.BlockLevel)
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            }
            else -> {
                overheatingViewModel.overheatingMutable.postValue(OverheatLevel.CriticalLevel)
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            }
        }
    }

    fun createResumeClickListener(): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Clears the shown level and resumes whatever the current heat level is.
                overheatingViewModel.overheatingMutable.postValue(OverheatLevel.NoneLevel)
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
            }

        }
    }

    fun getLifecycleOwnerLifecycle(): Lifecycle {
        return lifecycleOwner.lifecycle
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // After a stop the registry sits at CREATED; it is destroyed from there too, so the camera
        // bound to it is released.
        if (lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.CREATED) &&
            lifecycleRegistry.currentState != Lifecycle.State.DESTROYED
        ) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        }
        heatLevelLiveData.removeObserver(heatLevelObserver)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        // Pause is forwarded without a heat check.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        // Goes through updateLifecycle so a block or critical level keeps the camera lifecycle
        // stopped.
        updateLifecycle(Lifecycle.Event.ON_RESUME)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        updateLifecycle(Lifecycle.Event.ON_START)
        heatLevelLiveData.observe(heatLevelOwner, heatLevelObserver)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)

        //reset the last seen heat level when going to the background
        currentHeatLevel = OverheatLevel.NoneLevel
        heatLevelLiveData.removeObserver(heatLevelObserver)

    }
}
