/*
 * Declares the thermal state a camera screen exposes: a writable overheat level, a read-only view
 * of it, and one-shot overheating status events.
 */
package com.beltevik.sdk.ext.taggingcapture.camera

import androidx.annotation.RestrictTo
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.beltevik.sdk.ext.taggingcapture.internal.model.OverheatLevel
import com.beltevik.sdk.ext.taggingcapture.internal.util.SingleLiveData

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
interface CameraStateHolder {

    val overheatingMutable: MutableLiveData<OverheatLevel>
    val cameraEvents: SingleLiveData<OverheatingStatus>
    val overheating: LiveData<OverheatLevel>
}
