/*
 * Tracks device overheating as LiveData. On API 29 and above it maps PowerManager thermal status
 * callbacks to OverheatLevel values. When injection is enabled in the companion, it instead
 * exposes a listener through which other code posts levels. Construction registers the chosen
 * source and release() detaches it.
 */
package com.beltevik.sdk.ext.taggingcapture.internal.util

import android.content.Context
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.PowerManager
import androidx.annotation.RestrictTo
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.ext.taggingcapture.camera.CameraStateHolder
import com.beltevik.sdk.ext.taggingcapture.camera.OverheatingStatus
import com.beltevik.sdk.ext.taggingcapture.internal.model.OverheatLevel

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class ThermalStateManager : CameraStateHolder {

    private val events = SingleLiveData<OverheatingStatus>()
    private val mutableThermalState: MutableLiveData<OverheatLevel> =
        MutableLiveData(OverheatLevel.NoneLevel)
    /**
     * Backs the read-only overheating property. Both this and the mutable state start at
     * NoneLevel.
     */
    private val thermalStateLiveData: MutableLiveData<OverheatLevel> =
        MutableLiveData(OverheatLevel.NoneLevel)

    // Only created on API 29 and above
    private val thermalListener: Any? =
        if (SDK_INT >= Build.VERSION_CODES.Q) {
            object : PowerManager.OnThermalStatusChangedListener {
                override fun onThermalStatusChanged(level: Int) {
                    // postValue lets the system callback update the LiveData from any thread, and
                    // observers receive the value after it reaches the main thread.
                    thermalStateLiveData.postValue(
                        when (level) {
                            // For example, SEVERE maps to BlockLevel and MODERATE to LimitLevel,
                            // while NONE, LIGHT and any unlisted status fall through to NoneLevel.
                            PowerManager.THERMAL_STATUS_CRITICAL,
                            PowerManager.THERMAL_STATUS_EMERGENCY,
                            PowerManager.THERMAL_STATUS_SHUTDOWN -> OverheatLevel.CriticalLevel
                            PowerManager.THERMAL_STATUS_SEVERE -> OverheatLevel.BlockLevel
                            PowerManager.THERMAL_STATUS_MODERATE -> OverheatLevel.LimitLevel
                            else -> OverheatLevel.NoneLevel
                        }
                    )
                }
            }
        } else null

    companion object {
        /**
         * This is shared by all instances and read only in init, so it must be set before
         * construction to take effect.
         */
        var overheatingInjected: Boolean = false
        /**
         * Holds the listener from the last instance constructed with injection on, and release()
         * on any instance clears it.
         */
        var injectedListener: ((OverheatLevel) -> Unit)? = null
    }

    override val overheatingMutable: MutableLiveData<OverheatLevel>
        get() = mutableThermalState

    override val cameraEvents: SingleLiveData<OverheatingStatus>
        get() = events

    override val overheating: LiveData<OverheatLevel> get() = thermalStateLiveData

    init {
        if (overheatingInjected) {
            DLog.d("Overheating", "Registered external onThermalStatusChanged listener")
            // In injected mode the system listener is never registered, so levels come only from
            // calls to injectedListener.
            injectedListener = { level ->
                DLog.d("Overheating", "Injected custom heat level $level")
                thermalStateLiveData.postValue(level)
            }
        } else if (SDK_INT >= Build.VERSION_CODES.Q) {
            (thermalListener as? PowerManager.OnThermalStatusChangedListener)?.let { listener ->
                (FyuseSDK.getContext().getSystemService(Context.POWER_SERVICE) as? PowerManager)
                    ?.addThermalStatusListener(listener)
            }
        }
    }

    fun release() {
        if (SDK_INT >= Build.VERSION_CODES.Q) {
            val listener = thermalListener as? PowerManager.OnThermalStatusChangedListener ?: return
            try {
                (FyuseSDK.getContext().getSystemService(Context.POWER_SERVICE) as? PowerManager)
                    ?.removeThermalStatusListener(listener)
            } catch (e: Exception) {
                // Ignored
            }
        }
        // Cleared whether or not this instance used injection.
        injectedListener = null
    }
}
