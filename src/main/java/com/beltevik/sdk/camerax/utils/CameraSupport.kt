/*
 * Reports whether the device's back and front cameras each offer Camera2 hardware support above
 * the legacy level. Both public getters share one lazy scan on API 21 and above, which walks every
 * camera, records per-facing flags in shared private state and marks itself done only on success.
 * Below API 21 both flags stay false.
 */
package com.beltevik.sdk.camerax.utils

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.os.Build
import androidx.annotation.RequiresApi
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDK
import proguard.KeepLib

/**
 * Support for Camera2 API
 */
@KeepLib
object CameraSupport {
    /**
     * Set only after the loop finishes without a CameraAccessException, so a failed scan leaves it
     * false and the next getter call scans again.
     */
    private var camera2SupportChecked: Boolean = false
    private var backCamera2Supported: Boolean = false
    private var frontCamera2Supported: Boolean = false

    @get:JvmStatic
    val isAcceptedCamera2ApiLevel: Boolean
        @SuppressLint("ObsoleteSdkInt")
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    @JvmStatic
    val isBackCamera2Supported: Boolean
        get() {
            if (isAcceptedCamera2ApiLevel) checkCamera2Support()
            return backCamera2Supported
        }

    @JvmStatic
    val isFrontCamera2Supported: Boolean
        get() {
            if (isAcceptedCamera2ApiLevel) checkCamera2Support()
            return frontCamera2Supported
        }

    @RequiresApi(value = Build.VERSION_CODES.LOLLIPOP)
    private fun checkCamera2Support() {
        if (!camera2SupportChecked) {
            val manager = FyuseSDK.getContext().getSystemService(Context.CAMERA_SERVICE) as CameraManager

            try {
                val ids = manager.cameraIdList
                for (id in ids) {
                    val characteristics = manager.getCameraCharacteristics(id)

                    val level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)!!

                    // Any non-legacy, non-negative level counts; for example, a back camera
                    // reporting FULL sets the back flag, while a legacy one is skipped.
                    if (level != CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY && level >= 0) {
                        val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                        if (facing != null && facing == CameraMetadata.LENS_FACING_BACK) {
                            // Flags only ever change to true, so among several back cameras one
                            // qualifying camera is enough.
                            backCamera2Supported = true
                        } else if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_FRONT) {
                            frontCamera2Supported = true
                        }
                    }
                }
                camera2SupportChecked = true
            } catch (e: CameraAccessException) {
                // The failure is only logged; flags already set by earlier cameras in this scan
                // remain true.
                DLog.e("Fyulytics", "Checking for Camera 2 Support failed :: " + e.message)
            }

        }
    }
}
